#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class paths, and runs aapt to make R.java, R.txt and the
# resource APK that Robolectric loads. Usage: android.sh <basedir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$aars/x"

unpack() { # <scope dir> <classes dir>
  for aar in "$aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" = test ] && [ -e "$aars/main/$(basename "$aar")" ] && continue
    dir=$aars/x/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt v1 reads none of these newer forms
        grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
        grep -rl 'declare-styleable' "$dir/res/values" 2>/dev/null | xargs -r sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' || true
        if [ -d "$dir/res/layout" ]; then
          sed -i -E 's#"@id/#"@+id/#g' "$dir"/res/layout*/*.xml
        fi
      fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/*'
    done
    echo "$dir" >> "$aars/$1.list"
  done
}
rm -f "$aars/main.list" "$aars/test.list"
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=(-S "$base/src/main/res")
while read -r dir; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done < "$aars/main.list"

mkdir -p "$target/r-txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$base/src/main/assets" \
  -J "$gen" --output-text-symbols "$target/r-txt" -F "$target/cm.apk"

# R classes of the libraries, with the ids that aapt gave in the app's R.txt
python3 "$base/build/library_r.py" "$target/r-txt/R.txt" "$gen" < "$aars/main.list"
