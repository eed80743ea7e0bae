package com.lansator.android.cm;

import java.lang.ref.WeakReference;

/**
 * A presenter holds its model and outlives its view: the activity binds itself while resumed and
 * unbinds when paused, so view() is null in between and async results must check it.
 */
public abstract class BasePresenter<M, V> {

    protected M model;
    private WeakReference<V> view;

    public void setModel(M model) {
        this.model = model;
    }

    /**
     * Binds the view and draws the current state into it.
     */
    public void bindView(V view) {
        this.view = new WeakReference<>(view);
        updateView();
    }

    public void unbindView() {
        this.view = null;
    }

    protected V view() {
        return view == null ? null : view.get();
    }

    protected abstract void updateView();
}
