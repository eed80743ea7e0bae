/*
 * Checks that a recorded answer to video question 13 is uploaded in parts with a thumbnail and
 * registered, and what happens when the network or the server misbehaves. Each test builds the
 * overview at the video question through the app's APIs and writes a recording with metadata set
 * through Robolectric. It then feeds the overview the tech-check and video-intro results. Some
 * tests put a local HTTP proxy between app and stub, steered by volatile fields that the test
 * thread sets and the proxy threads read; two latches let a test hold one request until it has cut
 * the network. The proxy logs every path in order, and count tallies upload calls per file part.
 */
package com.lansator.android.cm.interview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.Interview;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.beans.UserInterview;
import com.lansator.android.cm.utils.BaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recorded answer of ABC123's video question 13 uploaded in chunks and registered. */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {
    /**
     * Key of question 13's answer without extension; .mp4 and .jpeg are added for the video and
     * its thumbnail.
     */
    private static final String KEY = "candidate_mobile/ABC123/13";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
    private StubServer stub;
    private HttpServer proxy;
    private final ExecutorService proxyThreads = Executors.newCachedThreadPool();
    /**
     * Synchronized, because proxy pool threads add paths while the test thread reads them.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by a test before the upload and read on proxy threads, hence volatile; corruptPart,
     * holdPart and holdAnswerTo are cleared once used, so each acts only on the first matching
     * request.
     */
    private volatile String corruptPart;
    private volatile String holdPart;
    private volatile String holdAnswerTo;
    private volatile String failPart;
    private volatile boolean partsLost;
    private ActivityController<OverviewActivity> overviewScreen;
    /**
     * held drops to zero when the proxy parks a request and release lets it go; both start at one,
     * so after the release any later hold passes straight through.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        stub = AppRunner.startStub();
    }

    @After
    public void tearDown() {
        // Releasing first frees any proxy thread still parked in hold before the proxy and its
        // pool are stopped.
        release.countDown();
        if (proxy != null) proxy.stop(0);
        proxyThreads.shutdownNow();
        stub.stop();
    }

    /** Signed in, ABC123 stored as the dashboard stores it, its two text questions answered. */
    private OverviewActivity overviewAtVideoQuestion() {
        // Signs in with the password grant and saves the token.
        Token token = BaseUtils.toToken(ApiUtils.authorize()
                .getAccessToken("mobile", "password", "candidate@example.com", "Password1")).toBlocking().single();
        BaseUtils.saveToken(token);
        Interview interview = ApiUtils.getInterviewApi().getInterview("ABC123", token.getAccessToken()).toBlocking().single();
        DatabaseConnector db = new DatabaseConnector(context);
        db.open();
        db.addInterview(interview);
        db.close();
        JsonObject ui = new JsonObject();
        ui.addProperty("interview_id", interview.getId());
        JsonObject body = new JsonObject();
        body.add("user_interview", ui);
        // Creates a new user interview on the stub and answers its two text questions, which
        // leaves only the video question.
        UserInterview userInterview = ApiUtils.getUserInterviewApi().createInterview(token.getAccessToken(), body).toBlocking().single();
        AppRunner.answerTextQuestions(token.getAccessToken(), userInterview.getId());
        // The overview loads whatever interview and user interview these keys name.
        prefs.edit().putInt("interview_id", interview.getId()).putInt("user_interview_id", userInterview.getId()).apply();
        overviewScreen = Robolectric.buildActivity(OverviewActivity.class, new Intent()).setup();
        final OverviewActivity overview = overviewScreen.get();
        // The label is matched in lower case; seeing it means the overview has loaded with the
        // video question left.
        assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(overview).contains(
                context.getString(R.string.video_question).toLowerCase()), 10000));
        return overview;
    }

    /** Stands for the recorder's file <filesDir>/13.mp4: made-up bytes, 5 s long, with a frame unless damaged. */
    private byte[] recorded(int size, boolean damaged) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size, so a failure
        // can be repeated.
        new Random(size).nextBytes(bytes);
        File file = new File(context.getFilesDir(), "13.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        // Robolectric's retriever reads no real media; the shadow reports 5000 ms for this path.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // A damaged recording gets no frame, so no thumbnail can be taken from it.
        if (!damaged) {
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 3000,
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        return bytes;
    }

    /** Start, tech check passed (result 7), then the video intro returns result 6 with the answer's id. */
    private void answerRecorded(OverviewActivity overview) {
        // practiceButton is the overview's start button; the first intent it starts is the tech
        // check, answered here with 7.
        overview.findViewById(R.id.practiceButton).performClick();
        ShadowActivity shadow = shadowOf(overview);
        shadow.receiveResult(shadow.getNextStartedActivity(), 7, new Intent());
        Intent intro = shadow.getNextStartedActivity();
        // The video intro must be started for question 13.
        assertEquals(13, intro.getIntExtra("id", 0));
        shadow.receiveResult(intro, 6, new Intent().putExtra("id", 13));
    }

    private boolean registered() {
        // Registered means the stub holds any answer for question 13.
        for (JsonObject a : stub.getAnswers()) {
            if (a.get("question_id").getAsInt() == 13) return true;
        }
        return false;
    }

    @Test
    public void recordedAnswerIsUploadedInPartsAndRegistered() throws Exception {
        final OverviewActivity overview = overviewAtVideoQuestion();
        // 1000 KiB of video, which the proxy tests see uploaded as three parts.
        byte[] video = recorded(1000 * 1024, false);
        answerRecorded(overview);
        assertTrue(AppRunner.waitFor(this::registered, 20000));
        // The joined upload on the stub must match the recording byte for byte.
        assertArrayEquals(video, stub.getUploadFile(KEY + ".mp4"));
        assertTrue(stub.getUploadKeys().contains(KEY + ".jpeg"));
        JsonObject answer = stub.getAnswers().get(stub.getAnswers().size() - 1);
        assertEquals(KEY + ".mp4", answer.get("file_key").getAsString());
        // end_time carries the duration the retriever reported, as a string.
        assertEquals("5000", answer.get("end_time").getAsString());
        // The saving page reached 100: the tick and "Saved" (the page itself then gives way).
        assertEquals(View.VISIBLE, overview.findViewById(R.id.success_frame).getVisibility());
        assertEquals(context.getString(R.string.success), ((TextView) overview.findViewById(R.id.savingText)).getText().toString());
        // The answer stored, the question folder with the parts is removed.
        assertTrue(AppRunner.waitFor(() -> context.getDir("13", Context.MODE_PRIVATE).list().length == 0, 20000));
    }

    /**
     * Between the app and the stub: logs the paths, refuses a part, damages a part's first upload,
     * holds another; the state after the uploads can report nothing received.
     */
    private void startProxy() throws Exception {
        // Port 0 picks a free port, and self is the proxy's own base URL.
        final String target = stub.baseUrl();
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.setExecutor(proxyThreads);
        final String self = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
        proxy.createContext("/", ex -> {
            // The path and query stay raw, so the forwarded URL keeps the %2F inside the key.
            String path = ex.getRequestURI().getRawPath().substring(1);
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            seen.add(path);
            // A refused part gets 500 on every attempt, with no body.
            if (failPart != null && path.contains(failPart)) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            // holdPart is cleared first, so the retry of the same part goes through; after a
            // normal release the held call gets a 500, and after an interruption the exchange is
            // just closed.
            if (holdPart != null && path.contains(holdPart)) {
                holdPart = null;
                if (hold()) ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            if (corruptPart != null && path.contains(corruptPart)) {
                corruptPart = null;
                // Flips one bit of the first byte on that part's first upload only, so the stub
                // receives different bytes once.
                body[0] ^= 1;
            }
            // Forwards the request with its method, body and three headers to the stub.
            HttpURLConnection c = (HttpURLConnection) new URL(target + path + (query == null ? "" : "?" + query)).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            for (String h : new String[]{"Authorization", "Cookie", "Content-Type"}) {
                if (ex.getRequestHeaders().getFirst(h) != null) c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
            }
            if (body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            // Stub URLs in replies are rewritten to the proxy's address, so follow-up requests
            // stay on the proxy.
            byte[] out = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(target, self).getBytes(StandardCharsets.UTF_8);
            // Once the thumbnail has been uploaded, each state reply becomes a false state with no
            // part names.
            if (partsLost && path.startsWith("impala/state/") && count("13.jpeg") > 0) out = "{\"state\":false}".getBytes(StandardCharsets.UTF_8);
            // This request has already reached the stub; only its reply is held until release, and
            // it is dropped if the wait is interrupted.
            if (holdAnswerTo != null && path.contains(holdAnswerTo)) {
                holdAnswerTo = null;
                if (!hold()) return;
            }
            if (c.getHeaderField("Set-Cookie") != null) ex.getResponseHeaders().add("Set-Cookie", c.getHeaderField("Set-Cookie"));
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        proxy.start();
        // Both server properties point at the proxy; tests call startProxy before
        // overviewAtVideoQuestion, so every call goes through it.
        System.setProperty("cm.tti_server", self);
        System.setProperty("cm.tti_demo_server", self);
    }

    /** Tells the test a request is held and waits for its release; false when interrupted. */
    private boolean hold() {
        // Counting down before the wait lets the test thread know a request is parked.
        held.countDown();
        try {
            release.await();
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private int count(String part) {
        int n = 0;
        // Copied to an array first, since proxy threads may add while this loops; only upload
        // paths of the named file are counted.
        for (String p : seen.toArray(new String[0])) if (p.startsWith("impala/upload/") && p.contains("/" + part + "/")) n++;
        return n;
    }

    /** Once a request is held: network off, the held one answered, the failure page; back online, Reload. */
    private void dropNetworkThenReload(OverviewActivity overview) {
        // Waits until the proxy has parked a request.
        assertTrue(AppRunner.waitFor(() -> held.getCount() == 0, 20000));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // The network is marked gone before the held request is answered, so the app handles that
        // answer offline and ends on the failure page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        release.countDown();
        assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(overview).contains(context.getString(R.string.reload)), 20000));
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Reload is clicked only after the network is back; the upload then has to finish and
        // register.
        clickText(overview, context.getString(R.string.reload));
        assertTrue(AppRunner.waitFor(this::registered, 20000));
    }

    @Test
    public void damagedPartIsResentAndAnInterruptedUploadResumes() throws Exception {
        startProxy();
        final OverviewActivity overview = overviewAtVideoQuestion();
        byte[] video = recorded(1000 * 1024, false);
        // Part 1 arrives damaged once and is sent again; part 3 is held, answered 500 while
        // offline, and sent again after Reload.
        corruptPart = "13.mp4.part1of3";
        holdPart = "13.mp4.part3of3";
        answerRecorded(overview);
        // The network goes while the last part is on its way.
        dropNetworkThenReload(overview);
        assertArrayEquals(video, stub.getUploadFile(KEY + ".mp4"));
        // First state call without a session: HTTP 400, hello, again.
        int state = seen.indexOf("impala/state/candidate_mobile%2FABC123/13");
        // A hello comes right after the first state call, which had no session yet.
        assertEquals("impala/hello", seen.get(state + 1));
        // Part 1 twice because of the damage, part 2 once, part 3 twice because of the hold, and
        // the thumbnail once.
        assertEquals(2, count("13.mp4.part1of3"));
        assertEquals(1, count("13.mp4.part2of3"));
        assertEquals(2, count("13.mp4.part3of3"));
        assertEquals(1, count("13.jpeg"));
    }

    @Test
    public void uploadGoesOnAfterTheNetworkDropsBetweenParts() throws Exception {
        startProxy();
        final OverviewActivity overview = overviewAtVideoQuestion();
        byte[] video = recorded(1000 * 1024, false);
        // Part 2 reaches the stub, but its reply is held.
        holdAnswerTo = "13.mp4.part2of3";
        answerRecorded(overview);
        // Part 2 has arrived; the network goes before its answer releases part 3.
        dropNetworkThenReload(overview);
        assertArrayEquals(video, stub.getUploadFile(KEY + ".mp4"));
        // Parts 2 and 3 are each uploaded once, so the resumed upload does not repeat part 2
        // although its reply was lost.
        assertEquals(1, count("13.mp4.part2of3"));
        assertEquals(1, count("13.mp4.part3of3"));
    }

    @Test
    public void damagedVideoWithoutThumbnailIsNotSent() throws Exception {
        final OverviewActivity overview = overviewAtVideoQuestion();
        // 1000 bytes with no frame: a recording from which no thumbnail can be made.
        recorded(1000, true);
        answerRecorded(overview);
        assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(overview).contains(context.getString(R.string.invalid_video)), 20000));
        // No question is marked as uploading and nothing reached the stub.
        assertFalse(prefs.contains(CandidateMobile.UPLOADING_QUESTION));
        assertFalse(registered());
        assertTrue(stub.getUploadKeys().isEmpty());
        // Closing the screen must unregister it from EventBus.
        AppRunner.close(overviewScreen);
        assertFalse(EventBus.getDefault().isRegistered(overviewScreen.get()));
    }

    @Test
    public void partTheServerKeepsRefusingEndsOnTheFailurePage() throws Exception {
        startProxy();
        final OverviewActivity overview = overviewAtVideoQuestion();
        recorded(1000 * 1024, false);
        // Every upload of part 2 fails.
        failPart = "13.mp4.part2of3";
        answerRecorded(overview);
        assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(overview).contains(context.getString(R.string.reload)), 10000));
        // Exactly two attempts at part 2 are made before the failure page shows.
        assertEquals(2, count("13.mp4.part2of3"));
        assertFalse(registered());
    }

    @Test
    public void uploadTheServerReportsIncompleteWithoutNamesIsNotRegistered() throws Exception {
        startProxy();
        final OverviewActivity overview = overviewAtVideoQuestion();
        recorded(1000 * 1024, false);
        // State replies report nothing received once the thumbnail is uploaded.
        partsLost = true;
        answerRecorded(overview);
        assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(overview).contains("Upload incomplete"), 20000));
        assertFalse(registered());
        AppRunner.close(overviewScreen);
    }

    private static void clickText(android.app.Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so every shown view containing
        // the text is clicked and hidden matches are skipped.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown()) v.performClick();
    }
}
