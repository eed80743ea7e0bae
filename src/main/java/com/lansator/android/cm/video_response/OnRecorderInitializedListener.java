package com.lansator.android.cm.video_response;

/**
 * Told once by VideoResponseModel.init whether the front camera could be opened.
 */
public interface OnRecorderInitializedListener {
    void onRecorderInitialized(boolean status);
}
