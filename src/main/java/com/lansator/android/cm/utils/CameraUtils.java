/*
 * Opens the device's front camera and turns it into a configured video recorder. prepareCamera
 * must run first: it opens the first front-facing camera and tries to set a 720x480 preview. Its
 * Camera is then passed to prepareVideoCamera, which unlocks it, hands it to a MediaRecorder with
 * the best available quality profile, and sets the output file and an orientation hint from the
 * display rotation. The Context kept by the constructor is used only to read that rotation, and
 * the caller owns both the returned Camera and MediaRecorder.
 */
package com.lansator.android.cm.utils;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.exception.FrontCameraNotFoundException;

import java.util.List;

public class CameraUtils {
    private Context context;

    public CameraUtils(Context context) {
        this.context = context;
    }

    public Camera prepareCamera() throws RuntimeException, FrontCameraNotFoundException {
        Camera camera = null;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i=0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // The camera == null test keeps the first front-facing camera found and stops later
            // ones from being opened. With no cameras at all, or none facing front, the exception
            // below is thrown. Camera.open can itself throw a RuntimeException, for example when
            // the camera is in use.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && camera == null) {
                // open camera
                camera = Camera.open(i);
                choosePreviewSize(camera, 720, 480);
            }
        }
        if (camera == null) {
            throw new FrontCameraNotFoundException("Device doesn't have front camera");
        }
        return camera;
    }

    /**
     * Sets the preview size only when the exact width and height are listed as supported;
     * otherwise the camera keeps its current preview size.
     */
    private void choosePreviewSize(Camera camera, int width, int height) {
        // the camera instance we obtained earlier
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        for(Camera.Size size : supportedPreviewSizes){
            if(size.width==width && size.height==height) {
                parameters.setPreviewSize(width, height);
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    camera.release();
                    if (CandidateMobile.TTI_DEBUG) {
                        e.printStackTrace();
                    }
                    // The released camera must not reach the caller.
                    throw new RuntimeException(e);
                }
                break;
            }
        }
    }

    public MediaRecorder prepareVideoCamera(Camera camera, Surface surface, String path) throws Exception {

        // Sources are set before setProfile, which fixes the output format and encoders, and the
        // output file is set after the format, with prepare() last. MediaRecorder rejects these
        // calls in another order.
        MediaRecorder mediaRecorder = new MediaRecorder();

        // Before VideoRecorder can record, camera must be unlocked for use by it.
        camera.unlock();

        // VideoRecorder tells Camera what this media will be used
        mediaRecorder.setCamera(camera);

        // VideoRecorder tells Camera where to get the images.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);


        // profile : compression. QUALITY_480P with tuned settings when available, otherwise the next available profile.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            // 512000 bps video and 131072 bps audio override the device's 480p defaults; the other
            // profiles are used unchanged.
            profile.videoBitRate = 512000; // setting to sacrifice quality for size
            profile.videoCodec = MediaRecorder.VideoEncoder.H264;
            profile.videoFrameRate = 30;
            profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            profile.audioBitRate = 131072;
            mediaRecorder.setProfile(profile);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
            mediaRecorder.setProfile(profile);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA)) {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
            mediaRecorder.setProfile(profile);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF)) {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF);
            mediaRecorder.setProfile(profile);
        } else {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            mediaRecorder.setProfile(profile);
        }

        // set output file
        mediaRecorder.setOutputFile(path);
        // Display rotation 270 gives a hint of 180 and every other rotation gives 0. The two
        // values are swapped on models whose name contains the string checked here.
        if (getRotation() == Surface.ROTATION_270) {
            mediaRecorder.setOrientationHint(Build.MODEL.contains("Nexus 6") ? 0 : 180);
        } else {
            mediaRecorder.setOrientationHint(Build.MODEL.contains("Nexus 6") ? 180 : 0);
        }

        // prepare() can throw, for instance with an unwritable path, which is why the method
        // declares Exception.
        mediaRecorder.prepare();

        return mediaRecorder;
    }

    public int getRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

}
