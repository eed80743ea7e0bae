/*
 * Drives the dashboard screen. It loads the user's interview list through the model on a new
 * thread, then chains follow-up requests on the main thread before it clears the loading flag and
 * redraws the view. After a list load, a code saved in preferences is redeemed if no entry has it
 * yet; otherwise the app version is checked, a practice entry is added if none exists, and
 * launcher shortcuts are published. Opening an interview reloads the list, may stop to show a
 * transparency notice, and otherwise fetches and saves the interview before asking the view to
 * start it. The isLoading flag and the model's list are shared state read by updateView, and the
 * callbacks check view() for null so they can finish while no view is attached.
 */
package com.lansator.android.cm.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;

import com.lansator.android.cm.BasePresenter;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.beans.DeviceVersion;
import com.lansator.android.cm.beans.Interview;
import com.lansator.android.cm.beans.User;
import com.lansator.android.cm.beans.UserInterview;
import com.lansator.android.cm.beans.UserInterviews;
import com.lansator.android.cm.utils.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class DashboardPresenter extends BasePresenter<DashboardModel, DashboardView> {

    private static final String TAG = "DashboardPresenter";
    /**
     * Set before each network chain and cleared at its end or on error. While it is true,
     * updateView shows the loading state whatever the list holds.
     */
    private boolean isLoading = false;
    /**
     * Passed to setLogo on every redraw. It stays 0 until a load chain reaches
     * addPracticeInterview, then becomes 2 when isOSLOnlyAndActive holds and 1 otherwise.
     */
    private int osl = 0;
    /**
     * Holds the pending interview code, plus the account id and company name written when an
     * interview is opened.
     */
    private final SharedPreferences prefs = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    /**
     * Only starts a request when the model reports no list, so a model that already holds one is
     * shown as it is.
     */
    DashboardPresenter() {
        setModel(new DashboardModel());
        if (model.getUserInterviews() == null) {
            loadInterviews();
        }
    }

    @Override
    protected void updateView() {
        // One state is chosen in priority order: loading, then a null list as failure, then a
        // non-empty list, then empty. A failed reload over an earlier list therefore still shows
        // that list.
        view().setLogo(osl);
        if (isLoading) {
            view().showLoading();
        } else if (model.getUserInterviews() == null) {
            view().showFailure();
        } else if (model.getUserInterviews().size() > 0) {
            view().showList();
        } else {
            view().showEmpty();
        }
    }

    /**
     * Lets callbacks that finish after the view is gone update state without touching a missing
     * view.
     */
    private void refreshView() {
        if (view() != null) {
            updateView();
        }
    }

    void loadInterviews() {
        // Without a network no request is made and isLoading is left unchanged.
        if (BaseUtils.netCheck()) {
            isLoading = true;
            refreshView();
            // onNext stores the list, and only onCompleted goes on to the follow-up chain, so a
            // failed load never redeems a code, adds the practice entry or publishes shortcuts.
            model.load()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<UserInterviews>>() {
                        @Override
                        public void onCompleted() {
                            checkIfStartedFromUrl();
                        }

                        @Override
                        public void onError(Throwable e) {
                            isLoading = false;
                            refreshView();
                            // With no earlier list, the failure state from updateView is already
                            // shown, so the message is only added on top of a list that is still
                            // visible.
                            if (model.getUserInterviews() != null && view() != null) {
                                view().showError(CandidateMobile.getContext().getResources().getString(R.string.no_connection));
                            }
                        }

                        @Override
                        public void onNext(List<UserInterviews> userInterviews) {
                            model.setUserInterviews(userInterviews);
                        }
                    });
        } else {
            refreshView();
            if (model.getUserInterviews() != null) {
                // Only when a list is already on screen, the message is posted 300 ms later on
                // this thread's looper instead of being shown at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (view() != null) {
                            view().showError(CandidateMobile.getContext().getResources().getString(R.string.no_connection));
                        }
                    }
                }, 300);
            }
        }
    }

    private void checkIfStartedFromUrl() {
        // A saved code is matched against the loaded list. If any entry has it, the code is
        // removed and the version check runs; otherwise it is redeemed through addUserInterview,
        // which skips the version check on this pass.
        String code = prefs.getString("interview_code", null);
        if (code != null) {
            boolean addInterview = true;
            for (UserInterviews interview : model.getUserInterviews()) {
                if (interview.getCode().equals(code)) {
                    addInterview = false;
                    prefs.edit().remove("interview_code").apply();
                }
            }
            if (addInterview) {
                addUserInterview(code);
            } else {
                checkAppVersion();
            }
        } else {
            checkAppVersion();
        }
    }

    private void checkAppVersion() {
        // Completion and error both lead to addPracticeInterview, so this request cannot leave the
        // load unfinished.
        model.checkAppVersion()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeviceVersion>() {
                    @Override
                    public void onCompleted() {
                        addPracticeInterview();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The check only warns, so a failed request still ends the load.
                        addPracticeInterview();
                    }

                    @Override
                    public void onNext(DeviceVersion deviceVersion) {
                        // Only a record for this app's name is compared. For example, an installed
                        // versionCode of 41 against a required 42 shows UNSUPPORTED_VERSION, while
                        // 42 or higher shows nothing.
                        if (deviceVersion.getApplication().equals("AndroidCandidateMobile")) {
                            try {
                                PackageInfo packageInfo = CandidateMobile.getContext().getPackageManager().getPackageInfo(CandidateMobile.getContext().getPackageName(), 0);
                                int currentVersion = packageInfo.versionCode;
                                if (currentVersion < deviceVersion.getVersion() && view() != null) {
                                    view().showError("UNSUPPORTED_VERSION");
                                }
                            } catch (PackageManager.NameNotFoundException e) {}
                        }
                    }
                });
    }

    private void addPracticeInterview() {
        // The flag stays true only when no entry is in the practice state, and only then does the
        // model add one, so repeated loads don't stack practice entries.
        boolean practiceFound = true;
        for (UserInterviews interview : model.getUserInterviews()) {
            if (interview.getState().equals("practice")) {
                practiceFound = false;
            }
        }
        if (practiceFound) {
            model.addPracticeInterview(isOSLOnlyAndActive());
        }
        // This is where a full load chain ends: the flag is cleared and the logo value is set
        // before the single redraw.
        isLoading = false;
        osl = isOSLOnlyAndActive() ? 2 : 1;
        refreshView();
        addAppShortcuts();
    }

    // True when OSL is the only company with real interviews, or when an OSL
    // interview is still open and no other company's interview is.
    private boolean isOSLOnlyAndActive() {
        // Example: one complete entry of the matched company plus one open entry of another
        // company sets oslFound and nonOSLIsActive, so the result is false. The same complete
        // entry alone returns true because nonOSLFound stays false. Practice entries of other
        // companies are ignored.
        boolean oslFound = false;
        boolean nonOSLFound = false;
        boolean nonOSLIsActive = false;
        boolean oslIsActive = false;

        for (int i = 0; i < model.getUserInterviews().size(); i++) {
            UserInterviews interview = model.getUserInterviews().get(i);
            if (interview.getCompany().equals("OSL Retail Services")) {
                if (!interview.getState().equals("complete")) {
                    oslFound = true;
                    oslIsActive = true;
                } else {
                    oslFound = true;
                }
            } else if (!interview.getState().equals("practice")) {
                if (!interview.getState().equals("complete")) {
                    nonOSLFound = true;
                    nonOSLIsActive = true;
                } else {
                    nonOSLFound = true;
                }
            }
        }
        if (oslFound) {
            if (!nonOSLFound) {
                return true;
            } else if (!nonOSLIsActive) {
                return oslIsActive;
            }
        }
        return false;
    }

    private void addAppShortcuts() {
        // Dynamic shortcuts need API 25, so older devices and empty lists skip this. Complete
        // entries get no shortcut; in-progress and verifying ones get the continue icon and all
        // other states the start icon, each only when getBeyondDeadline is null or false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && model.getUserInterviews().size() > 0) {
            ShortcutManager shortcutManager = CandidateMobile.getContext().getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            for (UserInterviews userInterviews : model.getUserInterviews()) {
                switch (userInterviews.getState()) {
                    case "complete":
                        break;
                    case "in_progress":
                    case "verifying":
                        if (userInterviews.getBeyondDeadline() == null) {
                            shortcuts.add(addShortcut(userInterviews, R.drawable.shortcut_continue));
                        } else if (!userInterviews.getBeyondDeadline()) {
                            shortcuts.add(addShortcut(userInterviews, R.drawable.shortcut_continue));
                        }
                        break;
                    default:
                        if (userInterviews.getBeyondDeadline() == null) {
                            shortcuts.add(addShortcut(userInterviews, R.drawable.shortcut_start));
                        } else if (!userInterviews.getBeyondDeadline()) {
                            shortcuts.add(addShortcut(userInterviews, R.drawable.shortcut_start));
                        }
                        break;
                }
            }
            try {
                // Only the first four built are published, in list order. An empty set leaves the
                // current shortcuts as they are, and any exception is printed only when TTI_DEBUG
                // is set.
                if (shortcuts.size() > 0) {
                    if (shortcuts.size() > 4) {
                        shortcutManager.setDynamicShortcuts(shortcuts.subList(0, 4));
                    } else {
                        shortcutManager.setDynamicShortcuts(shortcuts);
                    }
                }
            } catch (Exception e) {
                if (CandidateMobile.TTI_DEBUG) e.printStackTrace();
            }
        }
    }

    private ShortcutInfo addShortcut(UserInterviews userInterviews, int icon) {
        // The shortcut reopens the dashboard with the interview code in the id extra, and
        // CLEAR_TOP drops activities above an existing dashboard. The shortcut id is "id" plus the
        // code, so the same interview keeps the same id across loads.
        Intent shortCutIntent = new Intent(CandidateMobile.getContext(), DashboardActivity.class);
        shortCutIntent.setAction(Intent.ACTION_VIEW);
        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortCutIntent.putExtra("id", userInterviews.getCode());
        return new ShortcutInfo.Builder(CandidateMobile.getContext(), "id" + userInterviews.getCode())
                .setShortLabel(userInterviews.getInterview())
                .setIcon(Icon.createWithResource(CandidateMobile.getContext(), icon))
                .setIntent(shortCutIntent)
                .build();
    }

    /**
     * The saved code is removed only after a successful redeem, so after a failure it stays for
     * the next load. A complete result stops with the current list; any other state reloads the
     * list, which repeats the code check with the code now gone.
     */
    private void addUserInterview(final String code) {
        model.addUserInterview(code)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInterview>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // The code stays in preferences here; only the loading state is cleared so
                        // the view leaves it.
                        isLoading = false;
                        refreshView();
                    }

                    @Override
                    public void onNext(UserInterview userInterview) {
                        prefs.edit().remove("interview_code").apply();
                        if (userInterview.getState().equals("complete")) {
                            isLoading = false;
                            refreshView();
                        } else {
                            loadInterviews();
                        }
                    }
                });
    }

    /**
     * Returns the model's list itself, which checkTransparencyNotice also reads.
     */
    ArrayList<UserInterviews> getUserInterviews() {
        return model.getUserInterviews();
    }

    void loadInterview(final String code) {
        if (BaseUtils.netCheck()) {
            isLoading = true;
            refreshView();
            // The practice entry is matched by comparing the code with the localized practice
            // string and is built locally with no request. The stored account and company values
            // are removed first, so a practice run carries none from an earlier interview.
            if (code.equals(CandidateMobile.getContext().getResources().getString(R.string.practice))) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.remove("accountId");
                prefsEditor.remove("company_name");
                prefsEditor.apply();
                model.saveInterview(model.createPracticeInterview(isOSLOnlyAndActive()));
                isLoading = false;
                if (view() != null) {
                    view().startInterview(model.getInterviewId());
                }
            } else {
                // Other codes refresh their list entry before anything is opened.
                updateUserInterview(code);
            }
        } else {
            refreshView();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view() != null) {
                        view().showError(CandidateMobile.getContext().getResources().getString(R.string.no_connection));
                    }
                }
            }, 300);
        }
    }

    private void updateUserInterview(final String code) {
        // Reloads the whole list but hands the model only the entry whose code matches; the notice
        // check runs once the stream completes.
        model.load()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<UserInterviews>>() {
                    @Override
                    public void onCompleted() {
                        checkTransparencyNotice(code);
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        refreshView();
                        if (model.getUserInterviews() != null && view() != null) {
                            view().showError(CandidateMobile.getContext().getResources().getString(R.string.no_connection));
                        }
                    }

                    @Override
                    public void onNext(List<UserInterviews> userInterviews) {
                        for (UserInterviews interviews : userInterviews) {
                            if (interviews.getCode().equals(code)) {
                                model.updateUserInterviews(interviews);
                            }
                        }
                    }
                });
    }

    private void checkTransparencyNotice(String code) {
        ArrayList<UserInterviews> interviews = getUserInterviews();
        // accepted starts true, so a code that no entry has goes straight to loading the
        // interview. The notice is shown only when the matching entry has an unaccepted notice
        // with a URL.
        boolean accepted = true;
        String url = null;
        String company = null;
        for (int i = 0; i < interviews.size(); i++) {
            UserInterviews interview = interviews.get(i);
            if (interview.getCode().equals(code)) {
                url = interview.getTransparencyNoticeUrl();
                accepted = interview.getTransparencyNoticeAccepted();
                company = interview.getCompany();
            }
        }
        if (!accepted && url != null) {
            // The chain stops here without starting the interview; acceptTransparencyNotice is the
            // method that fetches it after acceptance.
            isLoading = false;
            if (view() != null) {
                view().displayTransparencyNotice(url, company, code);
            }
        } else {
            model.loadInterview(code)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Interview>() {
                        @Override
                        public void onCompleted() {
                            isLoading = false;
                            if (view() != null) {
                                view().startInterview(model.getInterviewId());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            isLoading = false;
                            refreshView();
                            if (view() != null) {
                                view().showError(e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onNext(Interview interview) {
                            // A company id above zero stores the platform id and company name.
                            // Otherwise the stored values stay as an earlier interview left them.
                            if (interview.getCompanyId() > 0) {
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putInt("accountId", interview.getCompanyPlatformId());
                                prefsEditor.putString("company_name", interview.getCompanyName());
                                prefsEditor.apply();
                            }
                            model.saveInterview(interview);
                        }
                    });
        }
    }

    /**
     * The interview is fetched first and kept in the model, because
     * continueAfterAcceptingTransparencyNotice reads it back with getInterview once acceptance
     * succeeds.
     */
    public void acceptTransparencyNotice(String code) {
        isLoading = true;
        refreshView();
        model.loadInterview(code)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Interview>() {
                    @Override
                    public void onCompleted() {
                        continueAfterAcceptingTransparencyNotice();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        refreshView();
                        if (view() != null) {
                            view().showError(e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onNext(Interview interview) {
                        model.setInterview(interview);
                    }
                });
    }

    private void continueAfterAcceptingTransparencyNotice() {
        // Runs only after the interview fetch has completed. The returned User is not read; the
        // interview saved in onNext is the one set by acceptTransparencyNotice.
        model.acceptTransparencyNotice()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onCompleted() {
                        isLoading = false;
                        refreshView();
                        if (view() != null) {
                            view().startInterview(model.getInterviewId());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        refreshView();
                        if (view() != null) {
                            view().showError(e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onNext(User user) {
                        Interview interview = model.getInterview();
                        if (interview.getCompanyId() > 0) {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putInt("accountId", interview.getCompanyPlatformId());
                            prefsEditor.putString("company_name", interview.getCompanyName());
                            prefsEditor.apply();
                        }
                        model.saveInterview(interview);
                    }
                });
    }

    String getPositionName() {
        return model.getPositionName();
    }
}
