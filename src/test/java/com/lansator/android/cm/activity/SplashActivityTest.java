/*
 * Checks where the splash screen sends each launch, given the launch intent and the "cmPrefsFile"
 * preferences. The launch helper builds the screen, waits until it has both started the next
 * screen and begun finishing, and returns the started intent. Covered cases are a fresh install,
 * invitation deep links with and without a temporary password or email, a demo environment flag,
 * and a link without a source. The last two cases are a stored questionnaire status and the
 * migration of an older status key. Tests that write preferences do so before launch, because the
 * screen reads them while routing.
 */
package com.lansator.android.cm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.dashboard.DashboardActivity;
import com.lansator.android.cm.login.LoginActivity;
import com.lansator.android.cm.registration.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * An invitation link whose path carries the interview code and whose query carries the source
     * plus a percent-encoded email and names; appending "&temp_password=true" selects
     * registration.
     */
    static final String LINK = "cmapp://invite/ABC123?source=email&email=new%40example.com"
            + "&first_name=Ann%20Marie&last_name=Smith";

    /**
     * The same preferences file the splash screen reads and writes, used here both to seed state
     * and to check what the screen stored.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    /**
     * Routing happens after the splash delay, so the helper runs the main looper for up to 15 s
     * until a screen has started and the splash is finishing.
     */
    private Intent launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        final ShadowActivity shadow = shadowOf(splash);
        assertTrue(AppRunner.waitFor(() -> shadow.peekNextStartedActivity() != null
                && splash.isFinishing(), 15000));
        return shadow.getNextStartedActivity();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void freshInstallOpensWelcome() {
        assertEquals(WelcomeActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
    }

    @Test
    public void invitationWithTempPasswordOpensRegistrationWithTheUser() {
        Intent next = launch(link(LINK + "&temp_password=true"));
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        Bundle user = next.getBundleExtra("user");
        // The email keeps its "%40" encoding, while the first name's "%20" arrives as a space.
        assertEquals("new%40example.com", user.getString("email"));
        assertEquals("Ann Marie", user.getString("first_name"));
        assertEquals("Smith", user.getString("last_name"));
        assertEquals("ABC123", prefs.getString("interview_code", null));
    }

    @Test
    public void invitationWithoutTempPasswordOpensLogin() {
        Intent next = launch(link(LINK));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Smith", next.getBundleExtra("user").getString("last_name"));
    }

    @Test
    public void invitationWithoutEmailOpensRegistrationWithoutExtras() {
        // With no email there is no user bundle, and "environment=demo" sets the DEMO_ENV flag.
        Intent next = launch(link("cmapp://invite/ABC123?source=email&environment=demo"));
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("user"));
        assertTrue(prefs.getBoolean(CandidateMobile.DEMO_ENV, false));
    }

    @Test
    public void linkWithoutSourceIsANormalLaunch() {
        // A stale code is stored first, to show that a link with no source removes the stored
        // interview code rather than saving a new one.
        prefs.edit().putString("interview_code", "OLD").apply();
        Intent next = launch(link("cmapp://invite/ABC123?email=new%40example.com"));
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.contains("interview_code"));
    }

    @Test
    public void signedInOpensDashboard() {
        // A QUESTIONNAIRE_STATUS of 1 sends the user to the dashboard even when an invitation link
        // is present.
        prefs.edit().putInt(CandidateMobile.QUESTIONNAIRE_STATUS, 1).apply();
        assertEquals(DashboardActivity.class.getName(), launch(link(LINK)).getComponent().getClassName());
    }

    @Test
    public void oldAppStatusIsMigrated() {
        // The old "app_status" value 3 is turned into QUESTIONNAIRE_STATUS 1 and the old key is
        // removed.
        prefs.edit().putInt("app_status", 3).apply();
        assertEquals(DashboardActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
        assertFalse(prefs.contains("app_status"));
        assertEquals(1, prefs.getInt(CandidateMobile.QUESTIONNAIRE_STATUS, 0));
    }
}
