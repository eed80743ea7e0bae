/*
 * Plays one YouTube video, given by the youtube_key extra, in a chromeless player driven by the
 * activity's own controls. onStart initializes the player view and enables the orientation
 * listener. onInitializationSuccess stores the player, starts the video and starts a 500 ms poll
 * that moves the seek bar, and onStop releases the player and sets paused so the poll stops. In
 * landscape the controls collapse after two seconds of playback by changing the layout weights,
 * and a tap brings them back. The fullscreen button locks the orientation, and the sensor listener
 * removes that lock once the device turns into another quadrant.
 */
package com.lansator.android.cm.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.logger.Logger;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

public class YouTubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final String TAG = "YouTubePlayer";
    /**
     * Read from the extra, then replaced by the saved state on recreation, so the same video
     * survives a restart.
     */
    private String youTubeKey;
    private YouTubePlayerView youTubeView;
    private RelativeLayout blankBottom;
    private RelativeLayout falseToolbar;
    private LinearLayout ytControlsLayout;
    private ImageButton ytFullscreen;
    private SeekBar ytSeekBar;
    private ImageButton ytPauseButton;
    /**
     * Shown only in landscape and hidden again in portrait.
     */
    private ImageButton ytCloseButton;
    /**
     * Null until initialization succeeds and again after onStop; the handlers check it before use.
     */
    private YouTubePlayer youTubePlayer;
    /**
     * Set in onStop and cleared only by a fresh initialization; while true, the progress poll
     * exits without rescheduling.
     */
    private boolean paused;
    private OrientationEventListener rfaOrientationEventListener;
    /**
     * Last quadrant in degrees (0, 90, 180 or 270) seen by the sensor listener; starts at 0.
     */
    private int iOrientation = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        if(getIntent().hasExtra("youtube_key")) {
            youTubeKey = getIntent().getStringExtra("youtube_key");
        }

        youTubeView = findViewById(R.id.youtube_view);
        blankBottom = findViewById(R.id.blank_bottom);
        falseToolbar = findViewById(R.id.false_toolbar);
        ytControlsLayout = findViewById(R.id.ytControlsLayout);

        ytPauseButton = findViewById(R.id.ytPauseButton);
        ytPauseButton.setOnClickListener( (View v) ->  {
            if (youTubePlayer != null) {
                // Pausing only swaps the icon and label. Resuming also restarts the progress poll,
                // which stops by itself at the end of the video, and schedules the controls to
                // collapse.
                if (youTubePlayer.isPlaying()) {
                    youTubePlayer.pause();
                    ytPauseButton.setImageResource(R.drawable.ic_video_control_play);
                    ytPauseButton.setContentDescription(getResources().getString(R.string.play));
                } else {
                    youTubePlayer.play();
                    ytPauseButton.setImageResource(R.drawable.ic_video_control_pause);
                    ytPauseButton.setContentDescription(getResources().getString(R.string.pause));
                    ytSeekBar.postDelayed(onHalfSecond, 500);
                    hideControls();
                }
            }
        });

        ytFullscreen = findViewById(R.id.ytFullscreen);
        ytFullscreen.setOnClickListener( (View v) -> {
            // Requests the opposite of the current orientation; the request keeps the screen
            // locked until the sensor listener clears it.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        Button youTubeDoneButton = findViewById(R.id.youTubeDoneButton);
        youTubeDoneButton.setOnClickListener((View v) -> YouTubePlayerActivity.this.finish());


        ytSeekBar = findViewById(R.id.ytSeekBar);
        ytSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && youTubePlayer != null) {
                    // The seek bar counts whole seconds because its max comes from duration/1000,
                    // so progress 75 seeks to 75000 ms. The fromUser check ignores the poll's own
                    // setProgress calls.
                    youTubePlayer.seekToMillis(progress*1000);
                    hideControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ytCloseButton = findViewById(R.id.ytCloseButton);

        // A saved key replaces whatever the intent supplied.
        if (savedInstanceState !=  null) {
            youTubeKey = savedInstanceState.getString("YOUTUBE_KEY");
        }

        rfaOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // One entry for each 15-degree sector of the 0-359 reading, grouped into quadrants
                // around each right angle: 0-44 and 315-359 give 0, 45-134 give 90, 135-224 give
                // 180 and 225-314 give 270.
                int[] sectorToDegrees = new int[]{0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270,
                        270, 270, 270, 270, 0, 0, 0};
                // ORIENTATION_UNKNOWN means the device is lying flat and no angle is known.
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // For example, a reading of 100 gives index 6 and 90 degrees, and 350 gives
                    // index 23 and 0.
                    int currentOrientation = sectorToDegrees[orientation / 15];
                    // Acting only on a quadrant change lets a fullscreen lock stand until the
                    // device actually turns. Because iOrientation starts at 0, the first reading
                    // outside the 0 quadrant clears the lock even without a turn.
                    if (iOrientation != currentOrientation) {
                        iOrientation = currentOrientation;
                        // This clears the lock set by the fullscreen button, so rotation follows
                        // the sensor again.
                        YouTubePlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }
        };

        // Mirrors the landscape branch of onConfigurationChanged, so an activity created in
        // landscape gets the same weights: blank 0, video 8, toolbar 2 and controls 2, out of 12.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            blankBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
            youTubeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8));
            ytControlsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            ytFullscreen.setImageResource(R.drawable.ic_video_control_minimize);
            ytCloseButton.setVisibility(View.VISIBLE);
            hideControls();
        }
    }


    @Override
    public void onBackPressed() {
        // A first back press while playing pauses the video and shows the controls; only a back
        // press while not playing leaves the activity.
        if (youTubePlayer != null && youTubePlayer.isPlaying()) {
            youTubePlayer.pause();
            ytPauseButton.setImageResource(R.drawable.ic_video_control_play);
            ytPauseButton.setContentDescription(getResources().getString(R.string.play));
            showControls();
        } else
            super.onBackPressed();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In landscape, a tap restores collapsed controls, and showControls schedules them to
        // collapse again.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // A falseToolbar weight of 0 marks the collapsed state, since hideControls sets
                // exactly that value.
                if (((LinearLayout.LayoutParams) falseToolbar.getLayoutParams()).weight == 0 ) {
                    showControls();
                }
            }
        }
        // The event is always passed on, so the tap also reaches the views under it.
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Acts only in landscape, and leaves blankBottom alone because landscape already keeps it at
     * weight 0. It restores video 8, toolbar 2 and controls 2, then calls hideControls to schedule
     * the next collapse.
     */
    private void showControls() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            youTubeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            ytControlsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            hideControls();
        }
    }


    /**
     * The check runs after 2000 ms rather than at call time, so it sees any change of orientation
     * or player in between. While still in landscape but not playing, it reschedules itself every
     * 2 s until playback starts; leaving landscape or losing the player ends the chain.
     */
    private void hideControls() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            youTubeView.postDelayed(() -> {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && ytControlsLayout != null && youTubePlayer != null) {
                    if (youTubePlayer.isPlaying()) {
                        // Collapsed weights give the video all 12 units and leave the toolbar and
                        // controls at 0.
                        youTubeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 12));
                        falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
                        ytControlsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
                    } else {
                        hideControls();
                    }
                }
            }, 2000);


        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start because onStop releases the player; the outcome arrives in
        // onInitializationSuccess or onInitializationFailure.
        youTubeView.initialize(CandidateMobile.DEVELOPER_KEY, this);

        // On a device without a usable sensor the listener stays off, so nothing clears the
        // fullscreen lock.
        if (rfaOrientationEventListener.canDetectOrientation()) {
            rfaOrientationEventListener.enable();
        }
    }


    @Override
    protected void onStop() {
        if (youTubePlayer != null) {
            // Setting paused first makes any poll still queued exit at its paused check instead of
            // touching the released player.
            paused = true;
            youTubePlayer.release();
            youTubePlayer = null;
        }
        if (rfaOrientationEventListener != null) {
            rfaOrientationEventListener.disable();
        }
        super.onStop();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putString("YOUTUBE_KEY", youTubeKey);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait weights are blank 5, video 5, toolbar 1 and controls 1, also adding up to 12;
        // only landscape schedules a collapse and shows the close button.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            blankBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
            youTubeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8));
            ytControlsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            ytFullscreen.setImageResource(R.drawable.ic_video_control_minimize);
            ytCloseButton.setVisibility(View.VISIBLE);
            hideControls();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            blankBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5));
            youTubeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            ytControlsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            ytFullscreen.setImageResource(R.drawable.ic_video_control_fullscreen);
            ytCloseButton.setVisibility(View.GONE);
        }

    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        if (!wasRestored) {
            youTubePlayer = player;
            // loadVideo starts playback once the video is ready, and CHROMELESS hides the
            // library's own controls, leaving the activity's buttons and seek bar to drive the
            // player.
            youTubePlayer.loadVideo(youTubeKey);
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

            youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(String s) {

                }

                @Override
                public void onAdStarted() {

                }

                @Override
                public void onVideoStarted() {

                }

                @Override
                public void onVideoEnded() {
                    // Reaching the end closes the activity instead of leaving the last frame on
                    // screen.
                    YouTubePlayerActivity.this.finish();
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason reason) {
                    // finish() only schedules the close, so the log call after it still runs.
                    YouTubePlayerActivity.this.finish();
                    Logger.log(TAG, reason.toString(), Logger.LogLevel.ERROR);
                }
            });

            // Clears the flag left by onStop so that the newly started poll keeps running.
            paused = false;
            ytSeekBar.postDelayed(onHalfSecond, 500);
            hideControls();
        }
    }


    private final Runnable onHalfSecond = new Runnable() {
        @Override
        public void run() {

            // Any of these ends the poll chain; only the play button or a new initialization
            // starts it again.
            if (ytSeekBar == null || youTubePlayer == null || paused) {
                return;
            }

            try {
                // Integer division gives whole seconds: a 125400 ms video sets the seek bar max to
                // 125.
                int iDuration = youTubePlayer.getDurationMillis()/1000;
                int iCurrentTime = youTubePlayer.getCurrentTimeMillis()/1000;
                ytSeekBar.setMax(iDuration);
                ytSeekBar.setProgress(iCurrentTime);
                // The poll stops and shows the play icon once the position is above zero and
                // equals the duration; otherwise it posts itself again after 500 ms.
                if (iCurrentTime>0 && iCurrentTime==iDuration) {
                    ytPauseButton.setImageResource(R.drawable.ic_video_control_play);
                    ytPauseButton.setContentDescription(getResources().getString(R.string.play));
                } else
                    ytSeekBar.postDelayed(onHalfSecond, 500);
            } catch (Exception e) {
                // The player is no longer usable, so bail out.
                youTubePlayer = null;
                YouTubePlayerActivity.this.finish();
            }
        }
    };


    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {

        if (error.isUserRecoverableError()) {
            // The library's error dialog gets request code 0; errors that are not recoverable
            // close the activity.
            error.getErrorDialog(this, 0).show();
        } else {
            finish();
        }

    }


    /**
     * Closes the activity like the done button, and takes a View so it can serve as a click
     * handler.
     */
    public void pressDone(View v) {
        finish();
    }


    /**
     * Hands the click to the shared contact-us listener, with this activity as its context.
     */
    public void showSupport(View view) {
        OnContactUsSelectedListener contactUs = new OnContactUsSelectedListener(this);
        contactUs.onClick(view);
    }

}
