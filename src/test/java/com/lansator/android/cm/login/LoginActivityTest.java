/*
 * Exercises the sign-in screen against a stub server: successful sign-in leads to the dashboard or
 * to the terms screen and leaves user data in shared preferences, while field checks and failed
 * sign-ins show their messages. Helpers type the email and password and press continue, then wait
 * up to 20 seconds for either a started activity or a visible text, because the request completes
 * asynchronously. Failed attempts reuse the failed controller field, and each new attempt closes
 * the previous screen before building a new one. Other tests cover a presenter fed a failing
 * model, accessibility focus, the forgot-password and register links, and keeping the presenter
 * across recreation.
 */
package com.lansator.android.cm.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.ToSActivity;
import com.lansator.android.cm.beans.User;
import com.lansator.android.cm.dashboard.DashboardActivity;
import com.lansator.android.cm.registration.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;

import rx.Observable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer stub;
    /**
     * Holds the screen of the most recent failed attempt so it can be closed before the next one
     * is built and at the end of a test.
     */
    private ActivityController<LoginActivity> failed;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app fills in on sign-in, read here to check what was stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void start() throws Exception {
        stub = AppRunner.startStub();
    }

    @After
    public void stop() {
        stub.stop();
    }

    private static LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Typing alone starts nothing; the continue click runs the field checks and, if they pass, the
     * sign-in request.
     */
    private static void type(Activity a, String email, String password) {
        ((TextView) a.findViewById(R.id.firstNameEditText1)).setText(email);
        ((TextView) a.findViewById(R.id.lastNameEditText1)).setText(password);
        a.findViewById(R.id.continueButton2).performClick();
    }

    /** Signs in with these values and returns the class name of the next screen. */
    private static String signIn(Activity a, String email, String password) {
        type(a, email, password);
        ShadowActivity shadow = shadowOf(a);
        // peek leaves the started intent in place, so the next line can still take it.
        assertTrue(AppRunner.waitFor(() -> shadow.peekNextStartedActivity() != null, 20000));
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    /** Signs in with these values and waits for the snackbar's text. */
    private LoginActivity failSignIn(String email, String password, int message) {
        // Closes the screen from the previous attempt before a new one is built, so several
        // attempts can run in one test.
        if (failed != null) AppRunner.close(failed);
        failed = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        LoginActivity a = failed.get();
        type(a, email, password);
        String text = app.getString(message);
        assertTrue(text, AppRunner.waitFor(() -> AppRunner.visibleTexts(a).contains(text), 20000));
        // Besides the message, a failed attempt must start no further screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        return a;
    }

    private static CharSequence error(Activity a, int wrapper) {
        return ((TextInputLayout) a.findViewById(wrapper)).getError();
    }

    @Test
    public void candidateSignsInToTheDashboard() {
        LoginActivity a = open(new Intent());
        // The trailing space in the email still leads to the dashboard.
        assertEquals(DashboardActivity.class.getName(), signIn(a, "candidate@example.com ", "Password1"));
        assertTrue(a.isFinishing());
        // After a successful sign-in, the questionnaire status, user id, role, temporary-token
        // flag and a non-empty access token are all stored.
        assertEquals(1, prefs.getInt(CandidateMobile.QUESTIONNAIRE_STATUS, 0));
        assertEquals(1, prefs.getInt("user_id", 0));
        assertEquals("candidate", prefs.getString("role", null));
        assertFalse(prefs.getBoolean("temp_token", true));
        assertTrue(prefs.getString("access_token", "").length() > 0);
    }

    @Test
    public void fieldChecksMarkTheirField() {
        LoginActivity a = open(new Intent());
        type(a, "", "x");
        assertEquals(app.getString(R.string.empty_edit_uppercase), error(a, R.id.firstNameWrapper1));
        type(a, "candidate@example", "x");
        assertEquals(app.getString(R.string.ivalid_email), error(a, R.id.firstNameWrapper1));
        // A password of one space counts as empty, and fixing the email clears the error on its
        // field.
        type(a, "candidate@example.com", " ");
        assertEquals(app.getString(R.string.empty_edit_uppercase), error(a, R.id.lastNameWrapper1));
        assertNull(error(a, R.id.firstNameWrapper1));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failuresShowTheirMessage() {
        failSignIn("candidate@example.com", "wrong", R.string.email_error_uppercase);
        failSignIn("employer@example.com", "Password1", R.string.user_is_not_candidate);

        // Lowering the installed version code to 0 makes the server answer with the
        // unsupported-version message; it is set back to 1 so the later attempt in this test can
        // reach the connection check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        LoginActivity a = failSignIn("candidate@example.com", "Password1", R.string.unsupported_warning);
        // The button stays disabled after the unsupported-version message.
        assertFalse(a.findViewById(R.id.continueButton2).isEnabled());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;

        // With no active network, sign-in stops with the no-connection message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        failSignIn("candidate@example.com", "Password1", R.string.no_connection);
        // None of the failed attempts stored a questionnaire status.
        assertEquals(0, prefs.getInt(CandidateMobile.QUESTIONNAIRE_STATUS, 0));
        AppRunner.close(failed);
    }

    @Test
    public void userWithoutRoleOrTermsFlagIsNotACandidate() throws Exception {
        stub.stop();
        // The stub is restarted from these two strings, and the sign-in that succeeded before must
        // now be refused as not a candidate.
        stub = AppRunner.startStub("\"role\": \"candidate\", \"tos_accepted\": true, ", "");
        failSignIn("candidate@example.com", "Password1", R.string.user_is_not_candidate);
        AppRunner.close(failed);
    }

    @Test
    public void failureWithoutAMessageShowsTheGeneralError() {
        failed = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        // The anonymous model overrides a package-private method, so it only compiles from a test
        // in the same package.
        LoginPresenter presenter = new LoginPresenter(new LoginModel() {
            @Override
            Observable<User> login(String email, String password) {
                // An IOException has no message from the server, so the screen falls back to the
                // general error text.
                return Observable.error(new IOException());
            }
        });
        // The view is bound before the fields are set and login is called, so the error has a
        // screen to show on.
        presenter.bindView(failed.get());
        presenter.setEmail("candidate@example.com");
        presenter.setPassword("Password1");
        presenter.login();
        String text = app.getString(R.string.receiving_error_warn);
        assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(failed.get()).contains(text), 20000));
        AppRunner.close(failed);
    }

    @Test
    public void titleGetsTheAccessibilityFocusOnTheMainThread() {
        // Accessibility must be enabled, or no accessibility event is sent at all.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        assertSame(Looper.getMainLooper().getThread(),
                AppRunner.accessibilityEventThread(open(new Intent()).findViewById(R.id.signTitle)));
    }

    @Test
    public void termsAreShownAndTheirAcceptanceRecorded() {
        LoginActivity a = open(new Intent());
        // This user must accept the terms first, so sign-in goes to the terms screen and not the
        // dashboard.
        assertEquals(ToSActivity.class.getName(), signIn(a, "invited@example.com", "Temp0rary9"));
        // Nothing is stored for the questionnaire until the terms are settled.
        assertEquals(0, prefs.getInt(CandidateMobile.QUESTIONNAIRE_STATUS, 0));
        Intent tos = shadowOf(a).getNextStartedActivityForResult().intent;
        // Result code 9 from the terms screen counts as acceptance: the dashboard opens, the stub
        // records it for this user and the tos flag is stored.
        shadowOf(a).receiveResult(tos, 9, new Intent());
        ShadowActivity shadow = shadowOf(a);
        assertTrue(AppRunner.waitFor(() -> shadow.peekNextStartedActivity() != null, 20000));
        assertEquals(DashboardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(stub.isTosAccepted("invited@example.com"));
        assertTrue(prefs.getBoolean("tos", false));
    }

    @Test
    public void withoutATermsDocumentSignInGoesOn() {
        // OkHttp resolves the dot segment, the terms check (a plain HEAD request) keeps it: the
        // stub has no document at that path.
        System.setProperty("cm.tti_server", stub.baseUrl() + "x/../");
        LoginActivity a = open(new Intent());
        // The same user who otherwise sees the terms goes straight to the dashboard, and no
        // acceptance is recorded.
        assertEquals(DashboardActivity.class.getName(), signIn(a, "invited@example.com", "Temp0rary9"));
        assertFalse(stub.isTosAccepted("invited@example.com"));
    }

    @Test
    public void forgotPasswordAndRegisterLinks() {
        Bundle user = new Bundle();
        user.putString("email", "jane@example.com");
        // An email handed over in the user bundle is filled in and its field is disabled.
        LoginActivity a = open(new Intent().putExtra("user", user));
        assertEquals("jane@example.com", ((TextView) a.findViewById(R.id.firstNameEditText1)).getText().toString());
        assertFalse(a.findViewById(R.id.firstNameWrapper1).isEnabled());

        a.findViewById(R.id.forgotTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().startsWith("https://"));

        a.findViewById(R.id.register).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jane@example.com", next.getBundleExtra("user").getString("email"));
        // The email is passed on to registration, and the sign-in screen finishes.
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationDuringSignInKeepsThePresenterAndItsRequest() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        // The presenter is private, so it is read through reflection before and after recreation.
        Field presenter = LoginActivity.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        Object before = presenter.get(c.get());
        // The sign-in request is sent before recreation and must still end on the dashboard
        // afterwards.
        type(c.get(), "candidate@example.com", "Password1");
        c.recreate();
        LoginActivity a = c.get();
        // The same presenter object survives recreation, and the typed email and password are
        // shown again.
        assertSame(before, presenter.get(a));
        assertEquals("candidate@example.com", ((TextView) a.findViewById(R.id.firstNameEditText1)).getText().toString());
        assertEquals("Password1", ((TextView) a.findViewById(R.id.lastNameEditText1)).getText().toString());
        ShadowActivity shadow = shadowOf(a);
        assertTrue(AppRunner.waitFor(() -> shadow.peekNextStartedActivity() != null, 20000));
        assertEquals(DashboardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
