/*
 * Holds the login form state and drives sign-in between LoginModel and a LoginView. login()
 * validates the fields, and loadData runs the model chain off the main thread and maps its result
 * or error into fields. updateView renders those fields on the bound view. The error, message and
 * focus fields are reset after being shown. The terms-page answer is fetched until one arrives,
 * then cached in tosChecked and tosExists.
 */
package com.lansator.android.cm.login;

import com.lansator.android.cm.BasePresenter;
import com.lansator.android.cm.R;
import com.lansator.android.cm.beans.User;
import com.lansator.android.cm.logger.Logger;
import com.lansator.android.cm.utils.BaseUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginPresenter extends BasePresenter<LoginModel, LoginView> {

    /**
     * Focus codes passed to enableControls; EMAIL_FIELD is public so the view can compare against
     * it.
     */
    public static final int EMAIL_FIELD = 0;
    private static final String TAG = "LoginPresenter";
    private static final int PASSWORD_FIELD = 1;
    private String email;
    private String password;
    /**
     * True while a login request runs; updateView then shows the loading dialog instead of field
     * state.
     */
    private boolean isLoadingData = false;
    /**
     * String resource id of a pending field error, 0 for none; focus names the field it belongs
     * to, and error holds a pending warning code.
     */
    private int message = 0;
    private int focus = 0;
    private int error = 0;

    /**
     * Cached answer of the terms-page check, meaningful once tosChecked is true.
     */
    private boolean tosChecked = false;
    private boolean tosExists = false;

    public LoginPresenter(LoginModel model) {
        setModel(model);
    }

    /**
     * LoginActivity passes the email from its intent, or null when there is none, which leaves the
     * field unset.
     */
    LoginPresenter(String email) {
        if (email != null) {
            this.email = email;
        }
        setModel(new LoginModel());
    }

    @Override
    protected void updateView() {
        view().setEmail(email);
        view().setPassword(password);

        if (isLoadingData) {
            view().disableControls();
        } else {
            // A pending warning is shown once and cleared with the field message, so a later
            // updateView does not repeat it.
            if (error > 0) {
                view().showErrorWarning(error);
                message = 0;
                error = 0;
            }
            // The field error, or 0 to clear errors, is applied and then both values are reset.
            view().enableControls(focus, message);
            message = 0;
            focus = 0;
        }
    }

    private void refreshView() {
        // Changes made while no view is bound stay in the fields until the next updateView.
        if (view() != null) {
            updateView();
        }
    }

    void login() {
        // Checks run in order and stop at the first failure. Example: a valid email with an empty
        // password sets focus 1 (PASSWORD_FIELD) and empty_edit_uppercase; an email failing
        // validateEmail sets EMAIL_FIELD with ivalid_email.
        if (BaseUtils.isValid(email)) {
            if (BaseUtils.validateEmail(email.trim())) {
                if (BaseUtils.isValid(password)) {
                    // The loading state is rendered before the request starts.
                    isLoadingData = true;
                    refreshView();
                    loadData();
                } else {
                    focus = PASSWORD_FIELD;
                    message = R.string.empty_edit_uppercase;
                    refreshView();
                }
            } else {
                focus = EMAIL_FIELD;
                message = R.string.ivalid_email;
                refreshView();
            }
        } else {
            focus = EMAIL_FIELD;
            message = R.string.empty_edit_uppercase;
            refreshView();
        }
    }

    private void loadData() {
        if (BaseUtils.netCheck()) {
            // The email is trimmed but the password is sent as typed. The chain runs on a new
            // thread and delivers to the main thread, where fields and view are updated.
            model.login(email.trim(), password)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<User>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors are told apart by substrings of the message, tested in this
                            // order. Example: a message containing "HTTP 401" gives 1 and
                            // "UNSUPPORTED_VERSION" gives 5; an unmatched one gives 2 if the
                            // network is up, else 3.
                            final String text = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "";
                            if (text.contains("Could not retrieve access token for user")) { /* wrong email and/or password */
                                error = 1;
                            } else if (text.contains("User is not candidate")) {
                                error = 1;
                            } else if (text.contains("Interview closed")) {
                                error = 4;
                            } else if (text.contains("HTTP 401")) {
                                error = 1;
                            } else if (text.contains("UNSUPPORTED_VERSION")) {
                                error = 5;
                            } else if (BaseUtils.netCheck()) {
                                error = 2;
                            } else {
                                error = 3;
                            }
                            isLoadingData = false;
                            Logger.log(TAG, e.getLocalizedMessage(), Logger.LogLevel.ERROR);
                            refreshView();
                        }

                        @Override
                        public void onNext(User user) {
                            String role = user.getRole();
                            // Only role "candidate" continues: with the terms accepted, the user
                            // is saved and the intro page opens, and otherwise the terms check
                            // decides. Any other or missing role gives warning 6.
                            if (role != null && role.equals("candidate")) {
                                Boolean tosAccepted = user.getTosAccepted();
                                if (tosAccepted != null && tosAccepted) {
                                    model.setUser(user);
                                    if (view() != null) {
                                        view().showIntroPage();
                                    }
                                } else {
                                    checkForTos(user);
                                }
                            } else {
                                error = 6;
                                isLoadingData = false;
                                refreshView();
                            }
                        }
                    });
        } else {
            // Offline before any request, so warning 3 is shown at once.
            error = 3;
            isLoadingData = false;
            refreshView();
        }
    }

    private void checkForTos(final User user) {
        // After a completed check, an existing terms page is shown for acceptance, and its result
        // reruns login; with no page, the user is saved and let in.
        if (tosChecked) {
            if (tosExists) {
                if (view() != null) {
                    view().displayToS();
                }
            } else {
                model.setUser(user);
                if (view() != null) {
                    view().showIntroPage();
                }
            }
        } else {
            // First time through, fetch the answer; checkTos calls back here once it has it.
            checkTos(user);
        }
    }

    public void setEmail(String s) {
        email = s;
    }

    public void setPassword(String s) {
        password = s;
    }

    private void checkTos(final User user) {
        // onNext caches the answer, then onCompleted ends loading and re-enters checkForTos, which
        // now takes the cached branch. On error nothing is cached, loading ends and the user stays
        // on the form.
        model.checkToS()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        isLoadingData = false;
                        refreshView();
                        checkForTos(user);
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoadingData = false;
                        refreshView();
                    }

                    @Override
                    public void onNext(Boolean exists) {
                        tosChecked = true;
                        tosExists = exists;
                    }
                });
    }

    /**
     * Called after the terms screen reports acceptance; the next login posts it.
     */
    public void setTosAccepted(boolean accepted) {
        this.model.setTosAccepted(accepted);
    }
}
