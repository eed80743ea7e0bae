/*
 * Groups the contracts for resume upload. The presenter takes events from the view and drives the
 * model, whose upload returns an Observable. The presenter then pushes its full state back through
 * update, or calls uploadFinished when the upload succeeds.
 */
package com.lansator.android.cm.resume;

import android.net.Uri;

import rx.Observable;

interface ResumeUpload {
    interface Model {
        void addDocument(Uri uri);
        String getDisplayName();
        void removeDocument();
        Integer getFileSize();
        Observable<Void> upload();
    }

    interface View {
        void uploadFinished();
        void update(boolean uploading, String displayName, int error);
    }

    interface Presenter {
        void attachView(View view);
        void detachView();
        void stop();
        void removeDocument();
        void addDocument(Uri uri);
        void uploadDocument();
    }
}
