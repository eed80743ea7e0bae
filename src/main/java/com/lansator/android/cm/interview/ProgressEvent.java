package com.lansator.android.cm.interview;

/**
 * EventBus event with the upload percentage (0 to 100), posted by OverviewPresenter and shown by
 * OverviewActivity.onEvent.
 */
public class ProgressEvent {

    private int progress;

    public ProgressEvent(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
