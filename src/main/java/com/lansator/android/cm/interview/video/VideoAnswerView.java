/*
 * Lists what the video presenter needs from the screen it drives.
 */
package com.lansator.android.cm.interview.video;

import android.view.View;

public interface VideoAnswerView {
    void end();

    View[] getSurfaces();

    void startProgress(boolean startTimer);

    void stopProgress();

    void stop();
}
