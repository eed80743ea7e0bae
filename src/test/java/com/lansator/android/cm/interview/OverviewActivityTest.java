/*
 * Drives the interview overview screen end to end under Robolectric against a local stub server.
 * Each test signs in, opens an interview code through the dashboard and intro, then clicks
 * buttons, feeds activity results back, and checks both what the overview shows and what the stub
 * stored. The static helpers form a small driver: open and overview reach the screen; click and
 * press act on views and on the latest dialog; next and returnTo move between screens; idle and
 * the waits advance the main looper or real time. The token, user id and interview ids sit in one
 * shared preferences file, so setUp signs in before any screen is built.
 */
package com.lansator.android.cm.interview;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.DefaultPlayerActivity;
import com.lansator.android.cm.activity.IntroActivity;
import com.lansator.android.cm.activity.OutroActivity;
import com.lansator.android.cm.activity.TechCheckActivity;
import com.lansator.android.cm.activity.TextReviewActivity;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.dashboard.DashboardActivity;
import com.lansator.android.cm.interview.text.TextResponseActivity;
import com.lansator.android.cm.interview.text.TextResponseIntroActivity;
import com.lansator.android.cm.interview.text.TimedResponseIntroActivity;
import com.lansator.android.cm.interview.video.VideoResponseIntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Overview, text questions, practice and outro: opened from the dashboard, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class OverviewActivityTest {

    /**
     * A new stub is started for every test and read by answerAllOnServer for its base URL.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startStub();
        // Runs after the stub is up, so the stored token belongs to this test's server.
        signIn();
    }

    @After
    public void tearDown() {
        // JUnit runs @After methods even when the test throws, so the stub is stopped on failure
        // too.
        server.stop();
    }

    // ---- helpers, also used by IntroActivityTest ----

    /** The token and user id a sign-in stores. */
    public static void signIn() {
        // Besides the sign-in, the user id and a questionnaire status of 1 are written straight
        // into the preferences; apply updates the in-memory values at once, so reads that follow
        // see them.
        AppRunner.signIn("candidate@example.com", "Password1");
        prefs().edit().putInt("user_id", 1).putInt(CandidateMobile.QUESTIONNAIRE_STATUS, 1).apply();
    }

    public static SharedPreferences prefs() {
        // VideoUploadTest opens the same file name; the expired-interview case relies on screens
        // built afterwards reading the ids written here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
    }

    /** Opens the interview as the dashboard does (app shortcut: "id" extra = code); returns the intro. */
    public static Activity open(String code) throws Exception {
        // The interview code goes in the "id" extra, as from an app shortcut; setup runs create,
        // start and resume, so the dashboard can start the intro by itself.
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("id", code)).setup().get();
        // Waits up to 20 seconds for the dashboard's next screen; a code the dashboard will not
        // open fails the assertion below.
        Activity intro = AppRunner.next(dashboard, 20000);
        assertTrue(intro instanceof IntroActivity);
        return intro;
    }

    /** Clicks the visible button with this text. */
    public static void click(Activity a, String text) {
        // Only touchable views are searched, and the text is compared ignoring case, so a button
        // shown as FINISH PRACTICE still matches "Finish practice".
        for (View v : a.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
                // performClick returns false when no click listener is set, so a button with no
                // handler fails here instead of passing silently.
                assertTrue(v.performClick());
                // Runs the work the click posted to the main looper, so new screens, dialogs and
                // started intents exist before the caller checks them.
                idle();
                return;
            }
        // Listing the visible texts in the message shows what the screen offered instead.
        fail("no button " + text + " in " + AppRunner.visibleTexts(a));
    }

    static void idle() {
        // Robolectric's paused main looper does not run posted tasks by itself; idle runs
        // everything due now without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Gives the most recent dialog or null; the cast assumes an AppCompat AlertDialog, so any
        // other dialog type would fail here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        // The button is one of DialogInterface's BUTTON_ constants; getButton gives null for a
        // button the dialog does not have.
        dialog().getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog d) {
        // Reads the text view that AlertDialog fills from setMessage; waitForDialog compares it
        // with a string resource.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Hands the result of a finished screen to the screen that started it. */
    static void returnTo(Activity caller, Activity screen) {
        // Only a finishing screen has its final result; the screen's own start intent is passed
        // back, and Robolectric uses it to find the request code the caller started it with.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    static Activity next(Activity from, Class<?> expected) throws Exception {
        // The exact class is compared below, so a subclass of the expected screen fails as well.
        Activity a = AppRunner.next(from, 20000);
        assertNotNull("nothing started, expected " + expected.getSimpleName(), a);
        assertEquals(expected, a.getClass());
        return a;
    }

    static OverviewActivity overview(String code) throws Exception {
        Activity intro = open(code);
        // Removes the intro's video intent, when there is one, from the started-activity queue
        // before Continue is clicked.
        shadowOf(intro).getNextStartedActivity(); // intro video, if any
        click(intro, "Continue");
        OverviewActivity overview = (OverviewActivity) next(intro, OverviewActivity.class);
        // The overview first shows its loading child; this waits in real time until the
        // ViewAnimator moves to any other child: overview, submit or failure page.
        assertTrue(AppRunner.waitFor(() -> shown(overview) != OverviewPresenter.POSITION_LOADING, 20000));
        return overview;
    }

    static int shown(Activity overview) {
        // The child index is compared with OverviewPresenter's POSITION_ constants, so those
        // constants must follow the child order in the layout.
        return ((ViewAnimator) overview.findViewById(R.id.overviewAnimator)).getDisplayedChild();
    }

    /** Waits (real time: Rx timers) for the overview's dialog with this message. */
    static void waitForDialog(Activity a, int message) {
        // The message is resolved through the given activity; a dialog that shows different text
        // keeps the wait going until it times out after 5 seconds.
        assertTrue(AppRunner.waitFor(() -> dialog() != null && dialog().isShowing()
                && message(dialog()).equals(a.getString(message)), 5000));
    }

    /** Stores answers as another phone would: the two text answers and a whole uploaded video. */
    void answerAllOnServer() throws Exception {
        // The token the sign-in in setUp stored; the calls below act as the same candidate.
        String token = prefs().getString("access_token", null);
        // Answers both text questions of user interview 1, the same id the video answer below
        // uses.
        AppRunner.answerTextQuestions(token, 1);
        String impala = server.baseUrl() + "impala/";
        // The question's upload folder, with the slash inside the key percent-encoded, ending in
        // question id 13.
        String dir = "candidate_mobile%2FABC123/13/";
        // An interceptor adds basic credentials to every request from this client, so the hello,
        // upload and finish calls need no header of their own.
        OkHttpClient c = new OkHttpClient.Builder().addInterceptor(ch -> ch.proceed(ch.request().newBuilder()
                .header("Authorization", Credentials.basic("impala", "impala-secret")).build())).build();
        // Hello opens a session; only the cookie's name=value pair, before the first semicolon, is
        // sent back on the later calls.
        String session = c.newCall(new Request.Builder().url(impala + "hello").build()).execute().header("Set-Cookie");
        // Uploads the video and its thumbnail with two-byte bodies each; the null entry then turns
        // the third pass into the finish call for the folder.
        for (String f : new String[]{"13.mp4", "13.jpeg", null}) {
            Request.Builder r = new Request.Builder().header("Cookie", session.split(";")[0]);
            if (f != null) r.url(impala + "upload/" + dir + f + "/b").post(RequestBody.create(null, new byte[]{1, 2}));
            else r.url(impala + "finish/" + dir + "b");
            // All three calls must succeed, so the files are complete on the stub before the
            // answer is registered.
            assertTrue(c.newCall(r.build()).execute().isSuccessful());
        }
        // The answer points at the uploaded video's key; toBlocking().single() waits for the
        // single response.
        JsonObject a = new JsonObject();
        a.addProperty("question_id", 13);
        a.addProperty("user_interview_id", 1);
        a.addProperty("type", "video");
        a.addProperty("file_key", "candidate_mobile/ABC123/13.mp4");
        JsonObject p = new JsonObject();
        p.add("answer", a);
        ApiUtils.submitVideoAnswer().submit(token, p).toBlocking().single();
    }

    // ---- tests ----

    /** The user interview's counts, retries and deadline; start goes through the tech check once. */
    @Test
    public void overviewShowsWhatIsLeftAndStartsAfterTheTechCheck() throws Exception {
        OverviewActivity overview = overview("ABC123");
        assertEquals(OverviewPresenter.POSITION_OVERVIEW, shown(overview));
        List<String> texts = AppRunner.visibleTexts(overview);
        // The stub's ABC123 interview has two text questions and one video question, with one
        // retry left.
        assertTrue(texts.toString(), texts.containsAll(List.of("Interview overview", "2", "text questions", "1",
                "video question", "You can retry this interview 1 more time.")));
        // Only the "Complete by " prefix and the year are checked, not the full date format.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Complete by ") && t.contains("2033")));
        click(overview, "Start interview");
        // The first Start launches the tech check; its intent is taken off the queue here so that
        // a result can be sent back for it.
        Intent techCheck = shadowOf(overview).getNextStartedActivity();
        assertEquals(TechCheckActivity.class.getName(), techCheck.getComponent().getClassName());
        // 7 is the result the overview takes as a passed tech check, as in VideoUploadTest.
        shadowOf(overview).receiveResult(techCheck, 7, new Intent());
        Activity intro = next(overview, TextResponseIntroActivity.class);
        // Three questions in all, and the first text question comes first.
        assertEquals("Question 1 of 3", ((TextView) intro.findViewById(R.id.toolbar_text)).getText().toString());
        // back on the overview, start now skips the tech check
        intro.onBackPressed();
        // Back finishes the intro; handing its result over makes the overview go back to its page.
        returnTo(overview, intro);
        assertTrue(AppRunner.waitFor(() -> shown(overview) == OverviewPresenter.POSITION_OVERVIEW, 20000));
        click(overview, "Start interview");
        // next asserts the exact class, so this fails if a second tech check is started before the
        // text intro.
        next(overview, TextResponseIntroActivity.class);
    }

    /** Untimed then timed text question, typed, confirmed or timed out, stored on the stub. */
    @Test
    public void textAnswersAreSubmittedAndTheNextQuestionFollows() throws Exception {
        OverviewActivity overview = overview("ABC123");
        click(overview, "Start interview");
        // Passes the tech check at once with result 7.
        shadowOf(overview).receiveResult(shadowOf(overview).getNextStartedActivity(), 7, new Intent());
        Activity intro = next(overview, TextResponseIntroActivity.class);

        // untimed: no countdown, characters left, question toggle, confirmation dialog
        click(intro, "Start");
        // Start finishes the intro; its result makes the overview open the typing screen.
        returnTo(overview, intro);
        Activity typing = next(overview, TextResponseActivity.class);
        assertEquals(View.INVISIBLE, typing.findViewById(R.id.timeText).getVisibility());
        click(typing, "Continue");
        ((EditText) typing.findViewById(R.id.practiceInput)).setText("I am <b>Casey</b>.");
        // Tags count toward the limit: the 18 typed characters leave 982 of 1000, though the
        // stored answer below has its tags removed.
        assertTrue(AppRunner.visibleTexts(typing).contains("Characters left: 982"));
        typing.findViewById(R.id.showQuestionButton).performClick();
        assertTrue(AppRunner.visibleTexts(typing).contains("Tell us about yourself."));
        // the app left briefly and back, not recreated: the question still shows
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        // Only stop, restart and start run, with no destroy or new instance, so the check covers
        // state kept in the live views.
        app.callActivityOnStop(typing);
        app.callActivityOnRestart(typing);
        app.callActivityOnStart(typing);
        assertTrue(AppRunner.visibleTexts(typing).contains("Tell us about yourself."));
        // Hiding the question again gives the input back to the candidate.
        typing.findViewById(R.id.showQuestionButton).performClick();
        assertTrue(typing.findViewById(R.id.practiceInput).isEnabled());
        click(typing, "Done");
        // The negative button only dismisses the confirmation; the typing screen stays open.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(typing.isFinishing());
        click(typing, "Done");
        press(DialogInterface.BUTTON_POSITIVE);
        returnTo(overview, typing);
        Activity timed = next(overview, TimedResponseIntroActivity.class);
        // An untimed answer is stored with its markup removed and with no time_used field.
        JsonObject first = server.getAnswers().get(0);
        assertEquals(11, first.get("question_id").getAsInt());
        assertEquals("I am Casey.", first.get("response_body").getAsString());
        assertFalse(first.has("time_used"));

        // timed: intro shows the times; prep countdown runs into typing, the response countdown submits
        List<String> texts = AppRunner.visibleTexts(timed);
        // The double spaces are part of the text the timed intro renders.
        assertTrue(texts.toString(), texts.containsAll(List.of("Question 2 of 3",
                "You have  30 seconds to read the question.", "You have  2 minutes to type your answer.")));
        click(timed, "Start");
        returnTo(overview, timed);
        typing = next(overview, TextResponseActivity.class);
        TextView clock = typing.findViewById(R.id.timeText);
        List<String> clockTexts = new ArrayList<>();
        // Records every value the countdown shows from here on, so the test can check later that
        // no negative time was ever displayed.
        clock.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { clockTexts.add(s.toString()); }
        });
        // idleFor moves the looper clock, so the 30-second reading countdown runs without real
        // waiting; after 5 seconds it reads somewhere in the twenties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(((TextView) typing.findViewById(R.id.timeText)).getText().toString().matches("00:2[0-9]"));
        // Thirty more seconds pass the reading time, and child 1 of the animator is the typing
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, ((ViewAnimator) typing.findViewById(R.id.viewAnimator)).getDisplayedChild());
        ((EditText) typing.findViewById(R.id.practiceInput)).setText("I listened.");
        // Three minutes outlast the 2-minute response time, so the timer submits the typed answer
        // with no Done click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        returnTo(overview, typing);
        next(overview, VideoResponseIntroActivity.class);
        JsonObject second = server.getAnswers().get(1);
        assertEquals(12, second.get("question_id").getAsInt());
        assertEquals("I listened.", second.get("response_body").getAsString());
        // Left to run out: the clock stops at 00:00, never below, and no time is left.
        assertEquals("00:00", clock.getText().toString());
        assertTrue(clockTexts.toString(), clockTexts.stream().noneMatch(t -> t.contains("-")));
        // After the timer ran out, time_used is 0, matching the clock's 00:00.
        assertEquals(0, second.get("time_used").getAsInt());
    }

    /** All answered -> submit page; submit -> outro with closing video; again -> 422 dialog. */
    @Test
    public void submitCompletesTheInterviewAndOpensTheOutro() throws Exception {
        // Answered from outside the app, so the overview opens on the submit page and not the
        // question page.
        answerAllOnServer();
        OverviewActivity overview = overview("ABC123");
        assertEquals(OverviewPresenter.POSITION_SUBMIT, shown(overview));
        assertTrue(AppRunner.visibleTexts(overview).contains(overview.getString(R.string.single_retry_left)));
        click(overview, "Submit interview");
        Activity outro = next(overview, OutroActivity.class);
        // Opening the outro also finishes the overview.
        assertTrue(overview.isFinishing());
        assertEquals("complete", server.getUserInterview("candidate@example.com", "ABC123").get("state").getAsString());
        List<String> texts = AppRunner.visibleTexts(outro);
        assertTrue(texts.toString(), texts.contains("Your interview has been submitted."));
        // Item 2 of the visible texts is the closing message; trim drops any whitespace around it.
        assertEquals("Thank you! Acme will be in touch.", texts.get(2).trim());
        click(outro, "Next");
        Intent video = shadowOf(outro).getNextStartedActivity();
        assertEquals(DefaultPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The player gets the closing video's full URL on the stub in its "url" extra.
        assertEquals(server.baseUrl() + "videos/acme-closing.mp4", video.getStringExtra("url"));
        click(outro, "Exit");
        assertTrue(outro.isFinishing());

        // the same interview submitted again: the server answers 422
        OverviewActivity again = overview("ABC123");
        // The overview for the finished interview still offers Submit; the stub refuses, and the
        // dialog's positive button closes the screen.
        click(again, "Submit interview");
        waitForDialog(again, R.string.completed_questionnaire);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    /** Retry asks first, then restarts the interview on the server. */
    @Test
    public void retryRestartsTheInterviewOnTheServer() throws Exception {
        answerAllOnServer();
        OverviewActivity overview = overview("ABC123");
        click(overview, "Retry interview");
        // Declining the retry leaves the submit page in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(OverviewPresenter.POSITION_SUBMIT, shown(overview));
        click(overview, "Retry interview");
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming restarts the interview on the stub, and the overview reloads to the question
        // page.
        assertTrue(AppRunner.waitFor(() -> shown(overview) == OverviewPresenter.POSITION_OVERVIEW, 20000));
        JsonObject ui = server.getUserInterview("candidate@example.com", "ABC123");
        // The one retry is used up and the stored text answers are cleared.
        assertEquals(0, ui.get("retries_remaining").getAsInt());
        assertEquals(0, ui.getAsJsonArray("answers_text").size());
        List<String> texts = AppRunner.visibleTexts(overview);
        assertTrue(texts.toString(), texts.containsAll(List.of("2", "text questions",
                overview.getString(R.string.no_more_retry))));
    }

    /** Past the deadline the expired dialog closes the overview; without network, failure page and reload. */
    @Test
    public void expiredAndOfflineOverviews() throws Exception {
        OverviewActivity overview = overview("ABC123");
        // The current network info is kept so it can be restored; a null active network makes the
        // app see no connection.
        ConnectivityManager cm = (ConnectivityManager) overview.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // offline, the tech check is left with back: the overview reloads
        click(overview, "Start interview");
        // RESULT_CANCELED with no data is what the tech check gives when left with back; the
        // overview then reloads, which fails while offline.
        shadowOf(overview).receiveResult(shadowOf(overview).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(OverviewPresenter.POSITION_FAILURE, shown(overview));
        click(overview, "Reload");
        // Reload while still offline lands on the failure page again.
        assertEquals(OverviewPresenter.POSITION_FAILURE, shown(overview));
        shadowOf(cm).setActiveNetworkInfo(network);
        click(overview, "Reload");
        assertTrue(AppRunner.waitFor(() -> shown(overview) == OverviewPresenter.POSITION_OVERVIEW, 20000));

        // OLD111: stored as the dashboard stores an interview (its row refuses to open it)
        com.lansator.android.cm.beans.Interview old = ApiUtils.getInterviewApi().getInterview("OLD111",
                prefs().getString("access_token", null)).toBlocking().single();
        // OLD111 is put in the local database directly, because its dashboard row will not open
        // it.
        com.lansator.android.cm.DatabaseConnector db = new com.lansator.android.cm.DatabaseConnector(overview);
        db.open();
        db.addInterview(old);
        db.close();
        prefs().edit().putInt("interview_id", old.getId()).putInt("user_interview_id", 3).apply();
        // Built with no extras, the overview loads the interview and user interview named by the
        // preference keys written above.
        OverviewActivity expired = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // Past the deadline, the expired dialog appears instead of a page; its positive button
        // finishes the screen.
        waitForDialog(expired, R.string.expired);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(expired.isFinishing());
    }

    /** Practice runs locally, with emulated saving, review dialog, text review and practice outro. */
    @Test
    public void practiceInterviewRunsWithoutTheServer() throws Exception {
        // The practice interview opens through the code held in the practice string resource.
        OverviewActivity overview = overview(RuntimeEnvironment.getApplication().getString(R.string.practice));
        // Practice has one text question and two video questions.
        assertTrue(AppRunner.visibleTexts(overview).containsAll(List.of("1", "text question", "2", "video questions")));
        click(overview, "Start interview");
        shadowOf(overview).receiveResult(shadowOf(overview).getNextStartedActivity(), 7, new Intent());
        // In practice the first question is a video question.
        Activity video = next(overview, VideoResponseIntroActivity.class);
        // the video screens return 6 with the question id; saving is emulated
        shadowOf(overview).receiveResult(video.getIntent(), 6, new Intent().putExtra("id", 1));
        // The saving page shows at once; the emulated save then brings up the success frame and
        // "Saved".
        assertEquals(OverviewPresenter.POSITION_SAVING, shown(overview));
        assertTrue(AppRunner.waitFor(() -> overview.findViewById(R.id.success_frame).getVisibility() == View.VISIBLE, 20000));
        assertEquals("Saved", ((TextView) overview.findViewById(R.id.savingText)).getText().toString());
        // After each save a review dialog is offered; the negative button continues to the next
        // question.
        waitForDialog(overview, R.string.review_message);
        press(DialogInterface.BUTTON_NEGATIVE); // continue

        Activity text = next(overview, TextResponseIntroActivity.class);
        click(text, "Start");
        returnTo(overview, text);
        Activity typing = next(overview, TextResponseActivity.class);
        click(typing, "Continue");
        ((EditText) typing.findViewById(R.id.practiceInput)).setText("Practice answer");
        click(typing, "Done");
        press(DialogInterface.BUTTON_POSITIVE);
        returnTo(overview, typing);
        // For a text answer, the positive button opens the text review.
        waitForDialog(overview, R.string.review_text_message);
        press(DialogInterface.BUTTON_POSITIVE); // review response
        Activity review = next(overview, TextReviewActivity.class);
        // "Practice answer" is 15 characters long.
        assertTrue(AppRunner.visibleTexts(review).containsAll(List.of("Practice answer", "Characters: 15")));
        click(review, "Close");
        returnTo(overview, review);
        video = next(overview, VideoResponseIntroActivity.class);
        // Nothing reached the stub: practice answers stay on the device.
        assertTrue(server.getAnswers().isEmpty());

        // A recording for question 3 is placed in the files directory so that its removal after
        // submit can be checked.
        File recording = new File(overview.getFilesDir(), "3.mp4");
        assertTrue(recording.createNewFile());
        shadowOf(overview).receiveResult(video.getIntent(), 6, new Intent().putExtra("id", 3));
        waitForDialog(overview, R.string.review_message);
        press(DialogInterface.BUTTON_NEGATIVE);
        // With both video questions handled, the overview moves to the submit page.
        assertEquals(OverviewPresenter.POSITION_SUBMIT, shown(overview));
        click(overview, "Submit interview");
        Activity outro = next(overview, OutroActivity.class);
        assertTrue(AppRunner.visibleTexts(outro).containsAll(List.of("You have finished the practice interview.",
                "FINISH PRACTICE")));
        // Finishing the practice deletes the local recording.
        assertFalse(recording.exists());
        click(outro, "Finish practice");
        assertTrue(outro.isFinishing());
    }
}
