/*
 * Drives the video answer flow through its two screens, the intro that checks permissions and free
 * space and the recording screen, plus the orientation warning they share. Each test gets a fresh
 * stub server, a 480p camcorder profile for camera 0, mounted storage with plenty of free blocks
 * and an accelerometer registered with the sensor service. Screens start from the same question
 * extras, so the question id 13 shows up in the file names and result intents. Private presenter
 * and model state is read through reflection, and the main looper is idled by hand so posted
 * timers and sensor callbacks run.
 */
package com.lansator.android.cm.interview.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ViewAnimator;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video recording (video intro, recording screen) and the orientation warning. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {
    /**
     * Shared by the helpers that reach the sensor and vibrator services and by the file checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        // Stopped again in tearDown, so every test starts with a fresh server.
        stub = AppRunner.startStub();
        AppRunner.addCameras();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                60, CamcorderProfile.QUALITY_480P, 2, 2, 512000, 30, 720, 480, 3, 128000, 44100, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks, enough for a recording to go ahead;
        // introWarnsWithoutCameraPermissionOrSpace lowers the available count to get the storage
        // warning.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Kept in a field because turn() must name this sensor in its events, and one test later
        // removes it again.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The extras OverviewActivity.forward gives ABC123's video question. */
    private static Intent question() {
        // The id 13 is what the recording screen uses for its file names and hands back in its
        // result, which answerIsRecordedWithTheFrontCameraAndItsIdGoesBack checks.
        return new Intent().putExtra("type", "video").putExtra("id", 13).putExtra("duration", 60)
                .putExtra("prep_time", 30).putExtra("current", 2).putExtra("total", 3)
                .putExtra("body", "Tell us about yourself.");
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Turns the device: the accelerometer's x and y as the OrientationEventListener reads them. */
    private void turn(float x, float y) {
        // A third value of 0 leaves only x and y to decide the heading: x at -9.8 with y at 0
        // reads as a landscape turn, and y at 9.8 with x at 0 reads as portrait.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, 0}).build());
        // Gives the listener's posted work 200 ms to run, so the preview rotation or warning
        // change can be asserted right after the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass makes this throw NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void answerIsRecordedWithTheFrontCameraAndItsIdGoesBack() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A leftover upload part in the question's private directory, which opening the recording
        // screen is expected to delete.
        File stale = new File(context.getDir("13", Context.MODE_PRIVATE), "13.mp4.part1of2.up");
        assertTrue(stale.createNewFile());

        VideoResponseIntroActivity intro = Robolectric.buildActivity(VideoResponseIntroActivity.class, question()).setup().get();
        intro.findViewById(R.id.videoResponse).performClick();
        // The click starts the recording screen straight away only because all three permissions
        // were granted first.
        Intent recIntent = shadowOf(intro).getNextStartedActivity();
        assertEquals(VideoResponseActivity.class.getName(), recIntent.getComponent().getClassName());

        VideoResponseActivity rec = Robolectric.buildActivity(VideoResponseActivity.class, recIntent).setup().get();
        assertFalse(stale.exists());
        // The presenter's model owns the camera and recorder, so both are taken from there to be
        // checked through their shadows.
        Object model = field(field(rec, "presenter"), "model");
        Camera camera = (Camera) field(model, "camera");
        // Camera id 1 is the camera this test expects the recording screen to open.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The preview starts only once the surface reports a 720 by 480 size, so this call must
        // come before the isPreviewing check.
        shadowOf((SurfaceView) rec.findViewById(R.id.saveSurfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(0, 720, 480);
        assertTrue(shadowOf(camera).isPreviewing());
        // Turned to the 90 heading, the preview follows before recording starts.
        turn(-9.8f, 0);
        // With the device turned by turn(-9.8f, 0), the preview's display orientation is expected
        // to be 180.
        assertEquals(180, shadowOf(camera).getDisplayOrientation());

        rec.findViewById(R.id.saveButton1).performClick();
        // 4500 ms lets the start countdown finish, so the recorder is in its recording state when
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        MediaRecorder recorder = (MediaRecorder) field(model, "mediaRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        // The output file is named after the question id 13 and sits in the app's files directory.
        assertEquals(new File(context.getFilesDir(), "13.mp4").getAbsolutePath(), shadowRecorder.getOutputPath());
        assertTrue(AppRunner.visibleTexts(rec).contains(context.getString(R.string.recording)));

        // The stop button is a different view from the start button saveButton1.
        rec.findViewById(R.id.saveButton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(rec.isFinishing());
        // The recording screen ends with result code 8 and the question id in its result intent.
        assertEquals(8, shadowOf(rec).getResultCode());
        assertEquals(13, shadowOf(rec).getResultIntent().getIntExtra("id", 0));

        // Hands the recording screen's result back to the intro, which then ends with code 6 and
        // passes the same id on.
        shadowOf(intro).receiveResult(recIntent, 8, shadowOf(rec).getResultIntent());
        assertTrue(intro.isFinishing());
        assertEquals(6, shadowOf(intro).getResultCode());
        assertEquals(13, shadowOf(intro).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void introWarnsWithoutCameraPermissionOrSpace() {
        VideoResponseIntroActivity intro = Robolectric.buildActivity(VideoResponseIntroActivity.class, question()).setup().get();
        intro.findViewById(R.id.videoResponse).performClick();
        // Without a prior grant, the click asks for the camera permission first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(intro).getNextStartedActivity(); // the system's permission dialog
        intro.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Once permission is denied, the animator shows its second child, which holds the camera
        // access hint.
        assertEquals(1, ((ViewAnimator) intro.findViewById(R.id.introAnimator)).getDisplayedChild());
        assertTrue(AppRunner.visibleTexts(intro).contains(context.getString(R.string.allow_camera_access)));

        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only 2000 blocks are left available, which the intro treats as too little space to
        // record.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 2000, 2000);
        intro = Robolectric.buildActivity(VideoResponseIntroActivity.class, question()).setup().get();
        intro.findViewById(R.id.videoResponse).performClick();
        // No recording screen is started when space is short.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
        assertTrue(AppRunner.visibleTexts(intro).contains(context.getString(R.string.storage_warning)));
    }

    @Test
    public void portraitShowsTheOrientationWarningWithAVibration() {
        Activity intro = Robolectric.buildActivity(VideoResponseIntroActivity.class, question()).setup().get();
        View warning = intro.findViewById(R.id.orientationWarningView);
        turn(0, 9.8f);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.owRightText).getVisibility());
        // The vibration lasted 250 ms when the warning appeared.
        assertEquals(250, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        turn(9.8f, 0);
        assertEquals(View.GONE, warning.getVisibility());
        // warnings turned off while the overlay shows (as at the start of recording) hide it
        turn(0, 9.8f);
        ((OrientationWarningView) warning).canDisplayWarning(false);
        // Turning the device back to portrait before the call puts the overlay back on screen, so
        // this checks that turning warnings off also hides a warning that is already showing.
        assertEquals(View.GONE, warning.getVisibility());

        // a device whose sensor cannot tell its orientation gets no warning
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).removeSensor(accelerometer);
        // A fresh intro built after the sensor is gone gets no orientation readings at all.
        intro = Robolectric.buildActivity(VideoResponseIntroActivity.class, question()).setup().get();
        // Waits as long as turn() would, so a warning posted late would already be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, intro.findViewById(R.id.orientationWarningView).getVisibility());
    }

    /** Start tapped before the recorder is ready: the 3-2-1 count runs all the same. */
    @Test
    public void startBeforeTheRecorderIsReadyCountsDown() {
        // The screen is opened straight from the question extras and no surface size is ever sent,
        // so the recorder is not ready when Start is tapped.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity rec = Robolectric.buildActivity(VideoResponseActivity.class, question()).setup().get();
        rec.findViewById(R.id.saveButton1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms the countdown is expected to show 2.
        assertTrue(AppRunner.visibleTexts(rec).contains("2"));
    }
}
