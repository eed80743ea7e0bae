package com.lansator.android.cm;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The README's start command (not part of the suite): starts the stub server, launches the app
 * as Android's launcher does, lets the splash delay pass and prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer stub = AppRunner.startStub();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup().get();
        Activity screen = AppRunner.next(splash, 15000);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppRunner.visibleTexts(screen))
            System.out.println("  " + text);
        stub.stop();
    }
}
