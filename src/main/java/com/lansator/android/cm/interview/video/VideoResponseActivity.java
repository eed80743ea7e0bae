/*
 * Hosts the video answer flow. It shows the question, counts down the preparation time, runs a
 * three-second countdown, records for the set duration and returns the question id as its result.
 * It acts as the presenter's view, getting start, stop and end calls, and as the overlay's
 * callback target, forwarding heading changes to the presenter. A single mTimer field holds
 * whichever countdown is active, so starting a new one cancels the old one first. The back button
 * is ignored, so leaving the screen goes through finish from end or stop.
 */
package com.lansator.android.cm.interview.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.utils.Rotation;

import fi.iki.kuitsi.listtest.MyTagHandler;

import java.util.Locale;

/**
 * When we orient the screen we must take care that we turn the camera respectively
 {@link com.lansator.android.cm.interview.video.VideoAnswerPresenter#setRecorderOrientation(Rotation)}
 */
public class VideoResponseActivity extends AppCompatActivity implements VideoAnswerView, OrientationWarning {

    private VideoAnswerPresenter presenter;
    private OrientationWarningView orientationWarningView;
    private ImageView recDot;
    private TextView timeText;
    private Button saveButton;
    private Button saveButton1;
    private TextView buttonFrame;
    private TextView prepText;
    private TextView falseToolbarText;
    private TextView startCounter;
    private ImageView whiteCircle;
    private ProgressBar recordProgressBar;
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is built before setContentView, so creating the output file and starting
        // the recorder don't depend on the layout.
        presenter = new VideoAnswerPresenter(this, getIntent().getExtras());
        // The recorder is set up reversed when the display starts turned to ROTATION_270.
        presenter.init(getRotation() == Surface.ROTATION_270);

        setContentView(R.layout.activity_video_response);

        orientationWarningView = findViewById(R.id.orientationWarningView);
        orientationWarningView.color(R.color.black_overlay_80);
        // Warnings start disabled, so no overlay shows until something enables them.
        orientationWarningView.canDisplayWarning(false);

        falseToolbarText = findViewById(R.id.false_toolbar_text);
        recordProgressBar = findViewById(R.id.recordProgressBar);
        // Flipping the bar by 180 degrees makes it empty from the other side as the countdowns
        // lower its progress from 100.
        recordProgressBar.setRotation(180);
        recordProgressBar.setMax(100);
        recordProgressBar.setProgress(100);

        saveButton = findViewById(R.id.saveButton);
        saveButton1 = findViewById(R.id.saveButton1);
        prepText = findViewById(R.id.prepText);
        timeText = findViewById(R.id.timeText);
        recDot = findViewById(R.id.rec_dot);
        startCounter = findViewById(R.id.start_counter);
        whiteCircle = findViewById(R.id.white_circle);
        buttonFrame = findViewById(R.id.button_frame);
        TextView practiceQuestionBody1 = findViewById(R.id.practiceQuestionBody1);
        TextView practiceQuestionBody = findViewById(R.id.practiceQuestionBody);
        String body = presenter.getData().getString("body");

        if (body != null) {
            if (body.contains("")) {
                // The HTML body is parsed with the custom tag handler, and its quote spans are
                // replaced before the same text goes into both question views.
                Spannable s = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(body, null, new MyTagHandler()));
                practiceQuestionBody.setText(BaseUtils.replaceQuoteSpans(s));
                practiceQuestionBody1.setText(BaseUtils.replaceQuoteSpans(s));
            }else{
                practiceQuestionBody.setText(Html.fromHtml(body, null, new MyTagHandler()));
                practiceQuestionBody1.setText(Html.fromHtml(body, null, new MyTagHandler()));
            }
            // Both views scroll by themselves and start at the top.
            practiceQuestionBody.setMovementMethod(new ScrollingMovementMethod());
            practiceQuestionBody.scrollTo(0, 0);
            practiceQuestionBody1.setMovementMethod(new ScrollingMovementMethod());
            practiceQuestionBody1.scrollTo(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
        // The presenter resumes before the overlay, so the recorder is asked to prepare the
        // surfaces before orientation callbacks start.
        orientationWarningView.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
        orientationWarningView.pause();

        // The presenter lets go of this activity only when it is really finishing, not on a
        // temporary pause.
        if (isFinishing()) {
            presenter.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        //don't quit
    }

    public int getRotation() {
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Returns one of the Surface.ROTATION_ constants for the current display.
        return windowManager.getDefaultDisplay().getRotation();
    }

    @Override
    public void setOrientation(Rotation rotation){
        presenter.setRecorderOrientation(rotation);
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public void hideNavBar() {
    }

    @Override
    public void end() {
        Intent i = new Intent();
        i.putExtra("id", presenter.getData().getInt("id", 0));
        // The result code is 8, and the question id travels as an extra; it is 0 if the launch
        // extras had none.
        setResult(8, i);
        finish();
    }

    /**********************************************************************************************/
    /* VIDEO RECORDER
    /**********************************************************************************************/

    @Override
    public View[] getSurfaces() {
        // The order is fixed: the save surface first, then the record surface, as given to the
        // model's prepare call.
        return new View[]{findViewById(R.id.saveSurfaceView), findViewById(R.id.recordSurfaceView)};
    }

    @Override
    public void startProgress(boolean recording) {
        // true starts the answer timer and enables the save button. false starts the preparation
        // countdown, which ends by clicking saveButton1.
        if(recording) {
            saveButton.setEnabled(true);
            buttonFrame.setBackground(getResources().getDrawable(R.drawable.light_blue_out_line));
            // The extra second lets the first tick show the full time. With duration 120, the
            // first tick at about 121000 ms gives 121 - 1 = 120, shown as 02:00 with progress 100.
            // The last tick, under 2000 ms, gives 0.
            mTimer = new CountDownTimer((presenter.getDuration() + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int seconds = (int) (millisUntilFinished / 1000) - 1;
                    timeText.setTextColor(getResources().getColor(R.color.gray_800));
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
                    whiteCircle.setVisibility(View.GONE);
                    startCounter.setVisibility(View.GONE);
                    recDot.setVisibility(View.VISIBLE);
                    falseToolbarText.setText(getResources().getString(R.string.recording));

                    // Progress falls in step with the seconds: 60 of 120 seconds left gives 60 *
                    // 100 / 120 = 50.
                    recordProgressBar.setProgress(seconds * 100 / presenter.getDuration());

                    // In the last ten seconds the time turns red; each tick first sets gray again,
                    // so only those ticks stay red.
                    if (seconds <= 10) {
                        timeText.setTextColor(Color.RED);
                    }
                }

                @Override
                public void onFinish() {
                    // Running out of time clicks the save button, so it acts like a manual tap on
                    // it.
                    saveButton.performClick();
                }
            }.start();
        }else{
            mTimer = new CountDownTimer((presenter.getPrepTime() + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int seconds = (int) (millisUntilFinished / 1000) - 1;
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
                    // Here the divisor is the preparation time: 15 of 30 seconds gives 50.
                    recordProgressBar.setProgress(seconds * 100 / presenter.getPrepTime());

                    if (seconds <= 10) {
                        timeText.setTextColor(Color.RED);
                    }
                }

                @Override
                public void onFinish() {
                    saveButton1.performClick();
                }
            }.start();
        }
    }

    @Override
    public void stopProgress() {
        if(mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void stop() {
        finish();
    }

    /**
     * Hides the question, disables saving and starts the three-second countdown. Recording begins
     * only when that countdown finishes.
     */
    public void startVideoPractice(View view) {
        recordProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.prepare_recording_progress_bar));
        recordProgressBar.setProgress(100);
        findViewById(R.id.question_layout).setVisibility(View.GONE);
        falseToolbarText.setText(getResources().getString(R.string.get_ready));
        saveButton.setEnabled(false);
        buttonFrame.setBackground(getResources().getDrawable(R.drawable.disabled_out_line));
        prepText.setVisibility(View.GONE);
        whiteCircle.setVisibility(View.VISIBLE);
        startCounter.setVisibility(View.VISIBLE);
        showTreeSecondsPreparation();
    }

    /**
     * Cancels the preparation countdown started from onRecordPrepared, if the recorder got that far.
     */
    private void showTreeSecondsPreparation(){
        if(mTimer != null) {
            mTimer.cancel();
        }
        // The full answer time shows before recording starts, so the clock reads the duration
        // instead of the leftover preparation time.
        int seconds = presenter.getDuration();
        timeText.setTextColor(getResources().getColor(R.color.gray_800));
        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
        recordProgressBar.setProgress(100);

        // The extra 300 ms keeps the whole-second division at 3, 2 and 1 on the three ticks even
        // when a tick comes a little late.
        mTimer = new CountDownTimer(3300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsLeft = millisUntilFinished / 1000;
                int count = 3;

                if(secondsLeft <= 2){
                    if(secondsLeft > 1) {
                        count = 2;
                    }else if(secondsLeft > 0) {
                        count = 1;
                    }
                }

                startCounter.setText(String.valueOf(count));
            }

            @Override
            public void onFinish() {
                // The screen is locked to the landscape side it is on now, so turning the device
                // while recording can't rotate the layout.
                if(getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                orientationWarningView.canDisplayWarning(false);
                presenter.toggleRecording();
            }
        }.start();
    }

    @Override
    public void returnedFromPortrait() {
    }

    public void startVideoRecording(View view){
        // The button is disabled before toggling, so a second tap can't toggle again. It is
        // enabled only once recording has started, so taps during preparation do nothing.
        if(saveButton.isEnabled()) {
            saveButton.setEnabled(false);
            buttonFrame.setBackground(getResources().getDrawable(R.drawable.disabled_out_line));
            presenter.toggleRecording();
        }
    }
}
