/*
 * Robolectric tests for the registration screen, run against a stub server that each test starts
 * and stops. Before each test the app's preferences hold the interview code "ABC123". open builds
 * the screen, with or without an invited user's details. fill types values into the form in FIELDS
 * order and presses continue, and register goes on through the terms screen. Each test then checks
 * the started screens, the field errors, the saved preferences and the users and interviews the
 * stub holds.
 */
package com.lansator.android.cm.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.ToSActivity;
import com.lansator.android.cm.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration from an invitation link. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /**
     * The order matters: fill puts its i-th value into FIELDS[i], so callers pass first name, last
     * name, e-mail, password and confirmation by position.
     */
    private static final int[] FIELDS = {R.id.firstName, R.id.lastName, R.id.email, R.id.password, R.id.confirm_password};

    private StubServer stub;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes: registration stores its questionnaire status and
     * user id here, and the tests seed and inspect it directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void start() throws Exception {
        stub = AppRunner.startStub();
        // A successful registration removes this code, and a refused one must leave it in place.
        prefs.edit().putString("interview_code", "ABC123").apply();
    }

    @After
    public void stop() {
        stub.stop();
    }

    /** The registration screen as an invitation link for this e-mail opens it (null: no extras). */
    private static ActivityController<RegistrationActivity> open(String email) {
        Intent intent = new Intent();
        // A null e-mail gives an intent with no extras, which opens the empty form.
        if (email != null) {
            Bundle user = new Bundle();
            user.putString("email", email);
            user.putString("first_name", "Ivy");
            user.putString("last_name", "Invited");
            intent.putExtra("user", user);
        }
        // setup() runs the screen through create, start and resume, so its views are ready to
        // fill.
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
    }

    /** Types the given values (null: leaves the field as it is) and clicks continue. */
    private static void fill(Activity a, String... values) {
        for (int i = 0; i < values.length; i++) {
            // A null entry skips its field, so text from an earlier fill stays, and a call with
            // fewer values leaves the later fields alone: fill(a, "Ann") sets only the first name.
            if (values[i] != null) ((TextView) a.findViewById(FIELDS[i])).setText(values[i]);
        }
        a.findViewById(R.id.continueButton).performClick();
    }

    private static Intent next(Activity a) {
        ShadowActivity shadow = shadowOf(a);
        // peek waits without consuming the start, and getNextStartedActivity then takes it, so the
        // next call to next sees the start after this one.
        assertTrue(AppRunner.waitFor(() -> shadow.peekNextStartedActivity() != null, 20000));
        return shadow.getNextStartedActivity();
    }

    /** Continues with a password, accepts the terms when the ToS screen comes. */
    private static void register(Activity a, String password) {
        fill(a, null, null, null, password, password);
        Intent tos = next(a);
        assertEquals(ToSActivity.class.getName(), tos.getComponent().getClassName());
        assertEquals(8, tos.getIntExtra("requestCode", 0));
        // Sends 8 back as the result code with an empty intent, which the screen takes as
        // acceptance: the user is then stored with tos_accepted true.
        shadowOf(a).receiveResult(tos, 8, new Intent());
    }

    private static CharSequence error(Activity a, int wrapper) {
        // Null means the wrapper shows no error.
        return ((TextInputLayout) a.findViewById(wrapper)).getError();
    }

    @Test
    public void invitedCandidateRegistersToTheDashboard() {
        // An app newer than the version the server lists is supported.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        RegistrationActivity a = open("invited@example.com").get();
        assertEquals("Ivy", ((TextView) a.findViewById(R.id.firstName)).getText().toString());
        assertEquals("invited@example.com", ((TextView) a.findViewById(R.id.email)).getText().toString());
        // An invited user's e-mail is filled in from the invitation and cannot be edited.
        assertFalse(a.findViewById(R.id.email).isEnabled());
        register(a, "Newpass12");
        assertEquals(DashboardActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A successful registration uses up the interview code.
        assertFalse(prefs.contains("interview_code"));
        assertEquals(1, prefs.getInt(CandidateMobile.QUESTIONNAIRE_STATUS, 0));
        // 3 is the user id the stub server gives the new account.
        assertEquals(3, prefs.getInt("user_id", 0));
        assertFalse(prefs.getBoolean("temp_token", true));
        JsonObject user = stub.getUser("invited@example.com");
        assertEquals("Newpass12", user.get("password").getAsString());
        assertFalse(user.get("temp_password").getAsBoolean());
        assertTrue(user.get("tos_accepted").getAsBoolean());
        // Registering also adds the user to the interview named by the stored code.
        assertNotNull(stub.getUserInterview("invited@example.com", "ABC123"));
    }

    @Test
    public void titleGetsTheAccessibilityFocusOnTheMainThread() {
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        // With accessibility turned on, the event that focuses the title must come from the main
        // looper's thread.
        assertSame(Looper.getMainLooper().getThread(),
                AppRunner.accessibilityEventThread(open(null).get().findViewById(R.id.registration_title)));
    }

    @Test
    public void fieldChecksMarkTheirFieldInOrder() {
        RegistrationActivity a = open(null).get();
        // With every field empty, only the first field is marked: each click reports the first
        // check that fails.
        fill(a, "", "", "", "", "");
        assertEquals(app.getString(R.string.empty_edit_uppercase), error(a, R.id.firstNameWrapper));
        fill(a, "Ann");
        assertNull(error(a, R.id.firstNameWrapper));
        assertEquals(app.getString(R.string.empty_edit_uppercase), error(a, R.id.lastNameWrapper));
        fill(a, null, "Lee");
        assertEquals(app.getString(R.string.empty_edit_uppercase), error(a, R.id.emailWrapper));
        // "ann@example" passes the empty check here, and its format is rejected only at the end
        // (see below), after all the fields are filled.
        fill(a, null, null, "ann@example");
        assertEquals(app.getString(R.string.empty_edit_uppercase), error(a, R.id.passwordWrapper));
        fill(a, null, null, null, "password");
        // "password" is refused as too short, while "Newpass12" passes the next step.
        assertEquals(app.getString(R.string.short_password), error(a, R.id.passwordWrapper));
        fill(a, null, null, null, "Newpass12");
        assertEquals(app.getString(R.string.empty_edit_uppercase), error(a, R.id.confirmPasswordWrapper));
        fill(a, null, null, null, null, "Newpass12");
        // With all five fields filled, the e-mail format is checked before the confirmation.
        assertEquals(app.getString(R.string.ivalid_email), error(a, R.id.emailWrapper));
        fill(a, null, null, "ann@example.com", null, "Newpass13");
        assertEquals(app.getString(R.string.confirm_password_wrong_uppercase), error(a, R.id.confirmPasswordWrapper));
        // No screen was started by any of the refused attempts.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void takenEmailAndClosedInterviewShowTheirMessage() {
        // Two cases: a candidate the server already knows with code ABC123, and a new user with
        // the closed interview CLS999.
        for (String[] c : new String[][]{{"ABC123", "candidate@example.com"}, {"CLS999", "new@example.com"}}) {
            prefs.edit().putString("interview_code", c[0]).apply();
            ActivityController<RegistrationActivity> screen = open(c[1]);
            RegistrationActivity a = screen.get();
            register(a, "Newpass12");
            // The expected message follows from the case's interview code.
            String text = app.getString(c[0].equals("ABC123") ? R.string.user_exists : R.string.completed_interview_uppercase);
            assertTrue(text, AppRunner.waitFor(() -> AppRunner.visibleTexts(a).contains(text), 20000));
            assertNull(shadowOf(a).getNextStartedActivity());
            // A refused registration keeps the interview code.
            assertEquals(c[0], prefs.getString("interview_code", null));
            // Closes the screen before the next case opens a new one.
            AppRunner.close(screen);
        }
        // Neither case stored a questionnaire status.
        assertEquals(0, prefs.getInt(CandidateMobile.QUESTIONNAIRE_STATUS, 0));
    }
}
