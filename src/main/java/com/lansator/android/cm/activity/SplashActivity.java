/*
 * Entry screen that decides which activity opens next and opens it after a short delay. onCreate
 * clears any stored interview code and parses a VIEW deep link that carries a source parameter
 * into a stored interview code and a bundle of user details. It then migrates the older app_status
 * preference and chooses goIntent from the questionnaire status. onResume starts a 1.5 second
 * timer that launches goIntent and finishes; onPause cancels the timer and closes the database, so
 * leaving before the delay ends stops the navigation.
 */
package com.lansator.android.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.dashboard.DashboardActivity;
import com.lansator.android.cm.login.LoginActivity;
import com.lansator.android.cm.registration.RegistrationActivity;

import java.net.URLDecoder;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

public class SplashActivity extends Activity {

    private DatabaseConnector dc;
    private Intent goIntent;
    /**
     * User details parsed from the deep link; stays null unless the link had a source parameter.
     */
    private Bundle user;
    private Subscription runnerSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences prefs = getSharedPreferences("cmPrefsFile", MODE_PRIVATE);
        // Cleared on every launch so a code from an earlier link cannot carry over into a normal
        // start.
        prefs.edit().remove("interview_code").apply();

        dc = new DatabaseConnector(this);
        dc.open();

        String interviewCodeLink = null;


        // determine how the app was launched (normal or with interview code)
        Intent intent = getIntent();
        String action_type = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action_type)) {
            try {
                Uri uri = intent.getData();
                if (uri != null) {
                    Set<String> queryParameters = uri.getQueryParameterNames();
                    if (queryParameters != null && queryParameters.contains("source")) {
                        // Drops the first 15 characters of the full link and keeps the text before
                        // the query as the interview code; a shorter link throws, and the
                        // exception is caught below.
                        interviewCodeLink = uri.toString().substring(15).split("\\?")[0];
                        prefs.edit().putString("interview_code", interviewCodeLink).apply();
                        user = new Bundle();
                        // The link's query is split on '&', so a parameter matches wherever it is
                        // placed.
                        String[] params = uri.getEncodedQuery().split("&");
                        if (params.length > 0) {
                            for (String param : params) {
                                if (param.contains("=")) {
                                    String[] p = param.split("=");
                                    // Parameters with no text after '=' are skipped, because split
                                    // drops the trailing empty piece, and only the text before a
                                    // second '=' is kept. email is stored as it appears in the
                                    // encoded query, while names go through decoded, which can
                                    // give null.
                                    if (p.length > 1) switch (p[0]) {
                                        case "email":
                                            user.putString("email", p[1]);
                                            break;
                                        case "first_name":
                                            user.putString("first_name", decoded(p[1]));
                                            break;
                                        case "last_name":
                                            user.putString("last_name", decoded(p[1]));
                                            break;
                                        // Any value other than "true" stores false.
                                        case "temp_password":
                                            user.putBoolean("temp_password", p[1].equals("true"));
                                            break;
                                        case "environment":
                                            // Any environment value turns the demo flag on, but
                                            // only when no email has been saved yet.
                                            if (prefs.getString("email", null) == null)
                                                prefs.edit().putBoolean(CandidateMobile.DEMO_ENV, true).apply();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException i) {
                // A failure keeps whatever was already put into prefs and the bundle before it.
                i.printStackTrace();
            }
        }

        // migrate the old app status to the questionnaire status
        if (prefs.getInt("app_status", 0) > 0) {
            // Example: app_status 3 becomes questionnaire status 1 and the old key is removed, so
            // the migration runs only once.
            prefs.edit()
                    .remove("app_status")
                    .putInt(CandidateMobile.QUESTIONNAIRE_STATUS, 1)
                    .apply();
        }

        // check the state of the app and launch the appropriate next screen
        final int appStatus = prefs.getInt(CandidateMobile.QUESTIONNAIRE_STATUS, 0);
        // Status 0 is a new user and 1 goes to the dashboard; any other value falls back to the
        // welcome screen.
        switch (appStatus) {
            case 0:
                if (interviewCodeLink == null) {
                    goIntent = new Intent(this, WelcomeActivity.class);
                } else {
                    goIntent = new Intent(this, RegistrationActivity.class);
                    // A link with an email goes to login unless temp_password was "true", in which
                    // case registration stays; getBoolean gives false for an absent key, so a
                    // missing flag also means login. Without an email the bundle is not passed on.
                    if (user != null && user.getString("email") != null) {
                        if (!user.getBoolean("temp_password"))
                            goIntent = new Intent(this, LoginActivity.class);
                        goIntent.putExtra("user", user);
                    }
                }
                break;
            case 1:
                goIntent = new Intent(this, DashboardActivity.class);
                break;
            default:
                goIntent = new Intent(this, WelcomeActivity.class);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Auto-continue after delay
        runnerSubscription = Observable
                .timer(1500, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<Long, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Long l) {
                        // Runs when the timer fires, on RxJava's computation scheduler rather than
                        // the main thread.
                        startActivity(goIntent);
                        finish();
                        return Observable.empty();
                    }
                })
                .subscribe();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops the pending launch when the user leaves before 1.5 seconds have
        // passed.
        if (runnerSubscription != null && !runnerSubscription.isUnsubscribed())
            runnerSubscription.unsubscribe();
        if (dc != null)
            dc.close();
    }

    // For decode param of url
    private String decoded(String text) {
        // Returns null when decoding fails, for example on a malformed percent escape.
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }
}
