package com.lansator.android.cm.video_response;

import android.view.View;

import com.lansator.android.cm.utils.Rotation;

/**
 * Records one video answer with the front camera to a file.
 */
public interface VideoResponseModel {
    /**
     * Keeps the output path, takes the preview rotation from reversed (display turned to 270) and
     * opens the camera.
     */
    void init(String path, boolean reversed, OnRecorderInitializedListener listener);

    /**
     * Shows the preview on the first surface; onRecordPrepared follows once it runs.
     */
    void prepare(View[] surfaces, OnRecordStateChangedListener listener);

    /**
     * Starts recording when recording is false, else stops it and releases camera and recorder.
     */
    void toggleRecording(boolean recording, OnRecordStateChangedListener listener);

    /**
     * Stops a running recording, releases everything and reports onRecordStateCleared.
     */
    void clearOnExit(boolean recording, OnRecordStateChangedListener listener);

    void signalVerticalVideo(Rotation rotation);

    boolean isReleased();
}
