/*
 * Drives a video answer screen. init reads the extras into settings. When no output file was
 * given, it also clears the question's old folder, a prefs flag and the stored cookies, then
 * creates the output file and initializes the model with its path. resume prepares the model on
 * the view's surfaces, and the model answers through the listener callbacks, which move the view
 * from a countdown of PREPARE_TIME to one of REC_TIME. A stop waits, by polling, until the model
 * is released before the view is stopped. destroy nulls the view, and some callbacks check for
 * that.
 */
package com.lansator.android.cm.video_response;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.logger.Logger;
import com.lansator.android.cm.utils.OutputFile;
import com.lansator.android.cm.utils.Rotation;

import java.io.File;

public class VideoResponsePresenter implements OnRecordStateChangedListener, OnRecorderInitializedListener {
    private static final String TAG = "VideoResponsePresenter";

    private VideoResponseView view;
    private VideoResponseModel model;
    private File outputFile;

    /**
     * Static, so a value set by init stays for later presenters in the same process.
     */
    private static int PREPARE_TIME = 30;
    private static int REC_TIME = 120;

    private int question_id;
    /**
     * A "practice" session records into question slot 0 and sets app state 8 only when not yet
     * watched; any other type sets app state 11.
     */
    private String type = "practice";
    /**
     * Changed only by the record callbacks, so toggleRecording hands the model the state from the
     * last callback.
     */
    private boolean recording = false;
    private boolean watched = false;

    public VideoResponsePresenter(VideoResponseView view) {
        this.view = view;
        model = new VideoRecorderFacade();
    }

    /**
     * When a file is given here, init skips createOutput, so no folder is cleared and model.init
     * is not called.
     */
    public VideoResponsePresenter(VideoResponseView view, VideoResponseModel model, File file) {
        this.view = view;
        this.model = model;
        this.outputFile = file;
    }

    public void init(Bundle extras) {
        if (extras.containsKey("PREPARE_TIME")) PREPARE_TIME = extras.getInt("PREPARE_TIME");
        if (extras.containsKey("REC_TIME")) REC_TIME = extras.getInt("REC_TIME");
        if (extras.containsKey("TYPE")) type = extras.getString("TYPE");
        if (extras.containsKey("QUESTION")) view.setQuestionText(extras.getString("QUESTION"));
        if (extras.containsKey("NAME")) question_id = extras.getInt("NAME");
        if (extras.containsKey("WATCHED")) watched = extras.getBoolean("WATCHED");
        if (type.equals("recording")) view.setInfo(extras.getString("INFO"));

        // A missing key reads as false.
        boolean inverse = extras.getBoolean("inverseOrientation");
        if (outputFile == null) createOutput(inverse);
    }

    private void createOutput(boolean inverse) {
        // Uses question_id even for practice, so NAME must be read first; practice with NAME 5
        // clears folder "5" but records into slot 0.
        deleteFolder(String.valueOf(question_id));
        OutputFile of = new OutputFile();
        int recordingQuestion = type.equals("practice") ? 0 : question_id;
        outputFile = of.create(CandidateMobile.getContext(), recordingQuestion);
        model.init(outputFile.getAbsolutePath(), inverse, this);
    }

    public void resume() {
        if (view != null) {
            view.toggleNavigation();
            model.prepare(view.getSurfaces(), this);
        }
    }

    public void pause() {
        // The model learns whether a recording is in progress; it answers through
        // onRecordStateCleared.
        model.clearOnExit(recording, this);
    }

    public void toggleRecording() {
        if (this.view != null) {
            view.stopProgress();
            // The model gets the current flag and this presenter as listener for the outcome.
            model.toggleRecording(this.recording, this);
        }
    }

    public void destroy() { view = null; }

    public void setRecorderOrientation(Rotation currentDisplayRotation) {
        model.signalVerticalVideo(currentDisplayRotation);
    }

    /**
     * Polls every 100 ms until the model reports it is released, then stops the view, if it has
     * not been destroyed meanwhile. new Handler() needs a Looper on the calling thread.
     */
    private void isReleased() {
        if (model.isReleased()) {
            if (view != null) view.stop();
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isReleased();
                }
            }, 100);
        }
    }

    public void saveState() {
        if (type.equals("practice")) {
            // A watched practice leaves the app state unchanged.
            if (!watched) view.setAppState(8);
        } else view.setAppState(11);
    }

    @Override
    public void onRecordStarted() {
        recording = true;
        if (view != null) {
            view.toggleNavigation();
            view.setRecordState(true);
            // The true flag and REC_TIME mark the recording countdown, whereas onRecordPrepared
            // passes false with PREPARE_TIME.
            view.startProgress(type.equals("practice"), true, REC_TIME);
            saveState();
        }
    }

    @Override
    public void onRecordFailed() {
        view.stop();
    }

    @Override
    public void onRecordStopped() {
        recording = false;
        view.disableControls();
        view.stopProgress();
        view.sendMessage();
        // Stops at once if the model is already released; otherwise polls through isReleased.
        if (model.isReleased()) {
            view.stop();
        } else {
            isReleased();
        }
        Logger.log(TAG, "saved video: " + outputFile, Logger.LogLevel.DEBUG);
    }

    @Override
    public void onRecordStateCleared() {
        // The partial file is deleted only for an interrupted "recording" session when
        // checkCallStatus returns true; practice files are kept.
        if (recording && type.equals("recording")) {
            boolean callFocused = view.checkCallStatus();
            if (callFocused && outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }
        }
        view.stopProgress();
        view.stop();
    }

    @Override
    public void onRecorderInitialized(boolean status) {
        // Only a failed initialization acts; success waits for onRecordPrepared.
        if (!status) view.stop();
    }

    @Override
    public void onRecordPrepared(boolean status) {
        if (view != null) {
            if (status) {
                view.setRecordState(false);
                view.startProgress(type.equals("practice"), false, PREPARE_TIME);
            } else {
                view.stop();
            }
        }
    }

    /**
     * Deletes only entries directly inside the question folder getDir(<question>), then the
     * folder. The prefs and cookie clearing below runs even if the folder does not exist.
     */
    private void deleteFolder(String question) {
        File fileToDelete = CandidateMobile.getContext().getDir(question, Context.MODE_PRIVATE);

        if (fileToDelete.exists()) {
            final String[] filenames = fileToDelete.list();
            for (String file : filenames) {
                new File(fileToDelete, file).delete();
            }
            fileToDelete.delete();
        }

        CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE)
                .edit()
                .remove("ABORTED")
                .apply();

        new SharedPrefsCookiePersistor(CandidateMobile.getContext()).clear();
    }
}
