/*
 * Runs one typed answer to an interview question in stages held as children of a ViewAnimator: an
 * optional reading countdown, a typing screen with a counter of characters left out of 1000, and a
 * question view the user can toggle over the input. onStart picks the stage from the displayed
 * child and calls prepare or response, each of which starts its own CountDownTimer when the launch
 * extras mark the question as timed, and onStop cancels that timer. The remaining seconds are
 * shared through the seconds field and copied into time on save, so a recreated screen resumes
 * from there. The answer ends in submitResponse, reached from the confirm dialog or when the
 * typing timer runs out, which stores the text in shared preferences and finishes with result code
 * 6.
 */
package com.lansator.android.cm.interview.text;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;

import fi.iki.kuitsi.listtest.MyTagHandler;

import java.util.Locale;

public class TextResponseActivity extends AppCompatActivity {
    private Button continueButton, doneButton;
    private TextView prepText, falseToolbarText, timeText;
    private ImageButton showQuestionButton;
    /**
     * Seconds the next timer counts down from: prep_time at first launch, duration once typing
     * starts, or the remaining count restored after recreation.
     */
    private int time;
    private ProgressBar recordProgressBar;

    /**
     * Indexes of viewAnimator children, used with setDisplayedChild and getDisplayedChild.
     */
    private static final int POSITION_PREPARING = 0;
    private static final int POSITION_TYPING = 1;
    private static final int POSITION_INFO = 2;

    /**
     * Remaining seconds from the latest tick; zero until a timer ticks or startTyping sets it, and
     * read on save and on submit.
     */
    private int seconds = 0;
    private ViewAnimator viewAnimator;
    private CountDownTimer mTimer;
    /**
     * True while the question child covers the input; response() reads it to reopen that view.
     */
    private boolean questionIsDisplayed = false;
    private EditText practiceInput;
    /**
     * Launch extras; onCreate reads them without a null check, so the caller must pass extras.
     */
    private Bundle data;
    /**
     * Kept so onStop can cancel an open confirm dialog.
     */
    private AlertDialog submitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_question);

        data = this.getIntent().getExtras();

        viewAnimator = findViewById(R.id.viewAnimator);
        falseToolbarText = findViewById(R.id.false_toolbar_text);
        recordProgressBar = findViewById(R.id.recordProgressBar);

        // Rotated 180 degrees so the bar empties from the opposite end as progress falls.
        recordProgressBar.setRotation(180);

        // Progress is a percentage, full at start and lowered by each tick.
        recordProgressBar.setMax(100);
        recordProgressBar.setProgress(100);

        TextView practiceQuestionView = findViewById(R.id.practiceQuestionBody);
        TextView questionView = findViewById(R.id.questionBody);
        String text = data.getString("body");

        if (text != null) {
            if (text.contains("")) {
                // The parsed HTML is wrapped in a Spannable before BaseUtils.replaceQuoteSpans,
                // and the same result feeds both question views.
                Spannable spannable = Spannable.Factory.getInstance()
                        .newSpannable(Html.fromHtml(text, null, new MyTagHandler()));
                practiceQuestionView.setText(BaseUtils.replaceQuoteSpans(spannable));
                questionView.setText(BaseUtils.replaceQuoteSpans(spannable));
            } else {
                practiceQuestionView.setText(Html.fromHtml(text, null, new MyTagHandler()));
                questionView.setText(Html.fromHtml(text, null, new MyTagHandler()));
            }

            // Each question view scrolls on its own and starts at the top.
            practiceQuestionView.setMovementMethod(new ScrollingMovementMethod());
            practiceQuestionView.scrollTo(0, 0);
            questionView.setMovementMethod(new ScrollingMovementMethod());
            questionView.scrollTo(0, 0);
        }
        showQuestionButton = findViewById(R.id.showQuestionButton);
        continueButton = findViewById(R.id.continueButton);
        prepText = findViewById(R.id.prepText);
        timeText = findViewById(R.id.timeText);
        final TextView practiceCounter = findViewById(R.id.practiceCounter);
        // Matches the value onTextChanged shows for empty text.
        practiceCounter.setText(getResources().getString(R.string.characters_left) + ": 1000");

        practiceInput = findViewById(R.id.practiceInput);
        // Returning false from onCreateActionMode stops the selection menu from opening, so
        // together with the two calls below the input offers no copy, cut or paste menu.
        practiceInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                                                               @Override
                                                               public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                                                   return false;
                                                               }
                                                               @Override
                                                               public void onDestroyActionMode(ActionMode mode) {
                                                               }

                                                               @Override
                                                               public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                                                   return false;
                                                               }

                                                               @Override
                                                               public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                                                   return false;
                                                               }
                                                           }

        );

        doneButton = findViewById(R.id.done_button);

        practiceInput.setLongClickable(false);
        practiceInput.setTextIsSelectable(false);
        practiceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Counts down from 1000 by total length, spaces included; e.g. 960 characters
                // leave 40, which turns the counter red because it is under 51.
                int remaining = 1000;
                if (charSequence.length() > 0) {
                    remaining = 1000 - charSequence.length();

                    // Done is enabled only when some non-whitespace text exists, so a field of
                    // only spaces keeps it disabled.
                    if (charSequence.toString().trim().length() > 0)
                        doneButton.setEnabled(true);
                    else
                        doneButton.setEnabled(false);
                } else
                    doneButton.setEnabled(false);

                String text = getResources().getString(R.string.characters_left) + ": " + remaining;
                practiceCounter.setText(text);
                if (remaining < 51)
                    practiceCounter.setTextColor(Color.RED);
                else
                    practiceCounter.setTextColor(Color.DKGRAY);
            }

            @Override
            public void afterTextChanged(Editable editable) { }

        });

        // On recreation time holds the remaining seconds written by onSaveInstanceState, not the
        // full stage length.
        if (savedInstanceState != null) {
            time = savedInstanceState.getInt("time", 0);
            int position = savedInstanceState.getInt("position", 0);
            // The info child means the question was open, so the flag is set for response() to
            // reopen it.
            if (position == POSITION_INFO) {
                questionIsDisplayed = true;
                showQuestionButton.setVisibility(View.GONE);
            }
            viewAnimator.setDisplayedChild(position);
            String response = savedInstanceState.getString("response");
            // setText fires the watcher above, which refreshes the counter and the done button.
            if (response != null && response.length() > 0)
                practiceInput.setText(response);
        }
        else
            time = data.getInt("prep_time", 30);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both the typing and info children go through response(), which chooses between them by
        // questionIsDisplayed.
        if (viewAnimator.getDisplayedChild() == POSITION_PREPARING)
            prepare();
        else
            response();
    }

    @Override
    protected void onStop() {
        // Stopping ends the countdown so onFinish cannot advance or submit while stopped; onStart
        // builds a new timer from time.
        if (mTimer != null)
            mTimer.cancel();
        if (submitDialog != null)
            submitDialog.cancel();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the last tick's remaining seconds into time so the restored screen resumes the
        // countdown there; for untimed questions seconds stays zero or the duration set by
        // startTyping.
        time = seconds;
        outState.putInt("time", time);
        outState.putInt("position", viewAnimator.getDisplayedChild());
        Editable responseEditable = practiceInput.getText();
        if (responseEditable != null && responseEditable.length() > 0)
            outState.putString("response", responseEditable.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // No backing out
    }

    /**
     * Ends the reading stage: the prep timer is cancelled, time and seconds are set to duration
     * (default 30) so a save before the first tick keeps the full length, and response() switches
     * the screen.
     */
    @SuppressWarnings("unused")
    public void startTyping(View view) {
        if (mTimer != null)
            mTimer.cancel();
        time = data.getInt("duration", 30);
        seconds = time;
        response();
    }

    /**
     * Starts the reading countdown from time when the extras flag the question as timed; otherwise
     * hides the bar and time labels and no countdown runs.
     */
    private void prepare() {
        if (data.getBoolean("timed")) {
            // One extra second offsets the minus one in onTick. With time 30 the timer runs 31000
            // ms; a tick at 30500 ms shows 29 and one at 1500 ms shows 0, as does a last tick
            // under 1000 ms.
            mTimer = new CountDownTimer((time + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    seconds = Math.max(0, (int) (millisUntilFinished / 1000) - 1);
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                            seconds / 60,
                            seconds % 60));
                    // Progress is a share of the full prep_time, not of time, so a restored
                    // countdown resumes partway; e.g. 15 of 30 seconds gives 50.
                    recordProgressBar.setProgress(seconds * 100 / data.getInt("prep_time", 30));
                    if (seconds <= 10)
                        timeText.setTextColor(Color.RED);
                }

                @Override
                public void onFinish() {
                    // When reading time runs out the continue button is clicked in code, moving on
                    // to typing.
                    continueButton.performClick();
                }
            }.start();
        } else {
            recordProgressBar.setVisibility(View.GONE);
            prepText.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the typing stage, or the question view if it was open, and starts the typing countdown
     * from time when the question is timed.
     */
    private void response() {
        falseToolbarText.setText(getResources().getString(R.string.enter_response));

        showQuestionButton.setVisibility(View.VISIBLE);
        prepText.setVisibility(View.GONE);

        if (data.getBoolean("timed")) {
            // Switches to another progress drawable, refills the bar and resets the time color,
            // since the reading stage may have turned it red.
            recordProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.prepare_recording_progress_bar));
            recordProgressBar.setProgress(100);
            timeText.setTextColor(getResources().getColor(R.color.gray_800));

            // Uses the same extra-second offset as the reading timer; progress here is a share of
            // duration, e.g. 60 seconds left of 120 gives 50.
            mTimer = new CountDownTimer((time + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    seconds = Math.max(0, (int) (millisUntilFinished / 1000) - 1);
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                                seconds / 60,
                                seconds % 60));
                    recordProgressBar.setProgress(seconds * 100 / data.getInt("duration", 120));
                    if (seconds <= 10)
                        timeText.setTextColor(Color.RED);
                }

                @Override
                public void onFinish() {
                    // Running out of typing time submits whatever has been typed, without the
                    // confirm dialog.
                    submitResponse();
                }
            }.start();
        } else {
            recordProgressBar.setVisibility(View.GONE);
            falseToolbarText.setText(getResources().getString(R.string.enter_response));
            timeText.setVisibility(View.INVISIBLE);
        }

        // Keep showing the question if it was open when the screen was recreated or restarted.
        // Input stays disabled until toggled back.
        if (this.questionIsDisplayed) {
            practiceInput.setEnabled(false);
            viewAnimator.setInAnimation(this, R.anim.slide_up);
            viewAnimator.setOutAnimation(this, android.R.anim.fade_out);
            viewAnimator.setDisplayedChild(POSITION_INFO);
            showQuestionButton.setVisibility(View.GONE);
        }
        else {
            viewAnimator.setInAnimation(this, android.R.anim.fade_in);
            viewAnimator.setOutAnimation(this, R.anim.slide_down);
            viewAnimator.setDisplayedChild(POSITION_TYPING);
            showQuestionButton.setVisibility(View.VISIBLE);
            BaseUtils.showKeyboard(this, practiceInput);
        }
    }

    /**
     * Flips between typing and the question: showing it disables the input and hides the button,
     * returning re-enables the input and raises the keyboard; the flag lets response() restore the
     * same view after recreation or restart.
     */
    public void toggleQuestion(@SuppressWarnings("UnusedParameters") View v) {
        if (viewAnimator.getDisplayedChild() == POSITION_TYPING) {
            questionIsDisplayed = true;
            practiceInput.setEnabled(false);
            viewAnimator.setInAnimation(this, R.anim.slide_up);
            viewAnimator.setOutAnimation(this, android.R.anim.fade_out);
            viewAnimator.setDisplayedChild(POSITION_INFO);
            showQuestionButton.setVisibility(View.GONE);
        } else {
            questionIsDisplayed = false;
            practiceInput.setEnabled(true);
            viewAnimator.setInAnimation(this, android.R.anim.fade_in);
            viewAnimator.setOutAnimation(this, R.anim.slide_down);
            viewAnimator.setDisplayedChild(POSITION_TYPING);
            showQuestionButton.setVisibility(View.VISIBLE);
            BaseUtils.showKeyboard(this, practiceInput);
        }
    }

    /**
     * Asks for confirmation only when BaseUtils.isValid accepts the text; otherwise the tap does
     * nothing.
     */
    public void doneInput(View view) {
        if (practiceInput != null && practiceInput.getText() != null && BaseUtils.isValid(practiceInput.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.save_dialog);
            builder.setPositiveButton(R.string.yes_cap, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    submitResponse();
                }
            });
            // Cancel only closes the dialog, leaving the timer and text as they are.
            builder.setNegativeButton(R.string.cancel_cap, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
            submitDialog = builder.create();
            submitDialog.show();
        }
    }

    /**
     * Saves the answer and the remaining seconds to the cmPrefsFile preferences, then finishes
     * with result code 6 and the question id from the launch extras (default 0).
     */
    private void submitResponse() {
        Intent data = new Intent();
        SharedPreferences sharedPref = this.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Editable responseEditable = practiceInput.getText();
        // An empty answer writes no TIMED_TEXT_BODY, so any value stored earlier stays.
        if (responseEditable != null && responseEditable.length() > 0)
            editor.putString("TIMED_TEXT_BODY", responseEditable.toString());
        // TIMED_TIME_USED receives seconds, the remaining count from the last tick.
        editor.putInt("TIMED_TIME_USED", seconds);
        // apply() writes the edits asynchronously, so finish() below does not wait on storage.
        editor.apply();

        // this.data is the launch extras field; the local data here is the result intent.
        data.putExtra("id", this.data.getInt("id", 0));
        setResult(6, data); // Response
        finish();
    }
}
