/*
 * Runs the interview overview screen as a small state machine. The position field picks the
 * screen, and updateView fills it from the model's question counts, retries and expiration. On
 * construction, load creates or fetches the user interview, stores the current question in values,
 * and then resumes a submission that was cut off. submitAnswer sends the current question in one
 * of two ways: text goes straight to the API; video goes through a status check, an optional
 * hello, a file split, chunked uploads and a final submit. Each async step runs on a new thread,
 * reports back on the main thread, sets position and calls refreshView. A negative
 * user_interview_id in the shared preferences marks a practice interview, where timers and fake
 * 100% progress events replace the network calls.
 */
package com.lansator.android.cm.interview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.lansator.android.cm.BasePresenter;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.ImpalaHello;
import com.lansator.android.cm.beans.ImpalaStatus;
import com.lansator.android.cm.beans.NextAnswer;
import com.lansator.android.cm.beans.TextAnswer;
import com.lansator.android.cm.logger.Logger;
import com.lansator.android.cm.utils.BaseUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Presenter for the interview overview.
 */
class OverviewPresenter extends BasePresenter<OverviewModel, OverviewView> {
    /**
     * Log tag passed to Logger when a text submission, a retry or an interview submission fails.
     */
    private static final String TAG = "OverviewPresenter";

    // 0 load
    // 1 overview
    // 2 submit
    // 3 fail
    // 4 submit view
    // 5 review dialog
    static final int POSITION_LOADING = 0;
    /**
     * These values index the screens the view can show. updateView fills content only for
     * POSITION_OVERVIEW and POSITION_SUBMIT; for the other positions it only calls setLoading.
     */
    static final int POSITION_OVERVIEW = 1;
    static final int POSITION_SAVING = 2;
    static final int POSITION_FAILURE = 3;
    static final int POSITION_SUBMIT = 4;
    static final int POSITION_REVIEW = 5;

    /**
     * Starts at overview, but the constructor's load replaces it at once: loading when the network
     * check passes, failure when it does not.
     */
    private int position = POSITION_OVERVIEW;
    /**
     * While true, startPractice sends the user to the tech check instead of the next question. It
     * is cleared by setTechAsCompleted, or by updateView when no video questions remain in the
     * text-and-video layout.
     */
    private boolean techCheck = true;
    /**
     * A single progress event that is mutated and reposted through EventBus. startUpload calls
     * setProgress on it without a null check, so it relies on submitAnswer creating it before
     * sendVideo runs.
     */
    private ProgressEvent pe;
    /**
     * App-private preferences shared with other screens. Keys read here include user_interview_id
     * (0 means none yet, negative means practice), access_token, the timed text body and time,
     * UPLOAD_FAILED and the uploading-question marker.
     */
    private SharedPreferences prefs;

    // The current question.
    private NextAnswer values;

    /**
     * If any step throws, the screen is finished only when a view is already bound; otherwise the
     * exception is dropped silently.
     */
    OverviewPresenter() {
        try
        {
            // The model must exist before load runs, because load asks it to create or fetch the
            // user interview.
            setModel(new OverviewModel());
            // load() starts here, before any view is bound; refreshView skips drawing until one
            // is.
            prefs = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
            load();
        }
        catch (Exception e)
        {
            if (view() != null)
                view().finish();
        }
    }

    @Override
    public void bindView(OverviewView view) {
        // Binding while loading resets pe from the model's current percentage. Otherwise pe is
        // created in submitAnswer for videos, or on demand in the practice timers.
        if (this.position == POSITION_LOADING)
            pe = new ProgressEvent(model.getCurrentPercentage());
        super.bindView(view);
    }

    /**
     * Redraws the bound view for the current position. It may change position itself and recurse
     * through refreshView when nothing is left to answer.
     */
    @Override
    protected void updateView() {
        // Called for every position before any content, so loading, saving, failure and review
        // screens get nothing else from this method.
        view().setLoading();

        if (position == POSITION_OVERVIEW) {
            Context context = CandidateMobile.getContext();

            // Any answered question, text or video, switches to resume wording. Only this branch
            // sets the line0 remaining text.
            if (model.getVideoQuestionsAnswered() > 0 || model.getTextQuestionsAnswered() > 0)
            {
                view().setTextView(R.id.toolbar_title, context.getResources().getString(R.string.welcome_back));
                view().setTextView(R.id.line0, context.getResources().getString(R.string.interview_remaining));
                view().setButtonText(context.getResources().getString(R.string.continue_txt));
            }
            else {
                view().setTextView(R.id.toolbar_title, context.getResources().getString(R.string.questionnaire_overview));
                view().setButtonText(context.getResources().getString(R.string.start_interview));
            }

            // The number of video questions remaining.
            int videoQuestionsRemaining;

            // The number of text questions remaining.
            int textQuestionsRemaining;

            if(model.getNumberOfTextQuestions()>0)	{

                view().setImage(R.id.overview_icon_1, R.mipmap.icon_written_large);
                view().setImage(R.id.overview_icon_2, R.mipmap.icon_camera_large);

                // This is the Text question line.
                textQuestionsRemaining = model.getNumberOfTextQuestions() - model.getTextQuestionsAnswered();    // Number of text questions left to be answered.

                view().setTextView(R.id.overview_q_line11, String.valueOf(textQuestionsRemaining));

                // Singular or plural label by exact count: 5 text questions with 4 answered leaves
                // 1 and picks text_question; 0 or 2 and more pick text_questions.
                if (textQuestionsRemaining == 1) {
                    view().setTextView(R.id.overview_q_line1, context.getResources().getString(R.string.text_question).toLowerCase());
                } else {
                    view().setTextView(R.id.overview_q_line1, context.getResources().getString(R.string.text_questions).toLowerCase());
                }

                // This is the Video question line.
                videoQuestionsRemaining = model.getNumberOfVideoQuestions() - model.getVideoQuestionsAnswered();    // Number of video questions left to be answered.
                view().setTextView(R.id.overview_q_line22, String.valueOf(videoQuestionsRemaining));

                if (videoQuestionsRemaining == 1) {
                    view().setTextView(R.id.overview_q_line2, context.getResources().getString(R.string.video_question).toLowerCase());
                } else {
                    view().setTextView(R.id.overview_q_line2, context.getResources().getString(R.string.video_questions).toLowerCase());
                }

                // With no video left the tech check is skipped. With no text left either, position
                // becomes submit and refreshView runs updateView again for the submit screen.
                // Control then returns here, and the rest of this overview branch still writes the
                // retry and deadline lines.
                if (videoQuestionsRemaining == 0) {
                    techCheck = false;
                    if (textQuestionsRemaining == 0) {
                        position = POSITION_SUBMIT;
                        refreshView();
                    }
                }
            }
            else {
                // Passing 0 and null here clears the second icon and both second-line views left
                // over from a previous layout.
                view().setImage(R.id.overview_icon_1, R.mipmap.icon_camera_large);
                view().setImage(R.id.overview_icon_2, 0);
                view().setTextView(R.id.overview_q_line22, null);
                view().setTextView(R.id.overview_q_line2, null);

                videoQuestionsRemaining = model.getNumberOfVideoQuestions() - model.getVideoQuestionsAnswered();    // Number of video questions left to be answered.

                view().setTextView(R.id.overview_q_line11, String.valueOf(videoQuestionsRemaining));

                if (videoQuestionsRemaining == 1) {
                    view().setTextView(R.id.overview_q_line1, context.getResources().getString(R.string.video_question).toLowerCase());
                } else {
                    view().setTextView(R.id.overview_q_line1, context.getResources().getString(R.string.video_questions).toLowerCase());
                }

                // In the video-only layout, zero remaining goes straight to submit. techCheck is
                // not changed in this branch.
                if (videoQuestionsRemaining == 0) {
                    position = POSITION_SUBMIT;
                    refreshView();
                }
            }

            // Builds the retry line. With canRetry and 1 retry it gives retry_1 + " 1 " + retry_3;
            // with 3 it gives retry_1 + " 3 " + retry_2. Zero retries or retries disabled show
            // no_more_retry.
            if (model.getCanRetry()) {
                if (model.getNumberOfRetries() > 0) {
                    String line1;
                    if (model.getNumberOfRetries() == 1) {
                        line1 = context.getResources().getString(R.string.retry_1) + " " + model.getNumberOfRetries() + " " + context.getResources().getString(R.string.retry_3);
                    } else {
                        line1 = context.getResources().getString(R.string.retry_1) + " " + model.getNumberOfRetries() + " " + context.getResources().getString(R.string.retry_2);
                    }
                    view().setTextView(R.id.line1, line1);
                } else {
                    view().setTextView(R.id.line1, context.getResources().getString(R.string.no_more_retry));
                }
            } else {
                view().setTextView(R.id.line1, context.getResources().getString(R.string.no_more_retry));
            }

            // Display the deadline date at the bottom of the screen.
            Integer timestamp = model.getExpiration();
            // The expiration is in seconds. It is cast to long before the multiply by 1000,
            // because an int product would overflow for any value above about 2.1 million. A null
            // or non-positive value clears line2.
            if (timestamp != null && timestamp > 0) {
                Date gmt = new Date( (long) timestamp * 1000);
                Date date = new Date();
                // A deadline already past opens a dialog whose OK finishes the screen, and line2
                // is left unchanged.
                if (gmt.before(date)) {
                    // interview has expired; the dialog needs the screen (an activity), not the app context
                    AlertDialog.Builder builder = new AlertDialog.Builder((Context) view());
                    builder.setMessage(R.string.expired)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    view().finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    // Get active locale and check it.
                    Locale locale = Locale.getDefault();
                    // The match is exact: Locale.FRENCH has no country, so fr_FR does not match
                    // either constant and gets the month-first format. Month names and the zone
                    // name come from the default locale and time zone.
                    if (locale.equals(Locale.CANADA_FRENCH) || locale.equals(Locale.FRENCH))
                    {
                        // French date format: --> day month year
                        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy, HH:mm z", Locale.getDefault());
                        // complete_by text, a space, then the formatted deadline.
                        String line2 = context.getResources().getString(R.string.complete_by) + " " + format.format(gmt);
                        view().setTextView(R.id.line2, line2);
                    }
                    else
                    {
                        // English date format: --> month day year
                        SimpleDateFormat format = new SimpleDateFormat("MMMM dd yyyy, HH:mm z", Locale.getDefault());
                        String line2 = context.getResources().getString(R.string.complete_by) + " " + format.format(gmt);
                        view().setTextView(R.id.line2, line2);
                    }
                }
            } else {
                view().setTextView(R.id.line2, null);
            }
        } else if (position == POSITION_SUBMIT) {
            // The submit screen varies with the retries left. One retry shows single_retry_left
            // with the retry button. Three show submit_1 + " 3 " + submit_2, also with the button.
            // Zero, or retries disabled, hide the button and clear submitText2.
            Context context = CandidateMobile.getContext();
            if (model.getCanRetry()) {
                if (model.getNumberOfRetries() > 0) {
                    if (model.getNumberOfRetries() == 1) {
                        view().setTextView(R.id.submitText1, context.getResources().getString(R.string.single_retry_left));
                        view().retryButtonVisibility(true);
                    } else {
                        String string1 = context.getResources().getString(R.string.submit_1) + " " + model.getNumberOfRetries() + " " + context.getResources().getString(R.string.submit_2);
                        view().setTextView(R.id.submitText1, string1);
                        view().retryButtonVisibility(true);
                    }
                } else {
                    String string1 = context.getResources().getString(R.string.submit_responses);
                    view().setTextView(R.id.submitText1, string1);
                    view().setTextView(R.id.submitText2, "");
                    view().retryButtonVisibility(false);
                }
            } else {
                view().setTextView(R.id.submitText1, context.getResources().getString(R.string.submit_retry_disabled));
                view().setTextView(R.id.submitText2, "");
                view().retryButtonVisibility(false);
            }
        }
    }

    /**
     * Lets async callbacks and the constructor change position at any time. Drawing happens only
     * while a view is bound, and the position is kept for the next refresh.
     */
    private void refreshView() {
        if (view() != null) {
            updateView();
        }
    }

    /**
     * Submission for the individual questions.
     * <p/>
     * Video answers are handed to the video upload. Text answers are
     * uploaded to the server if there is an internet connection;
     * without one the failure position is shown. In a practice
     * interview the submission is only emulated.
     * <p/>
     * If no question is loaded yet while loading, the call is retried
     * shortly afterwards.
     */
    void submitAnswer() {
        // values is null until load's onNext has delivered a question.
        if (values != null) {
            // The saving screen is shown before branching, so every path below starts from
            // POSITION_SAVING.
            position = POSITION_SAVING;
            refreshView();
            // Only the exact type "video" takes the upload path. Any other type is submitted as
            // text.
            if (values.getType().equals("video")) {
                pe = new ProgressEvent(model.getCurrentPercentage());
                sendVideo();
            } else {
                if (BaseUtils.netCheck()) {
                    // A negative interview id means practice; 0 and positive ids go to the server.
                    if (prefs.getInt("user_interview_id", 0) < 0) {
                        submitTextPractice();
                    } else {
                        submitTextAnswer()
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<TextAnswer>() {
                                    @Override
                                    public void onCompleted() {
                                        // onNext has already stored the next question through
                                        // setValues. If one exists, startPractice routes to the
                                        // tech check, that question or finish without redrawing;
                                        // if values became null, the overview is redrawn.
                                        position = POSITION_OVERVIEW;
                                        if (values != null) {
                                            if (view() != null)
                                                startPractice();
                                        } else {
                                            refreshView();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Failure returns to the overview, shows the message while
                                        // a view is bound and logs it.
                                        position = POSITION_OVERVIEW;
                                        refreshView();
                                        if (view() != null)
                                            view().showError(e.getLocalizedMessage());
                                        Logger.log(TAG, e.getLocalizedMessage(), Logger.LogLevel.ERROR);
                                    }

                                    @Override
                                    public void onNext(TextAnswer answer) {
                                        String state = answer.getState();
                                        Integer id = answer.getQuestionId();
                                        // The answer is accepted only when the server echoes the
                                        // current question id with state "finished". Otherwise the
                                        // resume marker is removed, so load() will not resubmit
                                        // this question, and the failure thrown here goes through
                                        // onError, which ends the stream before onCompleted.
                                        if (id != null && id.equals(values.getQuestionId()) &&
                                                state != null && state.equals("finished")) {
                                            // saveTextAnswer gives back the next question, which
                                            // replaces values and also sets interview_submited.
                                            setValues(model.saveTextAnswer(answer));
                                        } else {
                                            prefs.edit().remove(CandidateMobile.UPLOADING_QUESTION).apply();
                                            throw new RuntimeException("Error submitting text answer!");
                                        }
                                    }
                                });
                    }
                } else {
                    // Without network nothing is sent and the failure screen is shown; values
                    // stays on the same question.
                    position = POSITION_FAILURE;
                    refreshView();
                }
            }
        } else if (view() != null && position == POSITION_LOADING) {
            // While loading with a view bound, the call repeats every 300 ms until a question
            // arrives or position leaves loading. The Handler uses the calling thread's looper.
            // When no view is bound or position is not loading, the call does nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitAnswer();
                }
            }, 300);
        }
    }

    /**
     * In a "practice" interview, we only emulate the progress indicator and
     * fake a successful submission.
     */
    private void submitTextPractice() {
        // The timer emits once after one second and then completes. onNext fills the progress bar
        // to 100, and onCompleted starts the 800 ms delay before the review screen.
        Observable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        showReviewDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Long x) {
                        // pe can be null here because the text path never creates it.
                        if (pe == null) {
                            pe = new ProgressEvent(100);
                        } else
                            pe.setProgress(100);
                        EventBus.getDefault().post(pe);
                    }
                });
    }

    /**
     * Submits the user's answer as text.<br/>
     * The {@link TextAnswer} returned by the server is emitted.
     *
     * @return The {@link TextAnswer} containing the question ID, state, and response, if successful.
     */
    private Observable<TextAnswer> submitTextAnswer() {
        // Builds {"answer": {question_id, user_interview_id, type "text", response_body, and
        // time_used for timed questions}}, wrapped in params as shown below.
        JsonObject answer = new JsonObject();
        answer.addProperty("question_id", values.getQuestionId());
        answer.addProperty("user_interview_id", prefs.getInt("user_interview_id", 0));
        answer.addProperty("type", "text");

        // The regex removes every run from '<' to the next '>': "<p>Hi</p>" becomes "Hi". A
        // missing body is sent as an empty string.
        String data = prefs.getString("TIMED_TEXT_BODY", null);
        if (data != null) {
            // Strip out HTML and other markup tags.
            answer.addProperty("response_body", data.replaceAll("<[^>]+>", ""));
        } else {
            answer.addProperty("response_body", "");
        }
        // time_used is added only for timed questions and defaults to 0 when nothing was stored.
        if (values.getTimed()) {
            answer.addProperty("time_used", prefs.getInt("TIMED_TIME_USED", 0));
        }
        JsonObject params = new JsonObject();
        params.add("answer", answer);

        // The stored access token is passed as is, so it is null if none was ever saved.
        return ApiUtils.textAnswerApi().submitTextAnswer(
                prefs.getString("access_token", null), params);
    }

    /**
     * Lets the view choose which screen to display.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Routing order: pending tech check first, then the current question, and finish when there is
     * no question left. Nothing happens without a bound view.
     */
    void startPractice() {
        if (view() != null) {
            if (techCheck) {
                view().techCheck();
            } else if (values != null) {
                view().forward(values);
            } else {
                view().finish();
            }
        }
    }

    /**
     * After 800 ms it switches to the review position, but only if a view is bound; otherwise
     * position stays at saving.
     */
    private void showReviewDialog() {
        Observable.timer(800, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Long>() {
                @Override
                public void onCompleted() {
                    if (view() != null) {
                        position = POSITION_REVIEW;
                        refreshView();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Long position) {

                }
            });
    }

    /**
     * Marks the current practice question finished locally, with no network call. values must be
     * non-null. Question id 2 is saved through saveTextAnswer and every other id through
     * saveAnswer; the result becomes the next question.
     */
    void showNextPracticeQuestion() {
        TextAnswer answer = new TextAnswer();
        answer.setId(values.getQuestionId());
        answer.setQuestionId(values.getQuestionId());
        answer.setState("finished");
        if (values.getQuestionId() == 2) {
            setValues(model.saveTextAnswer(answer));
        } else {
            setValues(model.saveAnswer(answer));
        }
        // Returns to the overview so the counts drawn by updateView reflect the saved answer.
        this.position = POSITION_OVERVIEW;
        refreshView();
    }

    /**
     * Video submission has three paths: a practice emulation, the server flow when the network
     * check passes, and the failure screen otherwise.
     */
    private void sendVideo() {
        if (prefs.getInt("user_interview_id", 0) < 0) {
            // Same one-second emulation as the practice text path, ending in the review screen.
            Observable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        showReviewDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Long x) {
                        if (pe == null) {
                            pe = new ProgressEvent(100);
                        } else
                            pe.setProgress(100);
                        EventBus.getDefault().post(pe);
                    }
                });
        } else if (BaseUtils.netCheck()) {
            // First asks the server whether this question's response was already received. The
            // result decides between a final submit and a fresh split and upload.
            model.checkPreviousResponses(values.getQuestionId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ImpalaStatus>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error message containing "HTTP 400" triggers sayHello, whose
                        // completion runs sendVideo again from the status check. Any other error
                        // shows the failure screen.
                        if (e.getLocalizedMessage().contains("HTTP 400")) {
                            sayHello();
                        } else {
                            position = POSITION_FAILURE;
                            refreshView();
                        }
                    }

                    @Override
                    public void onNext(ImpalaStatus status) {
                        if (status != null) {
                            // A true state means the video is already on the server, so only the
                            // final submit runs. A false state starts split and upload, unless
                            // UPLOAD_FAILED is set; then the view is only redrawn and position
                            // stays at saving.
                            if (status.getState()) {
                                submitUploadToImpala();
                            } else {
                                // Not uploaded yet: split and upload unless a previous upload failed.
                                if (prefs.getBoolean("UPLOAD_FAILED", false))
                                    refreshView();
                                else
                                    split();
                            }
                        } else {
                            // A null status is treated like a failed request.
                            position = POSITION_FAILURE;
                            refreshView();
                        }
                    }
                });
        } else {
            position = POSITION_FAILURE;
            refreshView();
        }
    }

    /**
     * Completion, not onNext, drives the next step: once the hello finishes, sendVideo restarts
     * the status check. An error shows the failure screen.
     */
    private void sayHello() {
        model.sayHello()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<ImpalaHello>() {
                @Override
                public void onCompleted() {
                    sendVideo();
                }

                @Override
                public void onError(Throwable e) {
                    position = POSITION_FAILURE;
                    refreshView();
                }

                @Override
                public void onNext(ImpalaHello hello) {
                }
            });
    }

    /**
     * Asks the model to submit the uploaded video for the current question. The next question
     * comes back through onNext.
     */
    private void submitUploadToImpala() {
        model.submitUploadToImpala(values)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<NextAnswer>() {

                @Override
                public void onCompleted() {
                    // Same routing as a finished text answer: continue with the next question, or
                    // redraw when none is left.
                    position = POSITION_OVERVIEW;
                    if (values != null) {
                        if (view() != null)
                            startPractice();
                    } else {
                        refreshView();
                    }
                }

                @Override
                public void onError (Throwable e){
                    e.printStackTrace();

                    position = POSITION_OVERVIEW;
                    refreshView();

                    // Message checks run in order, so a message containing "HTTP 400 BAD REQUEST"
                    // shows "18" even if it also contains "missing". A "missing" message reruns
                    // submitAnswer with the same values, and anything else shows the raw message.
                    if (e.getLocalizedMessage().contains("HTTP 400 BAD REQUEST")) {
                        if (view() != null)
                            view().showError("18");
                    } else if (e.getLocalizedMessage().contains("missing")) {
                        submitAnswer();
                    } else {
                        if (view() != null)
                            view().showError(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onNext (NextAnswer value){
                    // The next question is assigned directly instead of through setValues, so this
                    // path does not write interview_submited.
                    values = value;
                }
            });
    }

    /**
     * The recording is read from the app files directory as the question id plus ".mp4", so
     * question 42 reads 42.mp4. Each file that splitFile emits starts its own upload at retry 0.
     */
    private void split() {
        File rootPath = CandidateMobile.getContext().getFilesDir();
        final File file = new File(rootPath.getAbsolutePath(), values.getQuestionId() + ".mp4");

        model.splitFile(file, values.getQuestionId())
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<File>() {

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();

                    position = POSITION_OVERVIEW;
                    refreshView();

                    // A message containing "damaged" removes the uploading marker, so load will
                    // not resume this question, and shows invalid_video. Both happen only while a
                    // view is bound.
                    if (e.getLocalizedMessage().contains("damaged")) {
                        if (view() != null) {
                            prefs.edit().remove(CandidateMobile.UPLOADING_QUESTION).apply();
                            view().showError(CandidateMobile.getContext().getResources().getString(R.string.invalid_video));
                        }
                    } else {
                        if (view() != null) {
                            view().showError(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onNext(File f) {
                    startUpload(f, 0);
                }
            });
    }

    /**
     * retry is passed to uploadChunk: 0 on the first attempt and 2 on the single restart from
     * onError.
     */
    private void startUpload(final File f, int retry) {
        if (BaseUtils.netCheck()) {
            model.uploadChunk(f, retry, values.getQuestionId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // While the network is still up, a first failure restarts the upload of
                        // the same file with retry 2. When that retry fails too, or without
                        // network, the model's connections are reduced and the failure position
                        // is shown.
                        if (BaseUtils.netCheck() && retry == 0) {
                            startUpload(f, 2);
                        } else {
                            model.reduceConnections();
                            position = POSITION_FAILURE;
                            refreshView();
                        }
                    }

                    @Override
                    public void onNext(Integer value) {
                        // based on the progress of the upload, notify the progress bar
                        pe.setProgress(value);
                        EventBus.getDefault().post(pe);
                        if (value == 100) {
                            submitUploadToImpala();
                        }
                    }
                });
        } else {
            // The chunk was already counted as in flight: free its slot, as onError does.
            model.reduceConnections();
            position = POSITION_FAILURE;
            refreshView();
        }
    }

    /**
     * Used by the view to read the current question.
     */
    public NextAnswer getValues() {
        return values;
    }

    /**
     * Every assignment through here also stores interview_submited as true, including the ones
     * from load and retry.
     */
    public void setValues(NextAnswer values) {
        this.values = values;
        prefs.edit().putBoolean("interview_submited", true).apply();
    }

    public void close() {
    }

    /**
     * Requires network; without it the view shows reload_hint and position is unchanged. Practice
     * emulates a one-second progress and then calls retryPractice. Otherwise model.retry returns
     * the new current question, and the overview is redrawn on completion.
     */
    public void retry() {
        if (BaseUtils.netCheck()) {
            position = POSITION_LOADING;
            refreshView();

            if (prefs.getInt("user_interview_id", 0) < 0) {
                Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onCompleted() {
                            retryPractice();
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Long position) {
                            if (pe == null) {
                                pe = new ProgressEvent(100);
                            } else
                                pe.setProgress(100);
                            EventBus.getDefault().post(pe);
                        }
                    });
            } else {
                model.retry()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NextAnswer>() {

                        @Override
                        public void onCompleted() {
                            position = POSITION_OVERVIEW;
                            refreshView();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A retry failure returns to the overview with receiving_error_warn
                            // and logs the raw message.
                            position = POSITION_OVERVIEW;
                            refreshView();
                            if (view() != null)
                                view().showError(CandidateMobile.getContext().getResources().getString(R.string.receiving_error_warn));
                            Logger.log(TAG, e.getLocalizedMessage(), Logger.LogLevel.ERROR);
                        }

                        @Override
                        public void onNext(NextAnswer nextAnswer) {
                            setValues(nextAnswer);
                        }
                    });
            }
        } else if (view() != null) {
            view().showError(CandidateMobile.getContext().getResources().getString(R.string.reload_hint));
        }
    }

    /**
     * Loads the practice question after a retry. Errors are ignored, so on failure position stays
     * at loading.
     */
    private void retryPractice() {
        model.retryPractice()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<NextAnswer>() {

                @Override
                public void onCompleted() {
                    position = POSITION_OVERVIEW;
                    refreshView();
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(NextAnswer n) {
                    setValues(n);
                }
            });
    }

    /**
     * An interview id of 0 creates a new user interview. Any other id, including negative practice
     * ids, fetches the existing one.
     */
    void load() {
        if (BaseUtils.netCheck()) {
            position = POSITION_LOADING;
            refreshView();
            Observable<NextAnswer> obs;
            if (prefs.getInt("user_interview_id", 0) == 0) {
                obs = model.createUserInterview();
            } else {
                // ongoing interview
                obs = model.getUserInterview();
            }

            obs.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NextAnswer>() {
                    @Override
                    public void onCompleted() {
                        position = POSITION_OVERVIEW;
                        refreshView();
                        try {
                            // resume the submission of a question whose upload was interrupted
                            int uploadingQuestion = prefs.getInt(CandidateMobile.UPLOADING_QUESTION, 0);
                            // Resumes only when the uploading marker is positive and equals the
                            // loaded question's id. The try also covers values being null when no
                            // question arrived; the exception is printed only in debug builds.
                            if (uploadingQuestion > 0 && uploadingQuestion == values.getQuestionId()) {
                                submitAnswer();
                            }
                        } catch (Exception e) {
                            if (CandidateMobile.TTI_DEBUG)
                                e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed create or fetch shows the failure screen; values keeps whatever
                        // it held before.
                        position = POSITION_FAILURE;
                        refreshView();
                    }

                    @Override
                    public void onNext(NextAnswer nextAnswer) {
                        setValues(nextAnswer);
                    }
                });
        } else {
            position = POSITION_FAILURE;
            refreshView();
        }
    }

    /**
     * Called when the tech check is done, so startPractice forwards to the question next time.
     */
    void setTechAsCompleted() {
        techCheck = false;
    }

    /**
     * Stores the company name, and the expiration in seconds only when it is positive. Otherwise a
     * previously stored expiration stays in the preferences.
     */
    public void setNotificationData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company_name", model.getCompanyName());

        Integer timestamp = model.getExpiration();
        if (timestamp != null && timestamp > 0) {
            editor.putInt("expiration", timestamp);
        }
        editor.apply();
    }

    /**
     * Submits the whole interview. In a practice interview the
     * submission is only emulated.
     */
    void submitInterview () {
        // Requires network; without it the view shows reload_hint. The saving screen is shown
        // first, then a practice interview is emulated or the model submits it.
        if (BaseUtils.netCheck()) {
            position = POSITION_SAVING;
            refreshView();

            if (prefs.getInt("user_interview_id", 0) < 0) {
                submitPractice();
            } else {
                model.submit().subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Void>() {

                        @Override
                        public void onCompleted() {
                            if (view() != null) {
                                view().showOutro();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            position = POSITION_OVERVIEW;
                            refreshView();

                            if (view() != null) {
                                // An error containing "HTTP 422" removes the uploading marker and
                                // tells the view through interviewIsAlreadyCopleted. Other errors
                                // show receiving_error_warn. Every error is logged.
                                if (e.getLocalizedMessage().contains("HTTP 422")) {
                                    // interview completed (server)
                                    prefs.edit().remove(CandidateMobile.UPLOADING_QUESTION).apply();
                                    view().interviewIsAlreadyCopleted();
                                } else {
                                    view().showError(CandidateMobile.getContext().getResources().getString(R.string.receiving_error_warn));
                                }
                            }
                            Logger.log(TAG, e.getLocalizedMessage(), Logger.LogLevel.ERROR);
                        }

                        @Override
                        public void onNext(Void n) {
                            // Clears the resume marker, so a later load will not resubmit, and
                            // records the interview as submitted.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(CandidateMobile.UPLOADING_QUESTION);
                            editor.putBoolean("interview_submited", true);
                            editor.apply();
                        }
                    });
            }
        } else if (view() != null) {
            view().showError(CandidateMobile.getContext().getResources().getString(R.string.reload_hint));
        }
    }

    /**
     * After one second it posts 100% progress. On completion it makes the same preference changes
     * the server path makes in onNext, then shows the outro.
     */
    private void submitPractice() {
        Observable.timer(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Long>() {
                @Override
                public void onCompleted() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(CandidateMobile.UPLOADING_QUESTION);
                    editor.putBoolean("interview_submited", true);
                    editor.apply();
                    if (view() != null) {
                        view().showOutro();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Long x) {
                    if (pe == null) {
                        pe = new ProgressEvent(100);
                    } else
                        pe.setProgress(100);
                    EventBus.getDefault().post(pe);
                }
            });
    }
}
