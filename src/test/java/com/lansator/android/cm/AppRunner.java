package com.lansator.android.cm;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.utils.BaseUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app's screens as Android does, under Robolectric, against the stub server.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** Starts the stub server on a free port and points the app's server setting at it. */
    public static StubServer startStub() throws java.io.IOException {
        return startStub(Paths.get("stubs/seed.json"));
    }

    /** As startStub(), from a copy of the seed with the text replaced. */
    public static StubServer startStub(String text, String replacement) throws java.io.IOException {
        Path seed = Files.createTempFile("seed", ".json");
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)
                .replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        StubServer server = startStub(seed);
        Files.delete(seed);
        return server;
    }

    private static StubServer startStub(Path seed) throws java.io.IOException {
        StubServer server = StubServer.start(0, seed.toString());
        System.setProperty("cm.tti_server", server.baseUrl());
        System.setProperty("cm.tti_demo_server", server.baseUrl());
        return server;
    }

    /** Signs in on the server and stores the token, as the app's sign-in does. */
    public static void signIn(String email, String password) {
        BaseUtils.saveToken(BaseUtils.toToken(ApiUtils.authorize()
                .getAccessToken("mobile", "password", email, password)).toBlocking().single());
    }

    /** Stores the text answers to ABC123's questions 11 and 12, as the text response screen sends them. */
    public static void answerTextQuestions(String token, int userInterviewId) {
        for (int q = 11; q <= 12; q++) {
            JsonObject a = new JsonObject();
            a.addProperty("question_id", q);
            a.addProperty("user_interview_id", userInterviewId);
            a.addProperty("type", "text");
            a.addProperty("response_body", "answer");
            JsonObject p = new JsonObject();
            p.add("answer", a);
            ApiUtils.textAnswerApi().submitTextAnswer(token, p).toBlocking().single();
        }
    }

    /** Gives the device a back camera (id 0) and a front camera (id 1). */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return true;
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Destroys the screen and runs what that posts: its snackbar is dismissed at once. The snackbar
     * manager holds a snackbar that waits behind another one only weakly, so a test makes each one
     * while no other is up, and closes a screen that still shows one before it goes on or ends.
     */
    public static void close(ActivityController<?> screen) {
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen that the given one starts, and starts it as Android would. */
    public static Activity next(Activity from, long millis) throws ClassNotFoundException {
        final ShadowActivity shadow = shadowOf(from);
        waitFor(() -> shadow.peekNextStartedActivity() != null, millis);
        Intent intent = shadow.getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The thread on which the view sends its next accessibility event (main clock moved 3 s on). */
    public static Thread accessibilityEventThread(View view) {
        final Thread[] sent = new Thread[1];
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                sent[0] = Thread.currentThread();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> sent[0] != null, 5000);
        return sent[0];
    }

    /** The texts of the screen's visible text views, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
