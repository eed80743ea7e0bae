#!/usr/bin/env python3
"""Writes each library's R.java from its own R.txt, with the ids aapt gave in the app's R.txt.
Usage: library_r.py <app R.txt> <gen dir>, with the unpacked AAR folders on standard input."""
import os, re, sys

app = {}
for line in open(sys.argv[1]):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    app[(rtype, name)] = (kind, value)

for folder in (l.strip() for l in sys.stdin):
    rtxt = os.path.join(folder, "R.txt")
    manifest = os.path.join(folder, "AndroidManifest.xml")
    if not (os.path.exists(rtxt) and os.path.getsize(rtxt) and os.path.exists(manifest)):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    types = {}
    for line in open(rtxt):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) < 3 or (parts[1], parts[2]) not in app:
            continue
        kind, value = app[(parts[1], parts[2])]
        types.setdefault(parts[1], []).append((kind, parts[2], value))
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype, entries in sorted(types.items()):
        out.append("  public static final class %s {" % rtype)
        for kind, name, value in entries:
            if kind == "int[]":
                out.append("    public static final int[] %s = %s;" % (name, value))
            else:
                out.append("    public static final int %s = %s;" % (name, value))
        out.append("  }")
    out.append("}")
    path = os.path.join(sys.argv[2], *package.split("."))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w") as f:
        f.write("\n".join(out) + "\n")
