/*
 * Runs a device check screen that asks for camera, microphone and storage permissions in a fixed
 * chain, then shows a live camera preview and a microphone test. A ViewAnimator holds the pages:
 * page 1 is the mic test, page 2 the permission warning, and the back key returns from page 1 to
 * page 0. The mic test is a small state machine kept in the `state` string ("prepare",
 * "recording", "saved", "play", then back to "prepare"). The test button and CountDownTimer
 * callbacks both drive it, and they share mRecorder, mPlayer and mTimer. onStop and the back key
 * tear the timer, recorder and player down, and a result code 11 from the network check deletes
 * the recording and closes this screen with result 7.
 */
package com.lansator.android.cm.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.netcheck.NetCheckActivity;
import com.lansator.android.cm.utils.BeatDetectorByFrequency;
import com.lansator.android.cm.utils.CameraUtils;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

import java.io.File;

public class TechCheckActivity extends AppCompatActivity implements SurfaceHolder.Callback {
  /**
   * Opened by CameraUtils.prepareCamera in startTechCheck; surfaceChanged attaches it to the
   * preview surface and onStop releases it.
   */
  private Camera mCamera;
  /**
   * Path of the saved test recording in the app files directory; stays null until the first real
   * recording starts, is read for playback and is deleted when the network check returns 11.
   */
  private String mFileName;
  private MediaRecorder mRecorder;
  /**
   * Only one timer is referenced at a time: setVuTimer and setPlayTimer each overwrite this field,
   * so the running timer has to be cancelled first, as audioTestPressed does before any state
   * change.
   */
  private CountDownTimer mTimer;
  /**
   * Mic-test phase: "prepare" meters the mic into a throwaway target, "recording" writes
   * mFileName, "saved" has a file ready to play, and "play" is playing it back.
   */
  private String state = "prepare";
  /**
   * Whole seconds left on the current timer minus one, used only to compute the progress bar
   * value.
   */
  private int seconds = 0;
  /**
   * Label given to accessibility services for the test button's click action; the delegate reads
   * this field each time node info is built, so updating it changes what is announced.
   */
  private String audioTestButtonAction;
  /**
   * Created per playback and linked to mPlayer; its callbacks light the VU bars while the
   * recording plays.
   */
  private BeatDetectorByFrequency beatDetector;
  private SurfaceView surfaceView;
  private MediaPlayer mPlayer;
  private ImageView warnImage;
  private TextView warnBody;
  private ViewAnimator techAnimator;
  private TextView techTitle;
  private ImageButton audioTestButton;
  private TextView audioText;
  private ProgressBar audioProgress;
  /**
   * True when the mic test page should open once the permissions pass; restored from the saved
   * page index so a recreated activity goes back to the mic test.
   */
  private boolean audio = false;
  /**
   * Set once the camera request is denied; techCheck then skips the whole permission chain on
   * later starts.
   */
  private boolean cameraIsChecked = false;
  /**
   * Set while the microphone permission is missing or denied so checkCameraPermissions stops
   * before asking again; cleared when the permission is granted.
   */
  private boolean micIsChecked = false;
  /**
   * Remembers whether each permission was requested before; the keys CAMERA_CHECKED, MIC_CHECKED
   * and STORAGE_CHECKED default to true, meaning "not asked yet".
   */
  private SharedPreferences prefs;
  private CameraUtils cameraUtils;

  /**
   * Only binds views and the toolbar here; camera and recorder work waits for onStart, which
   * reruns the permission chain each time the screen becomes visible.
   */
  @Override  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tech_check);

    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
    toolbar.setNavigationContentDescription(R.string.back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    prefs = getSharedPreferences("cmPrefsFile", MODE_PRIVATE);

    techAnimator = findViewById(R.id.techAnimator);
    techTitle = findViewById(R.id.tech_title);
    audioTestButton = findViewById(R.id.audio_test_button);
    audioTestButtonAction = getResources().getString(R.string.tech_check_hint); //Show the tech_check_hint first

    // Adds a click action labelled with the current audioTestButtonAction, so a screen reader
    // describes what pressing the button will do in the present test state.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      audioTestButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
        public void onInitializeAccessibilityNodeInfo(View host,
                                                      AccessibilityNodeInfo info) {
          super.onInitializeAccessibilityNodeInfo(host, info);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AccessibilityNodeInfo.AccessibilityAction explore_by_touch =
                new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, audioTestButtonAction);

            info.addAction(explore_by_touch);
          }
        }
      });
    }

    audioText = findViewById(R.id.audio_text);
    audioProgress = findViewById(R.id.audioProgress);
    warnBody = findViewById(R.id.warn_body);
    warnImage = findViewById(R.id.warn_image);
    surfaceView = findViewById(R.id.surfaceView);
    // The preview stays hidden until startTechCheck has opened the camera.
    surfaceView.setVisibility(View.GONE);

    // Only page index 1 (the mic test) is restored; setting audio makes startTechCheck reopen that
    // page and restart metering, because the recorder itself is not saved.
    if (savedInstanceState != null) {
      switch (savedInstanceState.getInt("child")) {
        case 1:
          audio = true;
      }
    }
  }

  @TargetApi(23)
  @Override protected void onStart() {
    super.onStart();
    // Runs on every return to the foreground, for example after the user comes back from the
    // permission dialog or another app.
    techCheck();
  }

  /**
   * Frees the timer, recorder, player and camera so the mic and camera are not held while the
   * screen is hidden.
   */
  @Override public void onStop() {
    super.onStop();
    if (mTimer != null) {
      mTimer.cancel();
    }
    if (mRecorder != null) {
      // stop and reset only run in "recording"; in every other state the recorder goes straight to
      // release.
      if (state.equals("recording")) {
        try {
          mRecorder.stop();
          mRecorder.reset();
        } catch (Exception e) {
          if (CandidateMobile.TTI_DEBUG) {
            e.printStackTrace();
          }
        }
      }
      mRecorder.release();
      // Nulling the recorder makes the null checks in onTick and onBackPressed see it as gone.
      mRecorder = null;
    }
    if (mPlayer != null) {
      try {
        if (mPlayer.isPlaying()) {
          mPlayer.stop();
          mPlayer.reset();
        }
      } catch (Exception e) {
        if (CandidateMobile.TTI_DEBUG) {
          e.printStackTrace();
        }
      }
      mPlayer.release();
      mPlayer = null;
      // The beat detector is only released when a player existed, since it is linked to that
      // player.
      if (beatDetector != null) {
        beatDetector.release();
      }
    }
    if (mCamera != null) {
      try {
        // The preview callback and the surface callback are removed before release, so
        // surfaceChanged can no longer reach a released camera.
        mCamera.setPreviewCallback(null);
        surfaceView.getHolder().removeCallback(this);
        mCamera.release();
      } catch (Exception e) {
        if (CandidateMobile.TTI_DEBUG) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * On the mic test page, back tears down recording and playback the same way onStop does and
   * returns to page 0 with the first title instead of leaving; on any other page it leaves as
   * usual.
   */
  @Override public void onBackPressed() {
    if (techAnimator.getDisplayedChild() == 1) {
      if (mTimer != null) {
        mTimer.cancel();
      }
      if (mRecorder != null) {
        if (state.equals("recording")) {
          try {
            mRecorder.stop();
            mRecorder.reset();
          } catch (Exception e) {
            if (CandidateMobile.TTI_DEBUG) {
              e.printStackTrace();
            }
          }
        }
        mRecorder.release();
        mRecorder = null;
      }
      if (mPlayer != null) {
        try {
          if (mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.reset();
          }
        } catch (Exception e) {
          if (CandidateMobile.TTI_DEBUG) {
            e.printStackTrace();
          }
        }
        mPlayer.release();
        mPlayer = null;
        if (beatDetector != null) {
          beatDetector.release();
        }
      }
      // Cleared so a later startTechCheck does not jump back into the mic test.
      audio = false;
      techAnimator.setDisplayedChild(0);
      techTitle.setText(getResources().getString(R.string.tech_title));
      super.setTitle(getResources().getString(R.string.tech_title));
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    // The displayed page index is saved so onCreate can tell whether the mic test was open.
    bundle.putInt("child", techAnimator.getDisplayedChild());
    super.onSaveInstanceState(bundle);
  }

  public void showSupport(View view) {
    OnContactUsSelectedListener onContactUsSelectedListener = new OnContactUsSelectedListener(this);
    onContactUsSelectedListener.onClick(view);
  }

  /**
   * Behaves exactly like the back key, so from the mic test page it returns to page 0.
   */
  public void showOverview(View view) {
    onBackPressed();
  }

  /**
   * Left empty because the preview is started in surfaceChanged, which the system also calls right
   * after creation.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (mCamera != null) {
      try {
        mCamera.setPreviewDisplay(holder);
        mCamera.startPreview();

        // The two mappings differ by 180 degrees. The default maps the display rotation r to (90 −
        // r) mod 360: upright (ROTATION_0) gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270.
        // The matched model uses (270 − r) mod 360, so upright gives 270.
        if (android.os.Build.MODEL.contains("Nexus 6")) {
          // Devices reporting "Nexus 6" need a different preview orientation mapping
          switch (cameraUtils.getRotation()) {
            case Surface.ROTATION_0:
              mCamera.setDisplayOrientation(270);
              break;
            case Surface.ROTATION_90:
              mCamera.setDisplayOrientation(180);
              break;
            case Surface.ROTATION_180:
              mCamera.setDisplayOrientation(90);
              break;
            case Surface.ROTATION_270:
              mCamera.setDisplayOrientation(0);
          }
        }
        else {
          switch (cameraUtils.getRotation()) {
            case Surface.ROTATION_0:
              mCamera.setDisplayOrientation(90);
              break;
            case Surface.ROTATION_90:
              mCamera.setDisplayOrientation(0);
              break;
            case Surface.ROTATION_180:
              mCamera.setDisplayOrientation(270);
              break;
            case Surface.ROTATION_270:
              mCamera.setDisplayOrientation(180);
          }
        }
      } catch (Exception e) {
        // Any failure to attach or start the preview closes the screen.
        finish();
      }
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {

  }

  /**
   * Opens the mic test page and sets audio so that a restart of the activity returns here, then
   * starts live metering.
   */
  public void showMicCheck(View view) {
    techAnimator.setDisplayedChild(1);
    audio = true;
    startVuMeter();
  }

  /**
   * Puts the mic test into "prepare": the recorder captures the mic only so getMaxAmplitude can
   * feed the VU bars. Its output goes to a discard target, and a 600 second timer closes the
   * screen if the user never starts a recording.
   */
  private void startVuMeter() {
    techTitle.setText(getResources().getString(R.string.tech_title_2));
    super.setTitle(getResources().getString(R.string.tech_title_2));
    audioTestButton.setImageResource(R.drawable.tech_check_rec);
    audioTestButton.setContentDescription(getResources().getString(R.string.record));
    audioTestButtonAction = getResources().getString(R.string.tech_check_hint);
    audioText.setVisibility(View.VISIBLE);
    audioText.setText(getResources().getString(R.string.test_audio));
    audioProgress.setVisibility(View.GONE);
    try {
      mRecorder = new MediaRecorder();
      // MediaRecorder needs this order: source, output format, then output file and encoder, then
      // prepare and start.
      mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        File tempFile = new File(getCacheDir(), "audio_test.3gp");
        mRecorder.setOutputFile(tempFile); //Use one temp file in the cache directory, overwritten each start
      }
      else {
        mRecorder.setOutputFile("/dev/null"); //Output to nowhere
      }
      mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      setVuTimer(600); //10 Minute VU Meter reading
      mRecorder.prepare();
      mRecorder.start();
      // "prepare" tells audioTestPressed to throw this metering recorder away and open a new one
      // for the real recording.
      state = "prepare";
    } catch (Exception e) {
      // Any recorder setup failure, for example a missing microphone permission, closes the
      // screen.
      finish();
    }
  }

  /**
   * time is in seconds, unlike setPlayTimer, and onTick runs every 250 ms. The meter converts the
   * peak amplitude since the last call to decibels: an amplitude of 1000 gives 60 dB, which fills
   * bars 1 to 5, and 32767 gives about 90.3 dB, which fills all eight bars.
   */
  void setVuTimer(final int time) {
    mTimer = new CountDownTimer(time * 1000, 250) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (mRecorder != null) {
          double db = 0;
          try {
            // An IllegalStateException from getMaxAmplitude is swallowed and leaves db at 0, so
            // that tick skips the meter.
            db = 20 * Math.log10(Math.abs(mRecorder.getMaxAmplitude()));
          } catch (IllegalStateException e) {
            // do nothing
          }
          // Silence gives log10(0), which is negative infinity, and an amplitude of 1 gives 0 dB;
          // neither passes this check, so the bars keep their last pattern.
          if (db > 0) {
            findViewById(R.id.vu_1).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            findViewById(R.id.vu_2).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            findViewById(R.id.vu_3).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            findViewById(R.id.vu_4).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            findViewById(R.id.vu_5).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            findViewById(R.id.vu_6).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            findViewById(R.id.vu_7).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            findViewById(R.id.vu_8).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
            // All bars are filled first; then each 10 dB step below 90 empties one more bar from
            // the top. For example, 45 dB empties bars 8 down to 4 and leaves 1 to 3 full.
            if (db < 90) {
              findViewById(R.id.vu_8).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              if (db < 80) {
                findViewById(R.id.vu_7).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
                if (db < 70) {
                  findViewById(R.id.vu_6).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
                  if (db < 60) {
                    findViewById(R.id.vu_5).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
                    if (db < 50) {
                      findViewById(R.id.vu_4).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
                      if (db < 40) {
                        findViewById(R.id.vu_3).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
                        if (db < 30) {
                          findViewById(R.id.vu_2).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
                          if (db < 20) {
                            findViewById(R.id.vu_1).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // The progress bar only counts during a recording. With time 6 and 4600 ms left, seconds =
        // 4 − 1 = 3 and progress = 6 − 3 = 3.
        if (audioProgress.getVisibility() == View.VISIBLE) {
          seconds = (int) (millisUntilFinished / 1000) - 1;
          audioProgress.setProgress(time - seconds);
        }
      }
      @Override
      public void onFinish() {
        // A 600 second metering run that was never turned into a recording closes the screen; a 6
        // second recording that runs out is saved exactly as if the user pressed stop.
        if (state.equals("prepare")) {
          finish();
        }
        else if (state.equals("recording")) {
          try {
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            state = "saved";
            audioTestButton.setImageResource(R.drawable.tech_check_play);
            audioTestButton.setContentDescription(getResources().getString(R.string.play));
            audioTestButtonAction = getResources().getString(R.string.activate);
            audioText.setVisibility(View.VISIBLE);
            audioText.setText(getResources().getString(R.string.play_audio));
            audioProgress.setVisibility(View.GONE);
          } catch (Exception e) {
            finish();
          }
        }
      }
    };
    mTimer.start();
  }

  public void audioTestPressed(View view) {
    // Without this cancel, the old timer's onFinish could still fire after the state below has
    // changed.
    mTimer.cancel(); // Cancel the timer so we don't run into collisions
    switch (state) {
      // The metering recorder is discarded and a new one records to a fixed file in the files
      // directory, limited by a 6 second timer. The progress bar runs from 0 to 6, and each new
      // recording overwrites the last one.
      case "prepare":
        // Stop the recorder without saving the data
        try {
          mRecorder.stop();
          mRecorder.reset();
          mRecorder.release();
          mFileName = getFilesDir().getAbsolutePath();
          mFileName += "/audiorecordtest.3gp";
          mRecorder = new MediaRecorder();
          mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
          mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
          mRecorder.setOutputFile(mFileName);
          mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
          setVuTimer(6); // 6 second VU Meter reading
          mRecorder.prepare();
          mRecorder.start();
          state = "recording";
          audioTestButton.setImageResource(R.drawable.tech_check_stop);
          audioTestButton.setContentDescription(getResources().getString(R.string.stop));
          audioTestButtonAction = getResources().getString(R.string.activate);
          audioText.setVisibility(View.GONE);
          audioProgress.setVisibility(View.VISIBLE);
          audioProgress.setMax(6);
          audioProgress.setProgress(6);
        } catch (Exception e) {
          finish();
        }
        break;
      // Stopping early gives the same result as the 6 second timer running out: the file is kept
      // and the button switches to play.
      case "recording":
        // Stop the recorder and save the data
        try {
          mRecorder.stop();
          mRecorder.reset();
          mRecorder.release();
          state = "saved";
          audioTestButton.setImageResource(R.drawable.tech_check_play);
          audioTestButton.setContentDescription(getResources().getString(R.string.play));
          audioTestButtonAction = getResources().getString(R.string.activate);
          audioText.setVisibility(View.VISIBLE);
          audioText.setText(getResources().getString(R.string.play_audio));
          audioProgress.setVisibility(View.GONE);
        } catch (Exception e) {
          finish();
        }
        break;
      // Plays mFileName, and a play timer set to the clip's duration ends playback. The linked
      // beat detector lights 2, 4 or 7 of the eight bars for low, mid and high beats.
      case "saved":
        mPlayer = new MediaPlayer();
        try {
          mPlayer.setDataSource(mFileName);
          mPlayer.prepare();
          mPlayer.start();
          setPlayTimer(mPlayer.getDuration());
          state = "play";
          audioTestButton.setImageResource(R.drawable.tech_check_pause);
          audioTestButton.setContentDescription(getResources().getString(R.string.pause));
          audioTestButtonAction = getResources().getString(R.string.activate);
          audioText.setVisibility(View.GONE);
          audioProgress.setVisibility(View.VISIBLE);
          // Progress is counted in whole seconds, so a 5800 ms clip gives a max of 5.
          audioProgress.setMax(mPlayer.getDuration() / 1000);
          audioProgress.setProgress(mPlayer.getDuration() / 1000);
          beatDetector = new BeatDetectorByFrequency();
          beatDetector.setOnBeatDetectedListener(new BeatDetectorByFrequency.OnBeatDetectedListener() {
            @Override
            public void onBeatDetectedLow() {
              findViewById(R.id.vu_1).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_2).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_3).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_4).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_5).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_6).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_7).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_8).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
            }
            @Override
            public void onBeatDetectedMid() {
              findViewById(R.id.vu_1).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_2).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_3).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_4).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_5).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_6).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_7).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
              findViewById(R.id.vu_8).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
            }
            @Override
            public void onBeatDetectedHigh() {
              findViewById(R.id.vu_1).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_2).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_3).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_4).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_5).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_6).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_7).setBackground(getResources().getDrawable(R.drawable.vu_meter_full));
              findViewById(R.id.vu_8).setBackground(getResources().getDrawable(R.drawable.vu_meter_empty));
            }
          });
          beatDetector.link(mPlayer);
        } catch (Exception e) {
          finish();
        }
        break;
      // Stopping playback early returns to "prepare", and startVuMeter opens a fresh metering
      // recorder.
      case "play":
        mPlayer.pause();
        mPlayer.release();
        state = "prepare";
        beatDetector.release();
        audioTestButton.setImageResource(R.drawable.tech_check_rec);
        audioTestButton.setContentDescription(getResources().getString(R.string.record));
        audioTestButtonAction = getResources().getString(R.string.tech_check_hint);
        audioText.setVisibility(View.VISIBLE);
        audioText.setText(getResources().getString(R.string.test_audio));
        audioProgress.setVisibility(View.GONE);
        startVuMeter();
        break;
    }
  }

  /**
   * time is in milliseconds, the clip duration. With 5800 ms and 3200 ms left, seconds = 3 − 1 = 2
   * and progress = 5 − 2 = 3.
   */
  void setPlayTimer(final int time) {
    mTimer = new CountDownTimer(time, 250) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (audioProgress.getVisibility() == View.VISIBLE) {
          seconds = (int) (millisUntilFinished / 1000) - 1;
          audioProgress.setProgress(time / 1000 - seconds);
        }
      }
      @Override
      public void onFinish() {
        mPlayer.pause();
        mPlayer.release();
        state = "prepare";
        beatDetector.release();
        audioTestButton.setImageResource(R.drawable.tech_check_rec);
        audioTestButton.setContentDescription(getResources().getString(R.string.record));
        audioTestButtonAction = getResources().getString(R.string.tech_check_hint);
        audioText.setVisibility(View.VISIBLE);
        audioText.setText(getResources().getString(R.string.test_audio));
        audioProgress.setVisibility(View.GONE);
        startVuMeter();
      }
    };
    mTimer.start();
  }

  public void startPractice(View view) {
    Intent intent = new Intent(this, NetCheckActivity.class);
    // Uses request code 11; onActivityResult tests the result code, not this request code.
    startActivityForResult(intent, 11);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a result code of 11 from the network check ends the flow: the recording is deleted and
    // the caller gets result 7. Any other result leaves this screen open.
    if (resultCode == 11) {
      //Delete the file and return to the calling app
      if (mFileName != null) {
        File f = new File(mFileName);
        f.delete();
      }
      setResult(7, new Intent());
      finish();
    }
  }

  /**
   * checkType chooses the icon and text (1 camera, 2 microphone, 3 storage); any call switches to
   * warning page 2, and with any other value only the page changes.
   */
  private void noPermission(int checkType) {
    switch (checkType) {
      case 1: //Camera
        warnImage.setImageResource(R.mipmap.icon_alert_cam);
        warnBody.setText(getResources().getString(R.string.allow_camera_access_body));
        break;
      case 2: //Microphone
        warnImage.setImageResource(R.mipmap.icon_alert_mic);
        warnBody.setText(getResources().getString(R.string.allow_mic_access_body));
        break;
      case 3: //Storage
        warnImage.setImageResource(R.mipmap.ic_alert_storage);
        warnBody.setText(getResources().getString(R.string.allow_storage_access_body));
    }
    techAnimator.setDisplayedChild(2);
  }

  /**
   * Opens this package's app details settings in a new task that is kept out of history and
   * recents, then closes this screen.
   */
  public void goToSettings(View view) {
    Intent i = new Intent();
    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.setData(Uri.parse("package:" + this.getPackageName()));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    this.startActivity(i);
    finish();
  }

  @TargetApi(23)
  private void techCheck() {
    if (!cameraIsChecked) {
      checkCameraPermissions();
    }
  }

  @SuppressLint("CommitPrefEdits")
  @TargetApi(23)
  private void checkCameraPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      boolean camera_checked = prefs.getBoolean("CAMERA_CHECKED", true);
      // If we don't have a camera permission, request it and wait for the result
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
      }
      // If we haven't asked yet, request it as well
      else if (camera_checked) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
      }
      // Otherwise display a helpful message
      else {
        noPermission(1);
      }
    }
    // If we do have the camera permission we should do the microphone permission check
    else {
      // When micIsChecked is set, the chain stops here and no later step runs.
      if (!micIsChecked) {
        checkMicPermissions();
      }
    }
  }

  @SuppressLint("CommitPrefEdits")
  @TargetApi(23)
  private void checkMicPermissions() {
    // micIsChecked is set before asking, so an onStart that runs during or after the dialog does
    // not ask again. MIC_CHECKED is cleared here, just before the first request.
    if (ContextCompat.checkSelfPermission(CandidateMobile.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      micIsChecked = true;
      boolean mic_checked = prefs.getBoolean("MIC_CHECKED", true);
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      } else if (mic_checked) {
        prefs.edit().putBoolean("MIC_CHECKED", false).apply();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      } else {
        noPermission(2);
      }
    }
    // If we do have the mic permission we should do storage
    else {
      checkStoragePermissions();
    }
  }

  @SuppressLint("CommitPrefEdits")
  private void checkStoragePermissions() {
    // Check to see if we have read/write access to external storage
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      boolean storage_checked = prefs.getBoolean("STORAGE_CHECKED", true);
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      } else if (storage_checked) {
        prefs.edit().putBoolean("STORAGE_CHECKED", false).apply();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      } else {
        noPermission(3);
      }
    }
    // If we already have storage permissions, start the tech check
    else {
      startTechCheck();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 0: // Camera Permission
        // Cleared after any camera answer, so a later missing permission without a rationale shows
        // the warning instead of asking again.
        prefs.edit().putBoolean("CAMERA_CHECKED", false).apply();
        if (grantResults.length > 0) {
          // If the user granted the camera permission, continue the check
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkMicPermissions();
          }
          // If the user denied camera permission, show them a message
          else {
            cameraIsChecked = true;
            noPermission(1);
          }
        }
        break;
      case 1: // Mic Permission
        if (grantResults.length > 0) {
          // If the user denied microphone permission, show them a message
          if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            micIsChecked = true;
            noPermission(2);
          }
          // Otherwise continue the check
          else {
            micIsChecked = false;
            checkStoragePermissions();
          }
        }
        break;
      case 2: // Storage Permission
        if (grantResults.length > 0) {
          // If the user denied storage permission, show them a message
          if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            noPermission(3);
          }
          // Otherwise continue the check
          else {
            startTechCheck();
          }
        }
        break;
    }
  }

  /**
   * Last step of the chain, reached only after all three permissions pass. The camera is opened
   * before this activity is registered as the surface callback, so surfaceChanged finds a camera
   * to attach.
   */
  private void startTechCheck() {
    surfaceView.setVisibility(View.VISIBLE);
    cameraUtils = new CameraUtils(this);
    try {
      mCamera = cameraUtils.prepareCamera();
      surfaceView.getHolder().addCallback(this);
      // When audio is set (mic test opened or restored), the mic test page is shown again and
      // metering restarts, since onStop released the recorder.
      if (audio) {
        techAnimator.setDisplayedChild(1);
        startVuMeter();
      }
    } catch (Exception e) {
      finish();
    }
  }
}
