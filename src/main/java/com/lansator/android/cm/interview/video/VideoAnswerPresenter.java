/*
 * Drives the recording of one video answer between a VideoAnswerView screen and a
 * VideoRecorderFacade model. The model reports back through the two listener interfaces, and the
 * presenter turns those events into view calls: it starts or stops the timers, closes the screen
 * on failure and ends the screen after a save. The recording flag is the shared state; it decides
 * what toggleRecording and clearOnExit are told and whether orientation changes still reach the
 * recorder. init must run before resume so that the model has an output file before it is
 * prepared.
 */
package com.lansator.android.cm.interview.video;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.logger.Logger;
import com.lansator.android.cm.utils.OutputFile;
import com.lansator.android.cm.utils.Rotation;
import com.lansator.android.cm.video_response.OnRecordStateChangedListener;
import com.lansator.android.cm.video_response.OnRecorderInitializedListener;
import com.lansator.android.cm.video_response.VideoRecorderFacade;

import java.io.File;

class VideoAnswerPresenter implements OnRecorderInitializedListener,
        OnRecordStateChangedListener {
    private static final String TAG = "VideoAnswerPresenter";

    private VideoAnswerView view;
    private Bundle data;
    /**
     * Both times are in seconds and come from the launch extras. They default to 30 for
     * preparation and 120 for the answer.
     */
    private final int prep_time;
    private final int duration;
    private File outputFile;
    private VideoRecorderFacade model;
    private boolean recording = false;

    VideoAnswerPresenter(VideoAnswerView view, Bundle data) {
        this.view = view;
        this.data = data;

        prep_time = data.getInt("prep_time", 30);
        duration = data.getInt("duration", 120);

        model = new VideoRecorderFacade();
    }

    /**
     * The output is created only once, so calling init again, or after the screen is recreated in
     * this presenter, keeps the existing file.
     */
    public void init(boolean reversed) {
        if(outputFile == null) {
            createOutput(reversed);
        }
    }

    private void createOutput(boolean reversed){
        // The folder named by the question id is cleared before a new file is made, so an earlier
        // attempt's files for that id don't remain. This step also removes the stored flag and
        // cookies.
        deleteFolder(String.valueOf(data.getInt("id")));
        outputFile = new OutputFile().create(CandidateMobile.getContext(), data.getInt("id"));

        if(outputFile != null) {
            model.init(outputFile.getAbsolutePath(), reversed,this);
        }else{
            if(view != null) {
                view.stop();
            }
        }
    }

    public void resume() {
        if(view != null) {
            model.prepare(view.getSurfaces(), this);
        }
    }

    public void pause() {
        // The model is told whether a recording is in progress so it can clear up properly when
        // the screen leaves the foreground.
        model.clearOnExit(recording, this);
    }

    void destroy() {
        // Dropping the view makes the null-checked callbacks below ignore events that arrive after
        // the screen has finished.
        view = null;
    }

    public void toggleRecording(){
        if(view != null) {
            // The running countdown is cancelled before the model starts or stops, so an old
            // timer's finish can't fire a second toggle.
            view.stopProgress();
            model.toggleRecording(recording, this);
        }
    }

    void setRecorderOrientation(Rotation rotation){
        // Once recording has started, orientation changes no longer reach the recorder, so the
        // video keeps its first orientation.
        if(!recording) {
            model.signalVerticalVideo(rotation);
        }
    }

    @Override
    public void onRecordPrepared(boolean started) {
        if(view != null){
            if(started){
                // recording is still false here, so this starts the preparation countdown rather
                // than the answer timer.
                view.startProgress(recording);
            }else{
                view.stop();
            }
        }
    }

    @Override
    public void onRecordStarted() {
        recording = true;
        if(view != null) {
            view.startProgress(true);
        }
    }

    @Override
    public void onRecordFailed() {
        view.stop();
    }

    @Override
    public void onRecordStopped() {
        // The flag is cleared first, so a later pause reports that nothing is recording while the
        // release is polled.
        recording = false;
        view.stopProgress();
        isReleased();
    }

    @Override
    public void onRecordStateCleared() {
        if(view != null) {
            view.stopProgress();
            view.stop();
        }
    }

    @Override
    public void onRecorderInitialized(boolean success) {
        if(!success){
            view.stop();
        }
    }

    /**
     * Polls the model every 100 ms until it reports that it has released, and only then ends the
     * screen.
     */
    private void isReleased(){
        if(model.isReleased()) {
            Logger.log(TAG, "saved video: " + outputFile, Logger.LogLevel.DEBUG);
            view.end();
        }else{
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isReleased();
                }
            }, 100);
        }
    }

    int getPrepTime() {
        return prep_time;
    }

    public int getDuration() {
        return duration;
    }

    public Bundle getData() {
        return data;
    }

    private void deleteFolder(String folderName){
        File file = CandidateMobile.getContext().getDir(folderName, Context.MODE_PRIVATE);

        if(file.exists()){
            // Only direct children are deleted before the folder itself.
            for(String child : file.list()){
                new File(file, child).delete();
            }
            file.delete();
        }

        //clean pref file and stored cookies
        CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit().remove("ABORTED").apply();
        SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(CandidateMobile.getContext());
        cookiePersistor.clear();
    }
}
