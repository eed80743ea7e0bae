/*
 * Plays one video from the url extra with DemoPlayer and an extractor renderer builder, and
 * finishes when playback ends, an error occurs or the user is done. onResume builds and prepares
 * the player and onPause releases it, so each resume starts a fresh player at position zero, while
 * the SurfaceHolder callbacks attach or clear the video surface. Layout is set through
 * LinearLayout weights: in landscape the toolbar and buttons collapse to weight 0 two seconds
 * after playback runs, and a tap on the video brings them back. A 500 ms poll started on READY
 * keeps the seek bar, counted in whole seconds, in step with playback.
 */
package com.lansator.android.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;
import com.lansator.android.cm.R;
import com.lansator.android.cm.logger.Logger;
import com.lansator.android.cm.view.DemoPlayer;
import com.lansator.android.cm.view.EventLogger;
import com.lansator.android.cm.view.ExtractorRendererBuilder;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

public class DefaultPlayerActivity extends Activity implements SurfaceHolder.Callback, DemoPlayer.Listener {

    private static final String TAG                   = "DefaultPlayer";
    private DemoPlayer player;
    /**
     * True from the moment a player is created until prepare is called on it, so prepare runs once
     * per player instance.
     */
    private boolean playerNeedsPrepare;
    private EventLogger eventLogger;
    private LinearLayout vpButtonsLayout;
    private FrameLayout vpContainer;
    private RelativeLayout blankBottom;
    private RelativeLayout falseToolbar;
    private SurfaceView surfaceView;
    private ProgressBar vpProgressBar;
    private AspectRatioFrameLayout vpFrame;
    private SeekBar vpSeekBar;
    private ImageButton vpPauseButton;
    private Button vpDoneButton;
    private ImageButton vpCloaseButton;
    private ImageButton vpFullscreen;
    /**
     * Media address from the intent's url extra; a saved instance state value replaces it on
     * re-creation, and onSaveInstanceState stores it again.
     */
    private String url;
    private OrientationEventListener rfaOrientationEventListener;
    /**
     * Last orientation bucket seen by the sensor listener, in degrees; it starts at 0, so the
     * first reading in another bucket counts as a change.
     */
    private int iOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_player);

        falseToolbar = (RelativeLayout) findViewById(R.id.false_toolbar);
        vpContainer = (FrameLayout) findViewById(R.id.vpContainer);
        blankBottom = (RelativeLayout) findViewById(R.id.blank_bottom);
        vpButtonsLayout = (LinearLayout)findViewById(R.id.vpButtonsLayout);
        vpProgressBar = (ProgressBar)findViewById(R.id.vpProgressBar);

        vpFrame = (AspectRatioFrameLayout)findViewById(R.id.vp_frame);
        // Starting ratio until onVideoSizeChanged reports the real one.
        vpFrame.setAspectRatio(1.7f);
        vpFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Configuration configuration = getResources().getConfiguration();
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // A toolbar weight of 0 means hideControls has collapsed the controls;
                        // only then does a tap restore them and schedule the next hide. Returning
                        // false leaves the touch unconsumed.
                        if (((LinearLayout.LayoutParams) falseToolbar.getLayoutParams()).weight == 0) {
                            showControls(true);
                        }
                    }
                }
                return false;
            }
        });
        surfaceView = (SurfaceView)findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);

        vpSeekBar = (SeekBar)findViewById(R.id.vpSeekBar);
        vpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The seek bar counts whole seconds (see onHalfSecond), so 42 becomes a seek
                    // to 42000 ms. Only user drags seek, because the poll's own setProgress calls
                    // arrive with fromUser false.
                    player.seekTo(progress*1000);
                    hideControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        vpPauseButton = (ImageButton)findViewById(R.id.vpPauseButton);
        vpPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                if (player.getPlayerControl().isPlaying()) {
                    // A player that still reports playing after reaching ENDED is restarted from
                    // zero instead of being paused.
                    if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                        vpSeekBar.setProgress(0);
                        player.seekTo(0);
                        player.getPlayerControl().start();
                        hideControls();
                    } else {
                        player.getPlayerControl().pause();
                        vpPauseButton.setImageResource(R.drawable.ic_video_control_play);
                        vpPauseButton.setContentDescription(getResources().getString(R.string.play));
                    }
                } else {
                    // When not playing, playback resumes through setPlayWhenReady rather than the
                    // player control.
                    player.setPlayWhenReady(true);
                    vpPauseButton.setImageResource(R.drawable.ic_video_control_pause);
                    vpPauseButton.setContentDescription(getResources().getString(R.string.pause));
                    hideControls();
                }
            }}

        });

        vpFullscreen = (ImageButton)findViewById(R.id.vpFullscreen);
        vpFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the orientation opposite to the current one; this lock holds until the
                // orientation listener sees the device turn into another bucket.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        vpDoneButton = (Button)findViewById(R.id.vpDoneButton);
        vpCloaseButton = (ImageButton)findViewById(R.id.vpCloaseButton);

        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
            // The review extra only changes the title and the Done label, and it is read only when
            // a url extra is present.
            if (getIntent().hasExtra("review")) {
                ((TextView)findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.review_response));
                vpDoneButton.setText(getResources().getString(R.string.done).toUpperCase());
            }
        }

        // Saved state takes precedence over the intent, so a re-created activity keeps the url it
        // had.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
        }
        rfaOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
            @Override
            public void onOrientationChanged(int orientation) {
                // Each entry covers 15 degrees, so orientation / 15 gives 0 to 23 for readings 0
                // to 359; for example 100 / 15 = 6 maps to 90, and 350 / 15 = 23 maps to 0.
                int[] orientationMap = new int[]{0,0,0,90,90,90,90,90,90,180,180,180,180,180,180,270,270,270,270,270,270,0,0,0};
                // ORIENTATION_UNKNOWN (device flat) would index out of range.
                if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
                    int curOrientation = orientationMap[orientation / 15];
                    if(iOrientation != curOrientation){
                        iOrientation = curOrientation;
                        // Resetting to UNSPECIFIED on each bucket change releases a lock set by
                        // the fullscreen button, so the system follows the device again.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }
        };

        // The landscape layout is also applied at creation, because onConfigurationChanged is not
        // called for the starting configuration.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            blankBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
            vpContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8));
            vpButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            vpFullscreen.setImageResource(R.drawable.ic_video_control_minimize);
            vpCloaseButton.setVisibility(View.VISIBLE);
            hideControls();
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press pauses a playing video and shows the controls without scheduling a
        // hide; a later press, with nothing playing, leaves through pressDone.
        if (player != null && player.getPlayerControl().isPlaying()) {
            player.getPlayerControl().pause();
            vpPauseButton.setImageResource(R.drawable.ic_video_control_play);
            vpPauseButton.setContentDescription(getResources().getString(R.string.play));
            showControls(false);
        } else {
            pressDone(vpDoneButton);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
            // Runs on every resume; since onPause releases the player, this builds a new one each
            // time.
            preparePlayer();
        // The sensor listener is enabled only when the device can report orientation, and onPause
        // disables it.
        if(rfaOrientationEventListener.canDetectOrientation()){
            rfaOrientationEventListener.enable();
        }
    }

    @Override
    protected void onPause(){
        if(player != null){
            // The icon switches to play only when the video is playing in READY; the player is
            // released in either case.
            if (player.getPlayerControl().isPlaying() && player.getPlaybackState() == ExoPlayer.STATE_READY) {
                player.getPlayerControl().pause();
                vpPauseButton.setImageResource(R.drawable.ic_video_control_play);
            }
            releasePlayer();
        }
        if(rfaOrientationEventListener != null){
            rfaOrientationEventListener.disable();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape weights 0, 8, 2 and 2 sum to 12, and hideControls later gives the video all 12
        // by zeroing the toolbar and buttons. Portrait splits the video and the blank area 5 and
        // 5, with 1 each for the toolbar and buttons.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            blankBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
            vpContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8));
            vpButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            vpFullscreen.setImageResource(R.drawable.ic_video_control_minimize);
            vpCloaseButton.setVisibility(View.VISIBLE);
            hideControls();
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            blankBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5));
            vpContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            vpButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            vpFullscreen.setImageResource(R.drawable.ic_video_control_fullscreen);
            vpCloaseButton.setVisibility(View.GONE);
        }
    }

    private void preparePlayer() {
        if (player == null) {
            // Listeners and the event logger are attached only when a player is created, so they
            // are never registered twice on one instance.
            player = new DemoPlayer(getRendererBuilder());
            player.addListener(this);
            player.seekTo(0);
            playerNeedsPrepare = true;
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // The surface is set on every call; surfaceCreated sets it again in case the holder's
        // surface was not ready yet.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
        vpPauseButton.setImageResource(R.drawable.ic_video_control_pause);
        vpPauseButton.setContentDescription(getResources().getString(R.string.pause));
        hideControls();
    }

    private DemoPlayer.RendererBuilder getRendererBuilder() {
        // The user agent passed to the builder is built from this context and the given
        // application name.
        String userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        return new ExtractorRendererBuilder(this, userAgent, Uri.parse(url));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    // DemoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // BUFFERING shows an indeterminate spinner; READY hides it and starts the half-second seek
        // bar poll; ENDED closes the screen the same way pressDone does.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                vpProgressBar.setVisibility(View.VISIBLE);
                vpProgressBar.setIndeterminate(true);
                break;
            case ExoPlayer.STATE_READY:
                vpProgressBar.setIndeterminate(false);
                vpProgressBar.setVisibility(View.GONE);
                vpSeekBar.postDelayed(onHalfSecond, 500);
                break;
            case ExoPlayer.STATE_ENDED:
                if (getCallingActivity() != null) {
                    setResult(9, new Intent());
                }
                finish();
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        Logger.log(TAG, e.getLocalizedMessage(), Logger.LogLevel.ERROR);
        // Any player error logs its message and closes the screen the same way Done does.
        pressDone(vpDoneButton);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Width is scaled by the pixel ratio before dividing: 1920 x 1080 at ratio 1 gives about
        // 1.78, and a zero height falls back to 1 rather than dividing by zero.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        vpFrame.setAspectRatio(aspectRatio);
    }

    /**
     * Runs on the UI thread through vpSeekBar.postDelayed, converting the millisecond duration and
     * position into whole seconds for the seek bar.
     */
    private Runnable onHalfSecond = new Runnable() {
        @Override
        public void run() {
            if (vpSeekBar != null && player != null) {
                int duration = (int)player.getDuration() / 1000;
                int currentPosition = (int)player.getCurrentPosition() / 1000;
                vpSeekBar.setProgress(currentPosition);
                vpSeekBar.setMax(duration);
                vpSeekBar.setProgress(currentPosition);
                // Polling stops once position equals duration in whole seconds: 65400 ms and 65999
                // ms both give 65, and the button then shows play. The position > 0 test keeps
                // polling at the start, when both values are 0.
                if (currentPosition > 0 && currentPosition == duration) {
                    vpPauseButton.setImageResource(R.drawable.ic_video_control_play);
                    vpPauseButton.setContentDescription(getResources().getString(R.string.play));
                } else {
                    vpSeekBar.postDelayed(onHalfSecond, 500);
                }
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Clears the surface synchronously, so the player stops using it before the holder
            // destroys it.
            player.blockingClearSurface();
        }
    }

    /**
     * In landscape, restores weights 8, 2 and 2 so the toolbar and buttons reappear, and needHide
     * schedules them to collapse again; in portrait it does nothing.
     */
    private void showControls(boolean needHide) {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            vpContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8));
            falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            vpButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            if (needHide) {
                hideControls();
            }
        }
    }

    /**
     * In landscape, after 2000 ms, gives the video weight 12 and collapses the toolbar and
     * buttons, but only if the screen is still landscape and the video is playing. While the video
     * is not playing, it reschedules itself every 2 seconds, and a released player ends the chain.
     */
    private void hideControls() {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            vpContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (player != null) {
                            if (player.getPlayerControl().isPlaying()) {
                                vpContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 12));
                                falseToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
                                vpButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
                            } else {
                                hideControls();
                            }
                        }
                    }
                }
            }, 2000);
        }
    }

    /**
     * Result code 9 is set only when a caller asked for a result; the activity finishes either
     * way.
     */
    public void pressDone(View v) {
        if (getCallingActivity() != null) {
            setResult(9, new Intent());
        }
        finish();
    }

    public void showSupport(View v) {
        (new OnContactUsSelectedListener(DefaultPlayerActivity.this)).onClick(v);
    }
}
