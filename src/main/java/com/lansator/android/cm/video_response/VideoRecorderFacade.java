package com.lansator.android.cm.video_response;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.utils.CameraUtils;
import com.lansator.android.cm.utils.Rotation;

/**
 * Front camera preview and MediaRecorder behind one model. All calls come from the main thread.
 * The preview starts on the first surface's surfaceChanged (or at once when its surface is
 * already valid); the recorder writes to the path given to init.
 */
public class VideoRecorderFacade implements VideoResponseModel {
    private CameraUtils cameraUtils;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private SurfaceHolder holder;
    private SurfaceHolder.Callback callback;
    private boolean previewing = false;
    private String path;
    private Rotation rotation;

    @Override
    public void init(String path, boolean reversed, OnRecorderInitializedListener listener) {
        this.path = path;
        // Same values as OrientationWarningView signals for the 90 heading (reversed) and away from it.
        boolean nexus = Build.MODEL.contains("Nexus 6");
        rotation = reversed ? (nexus ? Rotation.ROTATION_270 : Rotation.ROTATION_180) : (nexus ? Rotation.ROTATION_180 : Rotation.NORMAL);
        cameraUtils = new CameraUtils(CandidateMobile.getContext());
        listener.onRecorderInitialized(openCamera());
    }

    private boolean openCamera() {
        try {
            camera = cameraUtils.prepareCamera();
            return true;
        } catch (Exception e) {
            if (CandidateMobile.TTI_DEBUG) {
                e.printStackTrace();
            }
            camera = null;
            return false;
        }
    }

    @Override
    public void prepare(View[] surfaces, final OnRecordStateChangedListener listener) {
        // The camera is opened again when an earlier clearOnExit released it.
        if (camera == null && !openCamera()) {
            listener.onRecordPrepared(false);
            return;
        }
        holder = ((SurfaceView) surfaces[0]).getHolder();
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview(listener);
        } else {
            callback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    // Later size changes must not restart the preview or the countdown.
                    if (camera != null && !previewing) {
                        startPreview(listener);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                }
            };
            holder.addCallback(callback);
        }
    }

    private void startPreview(OnRecordStateChangedListener listener) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(degrees(rotation));
            camera.startPreview();
            previewing = true;
            listener.onRecordPrepared(true);
        } catch (Exception e) {
            if (CandidateMobile.TTI_DEBUG) {
                e.printStackTrace();
            }
            release();
            listener.onRecordPrepared(false);
        }
    }

    @Override
    public void toggleRecording(boolean recording, OnRecordStateChangedListener listener) {
        if (!recording) {
            try {
                // CameraUtils unlocks the camera and sets the orientation hint from the display,
                // which the screen has locked in its landscape direction by now.
                mediaRecorder = cameraUtils.prepareVideoCamera(camera, holder.getSurface(), path);
                mediaRecorder.start();
                listener.onRecordStarted();
            } catch (Exception e) {
                if (CandidateMobile.TTI_DEBUG) {
                    e.printStackTrace();
                }
                release();
                listener.onRecordFailed();
            }
        } else {
            stopRecorder();
            release();
            listener.onRecordStopped();
        }
    }

    @Override
    public void clearOnExit(boolean recording, OnRecordStateChangedListener listener) {
        if (recording) {
            stopRecorder();
        }
        release();
        listener.onRecordStateCleared();
    }

    /**
     * Rotates the preview while the camera is not handed to the recorder.
     */
    @Override
    public void signalVerticalVideo(Rotation rotation) {
        this.rotation = rotation;
        if (camera != null && previewing && mediaRecorder == null) {
            camera.setDisplayOrientation(degrees(rotation));
        }
    }

    @Override
    public boolean isReleased() {
        return camera == null && mediaRecorder == null;
    }

    private int degrees(Rotation rotation) {
        return rotation == Rotation.ROTATION_180 ? 180 : rotation == Rotation.ROTATION_270 ? 270 : 0;
    }

    /**
     * stop() throws when nothing was recorded yet; the file is then unusable but the release goes on.
     */
    private void stopRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                if (CandidateMobile.TTI_DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (holder != null && callback != null) {
            holder.removeCallback(callback);
            callback = null;
        }
        previewing = false;
    }
}
