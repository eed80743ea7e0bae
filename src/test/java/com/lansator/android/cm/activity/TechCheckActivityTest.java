/*
 * Runs the tech check screen under Robolectric, with the microphone shadowed to a fixed peak and a
 * back and a front camera added before each test. The screen requests camera, audio recording and
 * storage permissions one after another with request codes 0, 1 and 2. The answer helper checks
 * each request and feeds back the result, granting the permission in the shadow app when it is
 * allowed. The first test walks through the whole check: front camera preview, level meter,
 * recording and playback with beat-driven bars, and the network check that ends with result 7.
 * Other tests cover leaving and returning to the screen, each refused permission's warning page,
 * and a device without a front camera.
 */
package com.lansator.android.cm.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;
import com.lansator.android.cm.netcheck.NetCheckActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tech check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TechCheckActivityTest.LoudRecorder.class)
public class TechCheckActivityTest {

    /** A microphone that hears a peak of 1000 (60 dB). */
    @Implements(MediaRecorder.class)
    public static class LoudRecorder extends ShadowMediaRecorder {
        /**
         * A fixed peak of 1000 gives 20·log10(1000) = 60 dB on the level meter.
         */
        @Implementation
        protected int getMaxAmplitude() {
            return 1000;
        }
    }

    @Before
    public void cameras() {
        AppRunner.addCameras();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly; it
     * returns null when none matches.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Clicks the view showing the given string resource; if no view shows it, the search's null
     * makes this throw.
     */
    private static void click(Activity a, int string) {
        byText(a.getWindow().getDecorView(), a.getString(string)).performClick();
    }

    /**
     * Reads the eight meter bars as a string, '#' for a bar drawn with vu_meter_full and '.'
     * otherwise. For example, "#####..." means five bars are lit.
     */
    private static String lit(Activity a) {
        StringBuilder s = new StringBuilder();
        int[] ids = {R.id.vu_1, R.id.vu_2, R.id.vu_3, R.id.vu_4, R.id.vu_5, R.id.vu_6, R.id.vu_7, R.id.vu_8};
        for (int id : ids)
            s.append(shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.vu_meter_full ? '#' : '.');
        return s.toString();
    }

    private static TechCheckActivity start() {
        return Robolectric.buildActivity(TechCheckActivity.class).setup().get();
    }

    /**
     * Checks that the last request used the expected code and permission, grants the permission in
     * the shadow app when allowed so later checks see it, then delivers the result as the system
     * would.
     */
    private static void answer(Activity a, int code, String permission, int result) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertEquals(permission, r.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        a.onRequestPermissionsResult(code, new String[]{permission}, new int[]{result});
    }

    /** The whole check: permissions, front camera preview, meter, test clip with beats, network check. */
    @Test
    public void permissionsPreviewMicTestAndNetCheckReturn7() {
        TechCheckActivity a = start();
        answer(a, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        answer(a, 1, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        answer(a, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // Firing a surface change of 480 by 720 lets the activity's surface callback start the
        // camera preview.
        shadowOf((SurfaceView) a.findViewById(R.id.surfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 720);
        Camera camera = ReflectionHelpers.getField(a, "mCamera");
        // Id 1 is the front camera added by AppRunner.addCameras, so the preview uses the front
        // camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());

        click(a, R.string.looks_good);
        // "Looks good" moves the animator to child 1, the microphone page.
        assertEquals(1, ((ViewAnimator) a.findViewById(R.id.techAnimator)).getDisplayedChild());
        // 300 ms lets the meter's timed update run and read the fixed peak.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("#####...", lit(a)); // a peak of 1000 is 60 dB

        // The same button steps through stop, play, pause and back to record, and its content
        // description tracks each state.
        View button = a.findViewById(R.id.audio_test_button);
        button.performClick();
        assertEquals(a.getString(R.string.stop), button.getContentDescription());
        button.performClick();
        assertEquals(a.getString(R.string.play), button.getContentDescription());
        // The recording's path under the files directory is registered as a 3 s clip only now,
        // just before the click that starts playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getFilesDir() + "/audiorecordtest.3gp"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        button.performClick();
        assertEquals(a.getString(R.string.pause), button.getContentDescription());
        // The visualizer is reached through two private fields, the detector and then its
        // visualizer, so fake FFT data can be fed in.
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(
                ReflectionHelpers.getField(a, "beatDetector"), "visualizer"));
        final int[] bin = {0};
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override public int getSamplingRate() {
                // Visualizer reports its sampling rate in milliHertz, so 44100000 means 44100 Hz.
                return 44100000;
            }
            @Override public int getFft(byte[] fft) {
                // In the FFT byte array, bin k's real part is at index 2k, so this puts a
                // magnitude of 100 in one chosen bin.
                fft[2 * bin[0]] = 100; // bin k is k * 44100 / 1024 Hz
                return 0;
            }
        });
        visualizer.triggerDataCapture(); // silence: the running average starts
        String[] bars = {"##......", "####....", "#######."};
        int[] bins = {5, 20, 100}; // low 215 Hz, mid 861 Hz, high 4306 Hz
        // Each capture lights one bin against the running average. Bins 5, 20 and 100 sit about 43
        // Hz apart per step, and light 2, 4 and 7 bars respectively.
        for (int i = 0; i < 3; i++) {
            bin[0] = bins[i];
            visualizer.triggerDataCapture();
            assertEquals(bars[i], lit(a));
        }
        // A fourth click stops playback and returns the button to record, without leaving the
        // screen.
        button.performClick();
        assertEquals(a.getString(R.string.record), button.getContentDescription());
        assertFalse(a.isFinishing());

        click(a, R.string.continue_txt);
        // The network check is started for a result. Sending back result code 11 makes the tech
        // check set its own result to 7 and finish.
        Intent net = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(NetCheckActivity.class.getName(), net.getComponent().getClassName());
        shadowOf(a).receiveResult(net, 11, new Intent());
        assertEquals(7, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /** Permissions granted in the dialogs, mic test left by back, screen left and shown again. */
    @Test
    public void comingBackReopensThePreviewOnTheOverview() {
        // The controller is kept so the test can drive the screen's lifecycle after setup.
        ActivityController<TechCheckActivity> screen = Robolectric.buildActivity(TechCheckActivity.class).setup();
        TechCheckActivity a = screen.get();
        answer(a, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        answer(a, 1, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        answer(a, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        Camera first = ReflectionHelpers.getField(a, "mCamera");
        click(a, R.string.looks_good);
        // Back leaves the microphone page before the screen is hidden and shown again.
        a.onBackPressed();
        // After stop, restart and resume, a different Camera object shows the camera was opened
        // anew. The animator is back on page 0, and no recorder is left.
        screen.pause().stop().restart().resume();
        assertNotSame(first, ReflectionHelpers.getField(a, "mCamera"));
        assertEquals(0, ((ViewAnimator) a.findViewById(R.id.techAnimator)).getDisplayedChild());
        assertNull(ReflectionHelpers.getField(a, "mRecorder"));
    }

    /**
     * Child 2 is the warning page; its icon is identified by the resource the drawable was created
     * from.
     */
    private static void assertWarning(Activity a, int icon, int body) {
        assertEquals(2, ((ViewAnimator) a.findViewById(R.id.techAnimator)).getDisplayedChild());
        assertEquals(icon, shadowOf(((ImageView) a.findViewById(R.id.warn_image)).getDrawable()).getCreatedFromResId());
        assertEquals(a.getString(body), ((TextView) a.findViewById(R.id.warn_body)).getText().toString());
    }

    @Test
    public void refusedPermissionsShowTheWarningWithSettingsLink() {
        TechCheckActivity a = start();
        // A refused camera request stops the flow at once and shows the camera warning.
        answer(a, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertWarning(a, R.mipmap.icon_alert_cam, R.string.allow_camera_access_body);
        // "Open settings" opens this package's app details page and finishes the screen.
        click(a, R.string.open_settings);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        assertTrue(a.isFinishing());

        a = start(); // asked once: no second request
        // A new screen after the refusal makes no request at all and shows the same warning
        // straight away.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertWarning(a, R.mipmap.icon_alert_cam, R.string.allow_camera_access_body);

        // Granting each permission in turn moves the first request along: code 1 for the
        // microphone, then code 2 for storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a = start();
        answer(a, 1, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertWarning(a, R.mipmap.icon_alert_mic, R.string.allow_mic_access_body);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a = start();
        answer(a, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertWarning(a, R.mipmap.ic_alert_storage, R.string.allow_storage_access_body);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // back camera only
        // With all permissions granted but no front camera, the screen finishes at once.
        assertTrue(start().isFinishing());
    }
}
