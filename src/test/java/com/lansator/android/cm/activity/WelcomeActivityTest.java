/*
 * Checks the welcome activity under Robolectric. One test has its sign-in link open the login
 * screen with the continue button shown and the register link gone. The other has accessibility
 * enabled before the activity is built and requires the event for the base view to be sent on the
 * main thread.
 */
package com.lansator.android.cm.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;
import com.lansator.android.cm.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen's sign-in link. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void signInLinkOpensLoginWithoutItsRegisterLink() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.goToLogin).performClick();
        // The next started screen must be the login activity, built and returned by AppRunner.
        Activity login = AppRunner.next(welcome, 1000);
        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.continueButton2).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.register).getVisibility());
    }

    @Test
    public void accessibilityFocusIsSentOnTheMainThread() {
        // Accessibility is switched on before setup, so the activity's accessibility work happens
        // while it is created.
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The thread recorded for the base view's accessibility event must be the main looper's
        // thread.
        assertEquals(Looper.getMainLooper().getThread(),
                AppRunner.accessibilityEventThread(welcome.findViewById(R.id.welcome_base)));
    }
}
