package com.lansator.android.cm.video_response;

/**
 * Steps of a recording as VideoResponseModel reports them.
 */
public interface OnRecordStateChangedListener {
    void onRecordPrepared(boolean status);

    void onRecordStarted();

    void onRecordFailed();

    void onRecordStopped();

    void onRecordStateCleared();
}
