/*
 * Shows the intro screen for one recorded video answer, filling in the question position and the
 * reading and recording times from the intent extras. When the start button is pressed it walks a
 * chain of checks: camera permission, then microphone, then storage write, then free space. Each
 * step either asks the system, whose answer arrives in onRequestPermissionsResult and resumes the
 * chain at the next step, or switches the ViewAnimator to its warning child with matching title,
 * icon and text. Once every step passes it launches VideoResponseActivity with the same extras. A
 * result code 8 from that activity is passed back to this screen's caller as result 6.
 */
package com.lansator.android.cm.interview.video;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.utils.OutputFile;
import com.lansator.android.cm.utils.Rotation;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

public class VideoResponseIntroActivity extends AppCompatActivity implements OrientationWarning {
    /**
     * Set to true only after the camera request is answered with a denial; from then on
     * startVideoResponse no longer starts the chain in this activity instance.
     */
    private boolean cameraIsChecked = false;
    /**
     * Set to true as soon as the microphone is found not granted, before asking; while true, a
     * granted camera check stops instead of moving on to the microphone.
     */
    private boolean micIsChecked = false;

    private ViewAnimator introAnimator;
    private TextView warnBody;
    private TextView toolbarText;
    private ImageView warnImage;

    private OrientationWarningView orientationWarningView;

    /**
     * Intent extras, read here for the question position and timings and later forwarded whole to
     * VideoResponseActivity; onCreate assumes the launching intent carries extras.
     */
    private Bundle data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_segvay);

        orientationWarningView = (OrientationWarningView) findViewById(R.id.orientationWarningView);
        orientationWarningView.color(R.color.black_overlay_80);
        orientationWarningView.canDisplayWarning(true);

        data = getIntent().getExtras();
        // "current" is zero-based, so it is shifted by one for display: current 2 with total 5
        // gives a title of text_question1, 3, of, 5 joined by spaces.
        int qId = data.getInt("current", 0) + 1;
        int qCount = data.getInt("total", 1);

        toolbarText = (TextView) findViewById(R.id.toolbar_text);
        String title = getResources().getString(R.string.text_question1) + " " +
                qId + " " + getResources().getString(R.string.of) + " " + qCount;
        toolbarText.setText(title);

        // prep_time falls back to 30 when absent and is turned into display text by
        // BaseUtils.minutesAndSeconds.
        String prepTime = getResources().getString(R.string.you_have) + " " + BaseUtils.minutesAndSeconds(this, data.getInt("prep_time", 30)) + " " + getResources().getString(R.string.to_read);
        ((TextView) findViewById(R.id.prep_time)).setText(prepTime);

        // duration falls back to 120, the same default that checkAvailableSpace uses for its space
        // threshold.
        String responseTime = getResources().getString(R.string.you_have) + " " + BaseUtils.minutesAndSeconds(this, data.getInt("duration", 120)) + " " + getResources().getString(R.string.to_record);
        ((TextView) findViewById(R.id.response_time)).setText(responseTime);

        introAnimator = (ViewAnimator) findViewById(R.id.introAnimator);
        warnBody = (TextView) findViewById(R.id.warn_body);
        warnImage = (ImageView) findViewById(R.id.warn_image);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity as the OrientationWarning callback; paired with pause in onPause.
        orientationWarningView.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationWarningView.pause();
    }

    public void showSupport(View v) {
        new OnContactUsSelectedListener(this).onClick(v);
    }

    public void back(View v) {
        finish();
    }

    /**
     * Click handler for the start button, which takes the View so it can disable it. The button is
     * enabled again only on the success path in checkAvailableSpace, so it stays disabled while
     * any warning is shown.
     */
    public void startVideoResponse(View v) {
        // stop android from triggering back to back clicks
        v.setEnabled(false);

        // Once the camera has been denied in this instance, a press does nothing beyond disabling
        // the button.
        if (!cameraIsChecked) {
            checkCameraPermissions();
        }
    }

    private void checkCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale flag is true when the user denied before without choosing "don't ask
            // again", so the system dialog can still appear and is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                // Request code 0 marks the camera in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);

            } else {

                // CAMERA_CHECKED stays true until the first request has been answered
                boolean askForCamera = getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).getBoolean("CAMERA_CHECKED", true);

                // When there is no rationale and CAMERA_CHECKED is already false, the earlier
                // denial was final, so a request would show no dialog and the warning screen is
                // shown instead.
                if (askForCamera) {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
                } else {
                    if (introAnimator != null) {
                        toolbarText.setText(getResources().getText(R.string.allow_camera_access));
                        warnImage.setImageResource(R.mipmap.icon_alert_cam);
                        warnBody.setText(getResources().getString(R.string.allow_camera_access_body));
                        introAnimator.setDisplayedChild(1);
                    }
                }
            }
        } else {
            // Camera granted: move on to the microphone, unless it was already found missing in
            // this instance.
            if (!micIsChecked) {
                checkMicPermissions();
            }
        }
    }

    private void checkMicPermissions() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Marked before asking, so another pass through checkCameraPermissions does not call
            // this again.
            micIsChecked = true;

            boolean askForMic = getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).getBoolean("MIC_CHECKED", true);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 1);

            } else {

                if (askForMic) {
                    // Unlike the camera flag, MIC_CHECKED is cleared before the first request
                    // rather than in the result handler; a later call with no rationale then shows
                    // the warning.
                    getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("MIC_CHECKED", false).apply();
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    toolbarText.setText(getResources().getText(R.string.allow_mic_access));
                    warnImage.setImageResource(R.mipmap.icon_alert_mic);
                    warnBody.setText(getResources().getString(R.string.allow_mic_access_body));
                    // Child 1 of the animator is the warning layout whose title, icon and body
                    // were just filled in.
                    introAnimator.setDisplayedChild(1);
                }
            }
        } else {
            checkStoragePermissions();
        }
    }

    /**
     * Same pattern as the microphone check, using STORAGE_CHECKED and request code 2; once granted
     * it goes on to the space check.
     */
    private void checkStoragePermissions() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            boolean showStoragePrompt = getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).getBoolean("STORAGE_CHECKED", true);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

            } else {

                if (showStoragePrompt) {
                    getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("STORAGE_CHECKED", false).apply();
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    toolbarText.setText(getResources().getText(R.string.allow_storage_access));
                    warnImage.setImageResource(R.mipmap.ic_alert_storage);
                    warnBody.setText(getResources().getString(R.string.allow_storage_access_body));

                    introAnimator.setDisplayedChild(1);
                }
            }
        } else {
            checkAvailableSpace();
        }
    }

    /**
     * Routes by request code: 0 camera, 1 microphone, 2 storage. A grant resumes the chain at the
     * next check. A denial shows the matching warning. An empty result array changes nothing and
     * leaves the start button disabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == 0) {
            // Any answer to the first camera request clears the flag, so later calls without a
            // rationale show the warning instead of asking again.
            getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("CAMERA_CHECKED", false).apply();
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkMicPermissions();
                } else {
                    // 'never ask again' might be true
                    cameraIsChecked = true;
                    toolbarText.setText(getResources().getText(R.string.allow_camera_access));
                    warnImage.setImageResource(R.mipmap.icon_alert_cam);
                    warnBody.setText(getResources().getString(R.string.allow_camera_access_body));
                    introAnimator.setDisplayedChild(1);
                }
            }
        } else if (requestCode == 1) {
            if (grantResults.length > 0) {
                // Tests explicitly for DENIED; any other value counts as granted and continues to
                // storage.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    micIsChecked = true;
                    toolbarText.setText(getResources().getText(R.string.allow_mic_access));
                    warnImage.setImageResource(R.mipmap.icon_alert_mic);
                    warnBody.setText(getResources().getString(R.string.allow_mic_access_body));

                    introAnimator.setDisplayedChild(1);
                } else {
                    //continue
                    checkStoragePermissions();
                }
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    toolbarText.setText(getResources().getText(R.string.allow_storage_access));
                    warnImage.setImageResource(R.mipmap.ic_alert_storage);
                    warnBody.setText(getResources().getString(R.string.allow_storage_access_body));

                    introAnimator.setDisplayedChild(1);
                } else {
                    //continue
                    checkAvailableSpace();
                }
            }
        }
    }

    private void checkAvailableSpace() {
        // Checks the external storage root. It blocks recording when media is unavailable, or when
        // OutputFile.checkAvailableSpace returns no more than duration/6 using integer division.
        // For example, a duration of 120 sets a threshold of 20, and 125 also gives 20.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (!OutputFile.checkExternalMedia() || OutputFile.checkAvailableSpace(path) <= data.getInt("duration", 120) / 6) {
            toolbarText.setText(getResources().getText(R.string.storage_warning));
            warnImage.setImageResource(R.mipmap.ic_alert_storage);
            warnBody.setText(getResources().getString(R.string.storage_warning_body));

            introAnimator.setDisplayedChild(1);
        } else {
            Intent videoResponse = new Intent(this, VideoResponseActivity.class);
            // Forwards every original extra, including current, total, prep_time and duration, to
            // the recording screen.
            videoResponse.putExtras(data);

            // re-enable the start button disabled in startVideoResponse
            findViewById(R.id.videoResponse).setEnabled(true);

            // The request code 8 is not checked in onActivityResult, which tests the result code
            // instead.
            startActivityForResult(videoResponse, 8);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches on resultCode, not requestCode; the data parameter here shadows the extras field
        // and is the recording screen's returned intent.
        if (resultCode == 8) {
            Intent returning = new Intent();
            returning.putExtras(data);
            setResult(6, returning);
            finish();
        }
    }

    /**
     * The OrientationWarning callbacks are empty here, so orientation events trigger no action on
     * this screen.
     */
    @Override
    public void setOrientation(Rotation orientation) {}

    @Override
    public void returnedFromPortrait() {}

    @Override
    public void hideKeyboard() {}

    @Override
    public void hideNavBar() {}
}
