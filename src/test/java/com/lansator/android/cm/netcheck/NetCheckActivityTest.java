/*
 * Runs the network check screen against the stub's upload server after a sign-in made in setUp,
 * and checks its speed rating and result. The check uploads a test recording under the interview
 * code set in setUp, rates the speed in an info label and deletes the recording, which
 * heldTestFiles confirms by asking the upload server directly with its own session. One test also
 * forces the access token to be refreshed and recreates the screen mid-check; the other starts
 * with no network, retries, and uses a token that cannot reach the upload server to get a poor
 * rating.
 */
package com.lansator.android.cm.netcheck;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Network check against the stub upload server. */
@RunWith(RobolectricTestRunner.class)
public class NetCheckActivityTest {

    private StubServer stub;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void signIn() throws Exception {
        stub = AppRunner.startStub();
        AppRunner.signIn("candidate@example.com", "Password1");
        // The interview code names the upload folder that heldTestFiles asks about.
        prefs.edit().putString("user_interview_code", "ABC123").apply();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static boolean rated(Activity a) {
        // The label shows check_speed while the check runs, so any other text means a rating
        // arrived; the wait gives up after 10 seconds.
        return AppRunner.waitFor(() -> !((TextView) a.findViewById(R.id.infoLabel)).getText().toString()
                .equals(a.getString(R.string.check_speed)), 10000);
    }

    /** What the upload server still holds of the test recording, asked as the app asks it. */
    private String heldTestFiles() throws Exception {
        // Every request from this client carries basic credentials, added by the interceptor.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
                .newBuilder().header("Authorization", Credentials.basic("impala", "impala-secret")).build())).build();
        Response hello = client.newCall(new Request.Builder().url(stub.baseUrl() + "impala/hello").build()).execute();
        // Keeps only the name=value part of the session cookie, dropping its attributes after the
        // first semicolon.
        String cookie = hello.header("Set-Cookie").split(";")[0];
        hello.close();
        return client.newCall(new Request.Builder().header("Cookie", cookie)
                .url(stub.baseUrl() + "impala/state/candidate_mobile%2FABC123/test").build()).execute().body().string();
    }

    @Test
    public void uploadsAreTimedAndDeletedAcrossRotationAndReadyReturns11() throws Exception {
        String expired = prefs.getString("access_token", null);
        // An expiry of 0 marks the token as expired, so the check has to refresh it before
        // uploading.
        prefs.edit().putLong("expires_at", 0L).apply(); // signed in more than two hours ago
        ActivityController<NetCheckActivity> controller = Robolectric.buildActivity(NetCheckActivity.class).setup();
        // Recreating right after setup checks that the check in flight still finishes on the new
        // screen.
        controller.recreate();
        Activity a = controller.get();
        assertTrue(rated(a));
        String rating = ((TextView) a.findViewById(R.id.infoLabel)).getText().toString();
        // Only a strong or good rating is accepted from the local stub.
        assertTrue(rating, rating.equals(a.getString(R.string.speed_strong)) || rating.equals(a.getString(R.string.speed_good)));
        // An empty multi list means the test uploads were deleted after timing.
        assertTrue(heldTestFiles(), heldTestFiles().contains("\"multi\":[]"));
        assertFalse(expired.equals(prefs.getString("access_token", null))); // refreshed
        View ready = a.findViewById(R.id.readyButton);
        assertTrue(ready.isEnabled());
        ready.performClick();
        // The ready button ends the screen with result code 11.
        assertEquals(11, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void noNetworkOffersRetryAndAFailedCheckRatesPoorWithAlert() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored before the retry.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<NetCheckActivity> controller = Robolectric.buildActivity(NetCheckActivity.class).setup();
        Activity a = controller.get();
        View retry = a.findViewById(R.id.retryButton);
        List<String> texts = AppRunner.visibleTexts(a);
        assertTrue(texts.toString(), texts.contains(a.getString(R.string.no_connection)));
        // With no connection, retry is shown and enabled while ready stays disabled.
        assertTrue(retry.getVisibility() == View.VISIBLE && retry.isEnabled());
        assertFalse(a.findViewById(R.id.readyButton).isEnabled());

        shadowOf(cm).setActiveNetworkInfo(network);
        // This token cannot reach the upload server, so the check fails.
        prefs.edit().putString("access_token", "revoked").apply(); // the check cannot reach the upload server
        retry.performClick();
        // Retry shows check_speed again right away, before any rating.
        assertTrue(AppRunner.visibleTexts(a).contains(a.getString(R.string.check_speed)));
        assertTrue(rated(a));
        // The condition never holds, so this just waits the full 500 ms before the label and alert
        // are read again.
        AppRunner.waitFor(() -> false, 500);
        texts = AppRunner.visibleTexts(a);
        assertTrue(texts.toString(), texts.contains(a.getString(R.string.speed_poor)));
        assertTrue(texts.toString(), texts.contains(a.getString(R.string.poor_connection_alert)));
        // Even after a poor rating, ready is enabled.
        assertTrue(a.findViewById(R.id.readyButton).isEnabled());
        AppRunner.close(controller);
    }
}
