/*
 * Owns the upload state, which is an uploading flag and an error string id, together with the
 * running subscription. The state lives apart from the view, so it survives activity recreation.
 * Each action clears the error, updates the model and resends the whole state. uploadDocument
 * checks the size and the network first, then subscribes on a new thread and observes on the main
 * scheduler. On success it calls uploadFinished, and on failure it sets the upload-failed error.
 */
package com.lansator.android.cm.resume;

import android.net.Uri;

import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;

import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class ResumeUploadPresenter implements ResumeUpload.Presenter {
    private final ResumeUploadModel model;
    private final Scheduler mainScheduler;
    private ResumeUpload.View view;
    private Subscription subscription;
    private boolean uploading = false;
    private int error = 0;

    public ResumeUploadPresenter(ResumeUploadModel model, Scheduler mainScheduler) {
        this.model = model;
        this.mainScheduler = mainScheduler;
    }

    @Override
    public void attachView(ResumeUpload.View view) {
        this.view = view;
        updateView();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void stop() {
        // Does nothing if no upload was started or if the upload has already ended.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void removeDocument() {
        error = 0;
        model.removeDocument();
        updateView();
    }

    @Override
    public void addDocument(Uri docUri) {
        error = 0;
        model.addDocument(docUri);
        updateView();
    }

    @Override
    public void uploadDocument() {
        error = 0;
        // The limit is 10485759 bytes, so a file of 10 MiB, or 10485760 bytes, or more is
        // rejected.
        if (model.getFileSize() > (10 * 1024 * 1024) - 1 ) {
            error = R.string.resume_large;
            updateView();
            return;
        }
        if(!BaseUtils.netCheck()) {
            error = R.string.wifi_error_header;
            updateView();
            return;
        }

        // The flag is set before subscribing so that the view shows the loading dialog at once.
        uploading = true;
        updateView();

        subscription = model
                .upload()
                .subscribeOn(Schedulers.newThread())
                .observeOn(mainScheduler)
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        error = 0;
                        uploading = false;
                        // If no view is attached, only the flags change.
                        if (view != null) view.uploadFinished();
                    }

                    @Override
                    public void onError(Throwable e) {
                        uploading = false;
                        error = R.string.resume_upload_failed;
                        updateView();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }

    /**
     * Sends the whole state each time, and does nothing when no view is attached.
     */
    private void updateView() {
        if (view != null)
            view.update(uploading, model.getDisplayName(), error);
    }
}
