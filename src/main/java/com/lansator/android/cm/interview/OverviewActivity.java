/*
 * Runs the questionnaire overview screen as the passive view of an OverviewPresenter, which
 * survives recreation through PresenterManager and is bound only between onResume and onPause. The
 * presenter calls back through OverviewView to fill text and images, switch ViewAnimator pages and
 * hand over the next question. Each launched screen reports back by result code, and
 * onActivityResult turns that code into the next step: response screen, answer submission, tech
 * check completion, the following question, or a reload. Upload progress arrives as EventBus
 * ProgressEvents that drive the spinner, the percentage and the success tick animation.
 */
package com.lansator.android.cm.interview;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.OptAnimationLoader;
import cn.pedant.SweetAlert.SuccessTickView;

import com.google.android.material.snackbar.Snackbar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.PresenterManager;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.DefaultPlayerActivity;
import com.lansator.android.cm.activity.OutroActivity;
import com.lansator.android.cm.activity.TechCheckActivity;
import com.lansator.android.cm.activity.TextReviewActivity;
import com.lansator.android.cm.beans.NextAnswer;
import com.lansator.android.cm.interview.text.TextResponseActivity;
import com.lansator.android.cm.interview.text.TextResponseIntroActivity;
import com.lansator.android.cm.interview.text.TimedResponseIntroActivity;
import com.lansator.android.cm.interview.video.VideoResponseActivity;
import com.lansator.android.cm.interview.video.VideoResponseIntroActivity;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

import de.greenrobot.event.EventBus;

import java.io.File;

public class OverviewActivity extends AppCompatActivity implements
    OverviewView {


  private ViewAnimator overviewAnimator;
  private ProgressWheel savingProgress;
  private TextView savingText;
  private TextView percentageView;
  private OverviewPresenter presenter;
  private Button practiceButton;
  private TextView toolbarTitle;
  private ImageButton toolbarButton;
  /**
   * Private "cmPrefsFile" store; holds the uploading question id from a recorded answer until the
   * review dialog, and is read for the timed text review data.
   */
  private SharedPreferences prefs;
  /**
   * Success tick pieces, found and loaded once in onCreate and played by onEvent when progress
   * reaches 100.
   */
  private SuccessTickView mSuccessTick;
  private FrameLayout mSuccessFrame;
  private Animation mSuccessBowAnim;
  private View mSuccessLeftMask;
  private View mSuccessRightMask;
  private AnimationSet mSuccessLayoutAnimSet;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fresh start gets a new presenter; after recreation the saved one is restored, with a new
    // one as fallback if the manager no longer has it, so presenter is never null past this block.
    if (savedInstanceState == null) {
      this.presenter = new OverviewPresenter();
    } else {
      this.presenter = (OverviewPresenter) PresenterManager.getInstance()
          .restorePresenter(savedInstanceState);
      if (this.presenter == null) {
        this.presenter = new OverviewPresenter();
      }
    }
    // Must come before every findViewById below, which would otherwise return null.
    setContentView(R.layout.activity_overview);

    prefs = getSharedPreferences("cmPrefsFile",
        Context.MODE_PRIVATE);
    practiceButton = (Button) findViewById(R.id.practiceButton);
    // Initial label only; the presenter may replace it through setButtonText.
    String buttonText = getResources().getString(R.string.start_interview);
    practiceButton.setText(buttonText);
    toolbarButton = (ImageButton) findViewById(R.id.toolbar_button);
    toolbarButton.setVisibility(View.VISIBLE);
    toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
    String title = getResources().getString(R.string.questionnaire_overview);
    toolbarTitle.setText(title);
    overviewAnimator = (ViewAnimator) findViewById(R.id.overviewAnimator);
    savingProgress = (ProgressWheel) findViewById(R.id.savingProgress);
    savingProgress.setBarColor(getResources().getColor(R.color.blue_dark_tti));
    savingText = (TextView) findViewById(R.id.savingText);
    percentageView = (TextView) findViewById(R.id.percentage_view);
    mSuccessFrame = (FrameLayout) findViewById(R.id.success_frame);
    mSuccessTick = (SuccessTickView) mSuccessFrame.findViewById(R.id.success_tick);
    mSuccessLeftMask = mSuccessFrame.findViewById(R.id.mask_left);
    mSuccessRightMask = mSuccessFrame.findViewById(R.id.mask_right);
    mSuccessBowAnim = OptAnimationLoader.loadAnimation(this, R.anim.success_bow_roate);
    // The cast needs the resource's root to be a set; onEvent plays its first two child animations
    // on the left and right masks.
    mSuccessLayoutAnimSet = (AnimationSet) OptAnimationLoader.loadAnimation(this, R.anim.success_mask_layout);
    // Registers this activity so saving progress reaches onEvent(ProgressEvent); onDestroy
    // unregisters it.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Binding here and unbinding in onPause keeps presenter callbacks from reaching an activity
    // that is not in the foreground.
    presenter.bindView(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    presenter.unbindView();
    // Close only when leaving for good; on a configuration change the presenter must stay open so
    // onCreate can restore it.
    if (isFinishing()) {
      presenter.close();
    }
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the presenter so the restore branch in onCreate can find it again.
    PresenterManager.getInstance().savePresenter(presenter, outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Branches on the result code, not the request code. Result 5 comes from a question intro: a
    // "video" type opens the video response screen, anything else the text one, and the intro's
    // result extras are copied over whole.
    if (resultCode == 5) {
      String type = data.getExtras().getString("type");
      if (type != null) {
        Intent nextIntent;
        if (type.equals("video")) {
          //forward to video response
          nextIntent = new Intent(OverviewActivity.this, VideoResponseActivity.class);
        } else {
          //forward to text response
          nextIntent = new Intent(OverviewActivity.this, TextResponseActivity.class);
        }
        nextIntent.putExtras(data);
        // Request 6 marks the response screen; its result 6 leads to submission below.
        int requestID = 6;
        startActivityForResult(nextIntent, requestID);
      }
    } else if (resultCode == 6) {
      // Result 6 means an answer was recorded: its question id is saved before submitAnswer so it
      // outlives the upload, and the review case of setLoading removes it.
      prefs.edit().putInt(CandidateMobile.UPLOADING_QUESTION, data.getExtras().getInt("id")).apply();
      presenter.submitAnswer();
    } else if (resultCode == 7) {
      // Result 7 comes from the tech check: mark it done, schedule a reminder, then go straight to
      // the question the presenter holds.
      presenter.setTechAsCompleted();
      setAlarmReminder();
      forward(presenter.getValues());
    } else if (resultCode == 9) {
      // Result 9 comes back from reviewing a response; move on to the presenter's current
      // question.
      forward(presenter.getValues());
    } else {
      // Any other result, including a cancelled screen, reloads the overview from the presenter.
      presenter.load();
    }
  }

  /**
   * Signature fits an android:onClick handler; passes the tapped view to the contact listener as a
   * click.
   */
  public void showSupport(View view) {
    OnContactUsSelectedListener listener = new OnContactUsSelectedListener(this);
    listener.onClick(view);
  }

  public void startPractice(View view) {
    presenter.startPractice();
  }

  public void backToOverview(View view) {
    finish();
  }

  @Override
  public void showOutro() {
    // JobScheduler needs API 21; cancelAll drops every job this app has scheduled. The
    // company_name and expiration removal sits inside the same check.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
      jobScheduler.cancelAll();
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("company_name");
      editor.remove("expiration");
      editor.apply();
    }
    Intent outro = new Intent(this, OutroActivity.class);
    startActivity(outro);
    // Finishing keeps Back from returning to the overview after the outro.
    finish();
  }

  @Override
  public void interviewIsAlreadyCopleted() {
    // Disables every start control before the dialog so nothing can be launched; OK closes the
    // screen.
    practiceButton.setEnabled(false);
    this.findViewById(R.id.retryButton).setEnabled(false);
    this.findViewById(R.id.submitInterviewButton).setEnabled(false);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.completed_questionnaire);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        finish();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public void setImage(int field, int image) {
    // field is a view id and image a drawable resource id.
    ImageView imageView = (ImageView) findViewById(field);
    imageView.setImageResource(image);
  }

  @Override
  public void retryButtonVisibility(Boolean isVisible){
    if(isVisible)
      this.findViewById(R.id.retryButton).setVisibility(View.VISIBLE);
    else
      this.findViewById(R.id.retryButton).setVisibility(View.GONE);
  }

  @Override
  public void techCheck() {
    Intent techCheck = new Intent(OverviewActivity.this, TechCheckActivity.class);
    // Request 7; the tech check's result 7 is handled in onActivityResult.
    startActivityForResult(techCheck, 7);
  }

  @Override
  public void setButtonText(String text) {
    practiceButton.setText(text);
  }

  @Override
  public void setTextView(int field, String value) {
    // A null value hides the view instead. The toolbar title also becomes the activity title, and
    // hiding overview_q_line22 also makes videos_layout unfocusable.
    TextView text = (TextView) findViewById(field);
    if (value != null) {
      text.setText(value);
      text.setVisibility(View.VISIBLE);
      if (field == R.id.toolbar_title) {
        setTitle(value);
      }
    } else {
      text.setVisibility(View.GONE);
      if (field == R.id.overview_q_line22) {
        View videoLayout = findViewById(R.id.videos_layout);
        videoLayout.setFocusable(false);
      }
    }
  }

  @Override
  public void showError(String message) {
    Snackbar snackbar = Snackbar.make(practiceButton, message, Snackbar.LENGTH_LONG);
    snackbar.show();
  }

  @Override
  public void setLoading() {
    // The position is both the ViewAnimator child index and the switch key, so the presenter's
    // POSITION_ constants must follow the layout's child order.
    int position = presenter.getPosition();
    overviewAnimator.setDisplayedChild(position);
    switch (position) {
      case OverviewPresenter.POSITION_OVERVIEW:
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarButton.setVisibility(View.VISIBLE);
        break;
      case OverviewPresenter.POSITION_SAVING:
        // Fades are set only here but stay on the animator for later page changes. The spinner,
        // percentage and hidden success frame reset any earlier finished upload.
        overviewAnimator.setInAnimation(this, android.R.anim.fade_in);
        overviewAnimator.setOutAnimation(this, android.R.anim.fade_out);
        overviewAnimator.setDisplayedChild(presenter.getPosition());
        savingProgress.setVisibility(View.VISIBLE);
        savingProgress.spin();
        toolbarTitle.setVisibility(View.INVISIBLE);
        toolbarButton.setVisibility(View.INVISIBLE);
        String saving = getResources().getString(R.string.saving);
        savingText.setText(saving);
        percentageView.setText("");
        mSuccessFrame.setVisibility(View.GONE);
        break;
      case OverviewPresenter.POSITION_FAILURE:
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarButton.setVisibility(View.VISIBLE);
        break;
      case OverviewPresenter.POSITION_SUBMIT:
        toolbarTitle.setVisibility(View.VISIBLE);
        // On the submit page the toolbar keeps its title but hides its button.
        toolbarButton.setVisibility(View.INVISIBLE);
        String msg = getResources().getString(R.string.congratulations);
        toolbarTitle.setText(msg);
        break;
      case OverviewPresenter.POSITION_REVIEW:
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarButton.setVisibility(View.VISIBLE);

        // Not cancelable, so the user must choose continue, review or leave; the message depends
        // on whether the answer was video or text.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        if (presenter != null && presenter.getValues() != null) {
          if (presenter.getValues().getType().equals("video")) {
            builder.setMessage(CandidateMobile.getContext().getResources()
                .getString(R.string.review_message));
          } else {
            builder.setMessage(CandidateMobile.getContext().getResources()
                .getString(R.string.review_text_message));
          }
        } else {
          finish();
        }

        // Continue advances the presenter first, then forwards whatever getValues returns after
        // that.
        builder.setNegativeButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (presenter != null && presenter.getValues() != null) {
              presenter.showNextPracticeQuestion();

              forward(presenter.getValues());
            } else {
              finish();
            }

          }
        });
        // Review opens the video at filesDir/<questionId>.mp4 (question 12 gives files/12.mp4), or
        // the stored timed text with a fixed 60 limit and the stored time used. Request 9 returns
        // result 9, which forwards the presenter's question, so the presenter is advanced right
        // after launching.
        builder.setPositiveButton(R.string.review_response, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (presenter != null && presenter.getValues() != null) {
              if (presenter.getValues().getType().equals("video")) {
                Intent intent = new Intent(OverviewActivity.this, DefaultPlayerActivity.class);
                File path = OverviewActivity.this.getFilesDir();
                File vFile = new File(path.getAbsolutePath(), String.valueOf(presenter.getValues()
                    .getQuestionId()) + ".mp4");
                intent.putExtra("url", vFile.getAbsolutePath());
                intent.putExtra("review", true);
                startActivityForResult(intent, 9);
                presenter.showNextPracticeQuestion();
              } else {
                Intent intent = new Intent(OverviewActivity.this, TextReviewActivity.class);
                intent.putExtra("body", prefs.getString("TIMED_TEXT_BODY", null));
                intent.putExtra("time", 60);
                intent.putExtra("time_used", prefs.getInt("TIMED_TIME_USED", 0));
                startActivityForResult(intent, 9);
                presenter.showNextPracticeQuestion();
              }
            } else {
              finish();
            }

          }
        });
        builder.setNeutralButton(R.string.leave_practice, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show() has built the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources()
            .getColor(R.color.red_tti));
        // The review page is reached only after upload, so the saved uploading question id is no
        // longer needed.
        prefs.edit().remove(CandidateMobile.UPLOADING_QUESTION).apply();
        break;
      default:
        // Any unknown position hides both toolbar controls.
        toolbarTitle.setVisibility(View.INVISIBLE);
        toolbarButton.setVisibility(View.INVISIBLE);
        break;
    }
  }

  @Override
  public void forward(NextAnswer nextAnswer) {
    Intent questionIntent;
    int requestID = 5;
    // Untimed text keeps the default 30 second prep time and sends no duration; timed text and
    // video take both from nextAnswer.
    int prepTime = 30;
    if (nextAnswer != null) {
      // Only "text" takes this branch; any other type opens the video intro. A null nextAnswer
      // launches nothing.
      if(nextAnswer.getType().equals("text")){
        if(nextAnswer.getTimed()){
          questionIntent = new Intent(OverviewActivity.this, TimedResponseIntroActivity.class);
          prepTime = nextAnswer.getPrepTime();
          questionIntent.putExtra("duration", nextAnswer.getDuration());
        }else{
          questionIntent = new Intent(OverviewActivity.this, TextResponseIntroActivity.class);
        }
        questionIntent.putExtra("type", nextAnswer.getType());
        questionIntent.putExtra("prep_time", prepTime);
        questionIntent.putExtra("timed", nextAnswer.getTimed());
        questionIntent.putExtra("current", nextAnswer.getCurrentQuestion());
        questionIntent.putExtra("total", nextAnswer.getNumberOfQuestions());
        questionIntent.putExtra("body", nextAnswer.getBody());
        questionIntent.putExtra("id", nextAnswer.getQuestionId());
        // Text intros use request 5; video intros below use 6.
        startActivityForResult(questionIntent, requestID);
      } else {
        questionIntent = new Intent(OverviewActivity.this, VideoResponseIntroActivity.class);
        prepTime = nextAnswer.getPrepTime();
        questionIntent.putExtra("duration", nextAnswer.getDuration());
        questionIntent.putExtra("type", nextAnswer.getType());
        questionIntent.putExtra("prep_time", prepTime);
        questionIntent.putExtra("timed", nextAnswer.getTimed());
        questionIntent.putExtra("current", nextAnswer.getCurrentQuestion());
        questionIntent.putExtra("total", nextAnswer.getNumberOfQuestions());
        questionIntent.putExtra("body", nextAnswer.getBody());
        questionIntent.putExtra("id", nextAnswer.getQuestionId());
        startActivityForResult(questionIntent, 6);
      }

    }
  }

  /**
   * Called by EventBus for each posted ProgressEvent. Values of 0 or less are ignored, 1 to 99 are
   * shown as a number, and 100 stops the spinner and plays the success tick.
   */
  public void onEvent(ProgressEvent progressEvent) {
    int progress = progressEvent.getProgress();
    if (progress > 0) {
      percentageView.setText(String.valueOf(progress));
      if (progress == 100) {
        savingProgress.stopSpinning();
        savingProgress.setVisibility(View.INVISIBLE);
        percentageView.setText("");
        String saved = getResources().getString(R.string.success);
        savingText.setText(saved);
        mSuccessFrame.setVisibility(View.VISIBLE);
        mSuccessLeftMask.startAnimation(mSuccessLayoutAnimSet.getAnimations().get(0));
        mSuccessRightMask.startAnimation(mSuccessLayoutAnimSet.getAnimations().get(1));
        mSuccessTick.startTickAnim();
        mSuccessRightMask.startAnimation(mSuccessBowAnim);

      }
    }

  }

  public void retryInterview(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.retry_dialog_title);
    builder.setMessage(R.string.retry_dialog_message);
    // Only the retry button acts; cancel simply lets the dialog dismiss.
    builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
          presenter.retry();
      }
    });
    builder.setNegativeButton(R.string.cancel_cap, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {

      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void submitInterview(View view) {
    presenter.submitInterview();
  }

  public void reload(View view) {
    presenter.load();
  }

  private void setAlarmReminder() {
    // Reminders need a stored positive user_interview_id; a missing key reads as 0 and schedules
    // nothing. Notification data is set before the job is scheduled.
    if (prefs.getInt("user_interview_id", 0) > 0) {
      presenter.setNotificationData();
      BaseUtils.scheduleJob(this);
    }
  }

}
