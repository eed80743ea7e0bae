/*
 * Calls the presenter makes on the screen: question and info text, navigation, record state,
 * countdown progress, app state, disabling controls and stopping.
 */
package com.lansator.android.cm.video_response;

import android.view.View;

public interface VideoResponseView {


    void toggleNavigation();

    View[] getSurfaces();

    void setQuestionText(String question);

    void setInfo(String info);

    boolean checkCallStatus();

    void setRecordState(boolean recording);

    void startProgress(boolean practice, boolean recording, int time);

    void setAppState(int state);

    void stop();

    void disableControls();

    void stopProgress();

    void sendMessage();
}
