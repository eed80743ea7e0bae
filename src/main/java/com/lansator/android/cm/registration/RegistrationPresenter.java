/*
 * Mediates between RegistrationActivity and RegistrationModel, keeping the form's field values and
 * the upload state while the view is unbound and rebound. registerUser picks the path: with terms
 * accepted it registers at once; otherwise it first probes the terms page, then calls itself
 * again, either showing the terms screen if the page exists or registering if it does not. Model
 * work runs on a new thread with results delivered on the main thread, and isUploading drives the
 * loading dialog through updateView. Failures become string resources chosen by matching the error
 * message.
 */
package com.lansator.android.cm.registration;

import com.lansator.android.cm.BasePresenter;
import com.lansator.android.cm.R;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.logger.Logger;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class RegistrationPresenter extends BasePresenter<RegistrationModel, RegistrationView> {

    private static final String TAG = "RegistrationPresenter";
    private String[] fields;
    /**
     * True while a network call runs; updateView shows the loading dialog for true and hides it
     * for false.
     */
    private boolean isUploading = false;
    private boolean tosChecked = false;
    private boolean tosExists = false;

    RegistrationPresenter(RegistrationModel model, final String[] fields) {
        this.fields = fields;
        setModel(model);
    }

    @Override
    protected void updateView() {
        if (isUploading) {
            view().disableAll();
        } else {
            view().enableAll();
        }
    }

    private void refreshView() {
        // Network callbacks can arrive after the activity has unbound, so view updates are skipped
        // while no view is attached.
        if (view() != null) {
            updateView();
        }
    }

    /**
     * Traced for a first Continue tap with terms not accepted: tosChecked is false, so the probe
     * runs; its callbacks set tosChecked and tosExists, and onCompleted calls this method again,
     * which then either shows the terms screen or registers. After the user accepts, the activity
     * sets acceptance and calls again, taking the first branch.
     */
    void registerUser(final String[] fields) {
        if (model.isTosAccepted()) {
            this.fields = fields;
            isUploading = true;
            loadData();
            refreshView();
        } else {
            if (tosChecked) {
                if (tosExists) {
                    if (view() != null) {
                        view().displayToS();
                    }
                } else {
                    this.fields = fields;
                    isUploading = true;
                    loadData();
                    refreshView();
                }
            } else {
                isUploading = true;
                checkTos(fields);
                refreshView();
            }
        }
    }

    private void checkTos(final String[] fields) {
        model.checkToS().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext, so the repeated registerUser call sees
                        // tosChecked already true and does not probe again.
                        isUploading = false;
                        refreshView();
                        registerUser(fields);
                    }

                    @Override
                    public void onError(Throwable e) {
                        isUploading = false;
                        refreshView();
                        showError(R.string.receiving_error_warn);
                    }

                    @Override
                    public void onNext(Boolean exists) {
                        tosChecked = true;
                        tosExists = exists;
                    }
                });
    }

    private void loadData() {
        // With no connection, the model is never called and the no-connection error is shown.
        if (com.lansator.android.cm.utils.BaseUtils.netCheck()) {

            model.register(fields).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Token>() {
                        @Override
                        public void onCompleted() {
                            isUploading = false;
                            refreshView();
                            if (view() != null) {
                                view().showIntroPage();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            isUploading = false;
                            refreshView();
                            // A null message becomes empty and falls to the generic error. The
                            // first matching substring wins, so the order of checks decides the
                            // text; for example "HTTP 409" shows user_exists.
                            final String error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "";
                            if (error.contains("Could not retrieve access token for user")) {
                                showError(R.string.email_error_uppercase);
                            } else if (error.contains("User is not candidate")) {
                                showError(R.string.ivalid_email);
                            } else if (error.contains("Interview closed")) {
                                showError(R.string.completed_interview_uppercase);
                            } else if (error.contains("HTTP 409")) {
                                showError(R.string.user_exists);
                            } else if (error.contains("HTTP 403")) {
                                showError(R.string.email_error_uppercase);
                            } else if (error.contains("HTTP 422")) {
                                showError(R.string.email_error_uppercase);
                            } else if (error.contains("HTTP 412")) {
                                showError(R.string.cep_error);
                            } else if (error.contains("UNSUPPORTED_VERSION")) {
                                showError(R.string.unsupported_warning);
                            } else {
                                showError(R.string.receiving_error_warn);
                            }
                            Logger.log(TAG, e.getLocalizedMessage(), Logger.LogLevel.ERROR);
                        }

                        @Override
                        public void onNext(Token token) {
                            // The emitted user token is saved again, flagged as not temporary,
                            // before onCompleted opens the dashboard.
                            model.setToken(token, false);
                        }
                    });
        } else {
            isUploading = false;
            refreshView();
            showError(R.string.no_connection);
        }

    }

    private void showError(int text) {
        if (view() != null) {
            view().showError(text);
        }
    }

    void setFields(String[] fields) {
        // Stores the array reference it is given; the activity passes a new array each time.
        this.fields = fields;
    }

    String[] getFields() {
        return fields;
    }

    public void setTosAccepted(final boolean tos) {
        model.setTosAccepted(tos);
    }
}
