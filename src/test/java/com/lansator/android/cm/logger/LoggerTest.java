/*
 * Checks that remote log lines reach the stub server in a fixed format, first with no one signed
 * in and then with a stored access token. Each line starts with a client tag and the level and
 * names the device id and the tag; the device id is kept in shared preferences and used again for
 * later lines. Lines are sent asynchronously, so each check polls the stub's list of received
 * lines for up to 20 seconds.
 */
package com.lansator.android.cm.logger;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.api.ApiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Remote log lines reach v3/mobile/logs. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private StubServer stub;
    /**
     * The same preferences file the app writes, read here for the device id and written to set up
     * sign-in state.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        stub = AppRunner.startStub();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void signedOutLogGoesWithAClientToken() {
        Logger.log("Splash", "started", Logger.LogLevel.WARNING);
        assertTrue(AppRunner.waitFor(() -> stub.getLogLines().size() == 1, 20000));
        String line = stub.getLogLines().get(0);
        // Only the start and end are fixed, because the device id in between is generated.
        assertTrue(line, line.startsWith("[CX|Android|v1.0 build 1]:[WARNING][device_id:'"));
        assertTrue(line, line.endsWith(", tag:'Splash'] - started"));
        // the device id is made once and then only referred to
        String uuid = prefs.getString("UUID", null);
        Logger.log("Splash", "again", Logger.LogLevel.ERROR);
        assertTrue(AppRunner.waitFor(() -> stub.getLogLines().size() == 2, 20000));
        assertEquals("[CX|Android|v1.0 build 1]:[ERROR][device_id:'" + uuid + "', tag:'Splash'] - again",
                stub.getLogLines().get(1));
    }

    @Test
    public void signedInLogUsesTheStoredToken() throws Exception {
        // An access token the stub does not recognise, set before the first log call.
        prefs.edit().putString("access_token", "unknown").apply();
        Logger.log("Login", "refused", Logger.LogLevel.INFO);
        // Signs in against the stub with real credentials to get a token it accepts.
        String token = ApiUtils.authorize()
                .getAccessToken("mobile", "password", "candidate@example.com", "Password1")
                .toBlocking().first().getAccessToken();
        // The company id is expected in the line, the secure token must never appear in it.
        prefs.edit().putString("access_token", token).putInt("user_company_id", 7).putString("secure_token", "s3cr3t").apply();
        Logger.log("Login", "signed in", Logger.LogLevel.INFO);
        // Exactly one line is waited for, so the line logged under the unknown token must not have
        // arrived.
        assertTrue(AppRunner.waitFor(() -> stub.getLogLines().size() == 1, 20000));
        String line = stub.getLogLines().get(0);
        assertTrue(line, line.endsWith(", user_company_id:7, tag:'Login'] - signed in"));
        assertFalse(line.contains("refused"));
        assertFalse(line, line.contains("s3cr3t"));
    }
}
