/*
 * Performs registration as one RxJava chain that nothing starts until it is subscribed: a
 * client-credentials token, a minimum app version check, account creation, an optional password
 * reset, a password login, optional terms acceptance, the interview lookup and the user interview
 * creation, ending by emitting the user token. Each step receives only the previous step's result,
 * so the token and user are also kept in mToken and mUser and written to the "cmPrefsFile"
 * preferences as the chain goes. Failures are thrown as RuntimeExceptions whose messages the
 * presenter matches to error texts. checkToS separately reports whether the terms page is
 * reachable, and tosAccepted, set by the presenter beforehand, decides whether the chain sends
 * acceptance.
 */
package com.lansator.android.cm.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.lansator.android.cm.R;
import com.lansator.android.cm.beans.DeviceVersion;
import com.lansator.android.cm.beans.Interview;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.beans.User;
import com.lansator.android.cm.beans.UserInterview;

import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.functions.Func1;

class RegistrationModel {

    private static final String TAG = "RegistrationModel";

    /**
     * Holds the client token first and the user token after the login step; later steps read it
     * because their input is a user or interview, not a token.
     */
    private Token mToken;
    private User mUser;
    /**
     * Set through the presenter before register is subscribed; when true the chain sends terms
     * acceptance after the login step.
     */
    private boolean tosAccepted = false;


    /**
     * Reads fieldValues by index: 0 first name, 1 last name, 2 email, 3 password, 4 confirmation.
     * Any exception thrown in a step ends the chain in onError, with no later step running.
     */
    Observable<Token> register(final String[] fieldValues) {
        return com.lansator.android.cm.utils.BaseUtils.toToken(com.lansator.android.cm.api.ApiUtils.authorizehWithCredentials().
                getAccessToken("mobile", "client_credentials"))
                .flatMap(new Func1<Token, Observable<DeviceVersion>>() {
                    @Override
                    public Observable<DeviceVersion> call(Token token) {
                        // Stored because the next step emits a DeviceVersion and the token is
                        // needed again afterwards.
                        mToken = token;
                        return com.lansator.android.cm.api.ApiUtils.getDeviceVersion().getByApplication("AndroidCandidateMobile", token.getAccessToken());
                    }
                })
                .flatMap(new Func1<DeviceVersion, Observable<Token>>() {
                    @Override
                    public Observable<Token> call(DeviceVersion deviceVersion) {
                        // The check runs only when the server's record names this application: an
                        // installed versionCode of 41 against a server version of 42 throws
                        // "UNSUPPORTED_VERSION", and 42 or higher passes. If the package lookup
                        // fails, the error is only logged, in debug builds, and registration goes
                        // on.
                        if (deviceVersion.getApplication().equals("AndroidCandidateMobile")) {
                            try {
                                final PackageInfo pInfo = com.lansator.android.cm.CandidateMobile.getContext().getPackageManager().getPackageInfo(com.lansator.android.cm.CandidateMobile.getContext().getPackageName(), 0);
                                if (pInfo.versionCode < deviceVersion.getVersion()) {
                                    throw new RuntimeException("UNSUPPORTED_VERSION");
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                if (com.lansator.android.cm.CandidateMobile.TTI_DEBUG) Log.e(TAG, e.getLocalizedMessage());
                            }
                        }
                        return Observable.just(mToken);
                    }
                })
                .flatMap(new Func1<Token, Observable<User>>() {
                    @Override
                    public Observable<User> call(final Token token) {
                        // The client-credentials token is saved with the temp flag set, marking it
                        // as not belonging to a user.
                        setToken(token, true);
                        final SharedPreferences prefs = com.lansator.android.cm.CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
                        final JsonObject user = new JsonObject();
                        // The interview code comes from preferences saved elsewhere; the same key
                        // is read again in the interview lookup below.
                        user.addProperty("interview_code", prefs.getString("interview_code", null));
                        user.addProperty("first_name", fieldValues[0]);
                        user.addProperty("last_name", fieldValues[1]);
                        // The email is sent lowercased here and in the reset request below.
                        user.addProperty("email", fieldValues[2].toLowerCase());
                        user.addProperty("role", "candidate");
                        user.addProperty("password", fieldValues[3]);
                        user.addProperty("password_confirmation", fieldValues[4]);
                        final JsonObject body = new JsonObject();
                        body.add("user", user);
                        return com.lansator.android.cm.api.ApiUtils.registerUserApi().registerUser(token.getAccessToken(), body);
                    }
                }).flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        // When the server reports a temporary password, the account is updated
                        // with the typed password and temp_password false, using the client token;
                        // otherwise the created user passes through unchanged.
                        if (user.getTempPassword()) {
                            final JsonObject jsonUser = new JsonObject();
                            jsonUser.addProperty("first_name", fieldValues[0]);
                            jsonUser.addProperty("last_name", fieldValues[1]);
                            jsonUser.addProperty("email", fieldValues[2].toLowerCase());
                            jsonUser.addProperty("role", "candidate");
                            jsonUser.addProperty("password", fieldValues[3]);
                            jsonUser.addProperty("password_confirmation", fieldValues[4]);
                            jsonUser.addProperty("temp_password", false);

                            final JsonObject body = new JsonObject();
                            body.add("user", jsonUser);

                            return com.lansator.android.cm.api.ApiUtils.resetPasswordApi().resetPassword(String.valueOf(user.getId()), mToken.getAccessToken(), body);
                        } else {
                            return Observable.just(user);
                        }
                    }
                })
                .flatMap(new Func1<User, Observable<Token>>() {
                    @Override
                    public Observable<Token> call(User user) {
                        // The user is stored before logging in with the email the server returned
                        // and the typed password.
                        setUser(user);
                        return com.lansator.android.cm.utils.BaseUtils.toToken(com.lansator.android.cm.api.ApiUtils.authorize().
                                getAccessToken("mobile", "password", user.getEmail(), fieldValues[3]));
                    }
                })
                .flatMap(new Func1<Token, Observable<User>>() {
                    @Override
                    public Observable<User> call(Token token) {
                        // The user token replaces the client token in mToken and preferences,
                        // flagged as not temporary.
                        setToken(token, false);
                        if (tosAccepted) {
                            final JsonObject jsonUser = new JsonObject();
                            jsonUser.addProperty("tos_accepted", true);
                            // With terms accepted, the server's updated user continues the chain;
                            // otherwise the user stored in the previous step does.
                            return com.lansator.android.cm.api.ApiUtils.updateToSApi().accept(String.valueOf(mUser.getId()), token.getAccessToken(), jsonUser);
                        } else {
                            return Observable.just(mUser);
                        }
                    }
                })
                .flatMap(new Func1<User, Observable<Interview>>() {
                    @Override
                    public Observable<Interview> call(User user) {
                        // Stored again so the preferences reflect the terms acceptance when that
                        // request ran.
                        setUser(user);
                        final SharedPreferences prefs = com.lansator.android.cm.CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
                        return com.lansator.android.cm.api.ApiUtils.getInterviewApi().getInterview(prefs.getString("interview_code", null), mToken.getAccessToken());
                    }
                })
                .flatMap(new Func1<Interview, Observable<UserInterview>>() {
                    @Override
                    public Observable<UserInterview> call(Interview interview) {
                        final String state = interview.getState();
                        // A closed interview aborts registration with a message the presenter
                        // matches as "Interview closed".
                        if (state != null && state.equals("closed"))
                            throw new RuntimeException("Interview closed!");
                        final JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("interview_id", interview.getId());
                        jsonObject.addProperty("mobile", "android");
                        final JsonObject body = new JsonObject();
                        body.add("user_interview", jsonObject);
                        return com.lansator.android.cm.api.ApiUtils.getUserInterviewApi().createInterview(mToken.getAccessToken(), body);
                    }
                }).flatMap(new Func1<UserInterview, Observable<Token>>() {
                    @Override
                    public Observable<Token> call(UserInterview userInterview) {
                        // A user interview already in the "complete" state aborts the same way;
                        // otherwise the user token is the chain's single emitted value.
                        if (userInterview.getState().equals("complete"))
                            throw new RuntimeException("Interview closed!");
                        return Observable.just(mToken);
                    }
                });
    }

    // Emits whether the terms of service page answers a HEAD request with 200
    Observable<Boolean> checkToS() {
        return Observable.just(com.lansator.android.cm.CandidateMobile.getTtiServer() + com.lansator.android.cm.CandidateMobile.getContext().getResources().getString(R.string.tos_url))
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String s) {
                        try {
                            // setFollowRedirects is a static setting, so it applies to every
                            // HttpURLConnection in the process; here it means a redirect response
                            // counts as not 200.
                            HttpURLConnection.setFollowRedirects(false);
                            HttpURLConnection con =
                                    (HttpURLConnection) new URL(s).openConnection();
                            con.setRequestMethod("HEAD");
                            return Observable.just(con.getResponseCode() == HttpURLConnection.HTTP_OK);
                        } catch (Exception e) {
                            // Connection or I/O failures are turned into false, so this step emits
                            // a value instead of an error.
                            return Observable.just(false);
                        }
                    }
                });
    }

    /**
     * Writes every token field to preferences; temp is true only for the client-credentials token.
     * apply writes asynchronously.
     */
    void setToken(final Token token, final boolean temp) {
        mToken = token;
        final SharedPreferences.Editor editor = com.lansator.android.cm.CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putString("access_token", token.getAccessToken());
        editor.putString("refresh_token", token.getRefreshToken());
        editor.putString("token_type", token.getTokenType());
        editor.putLong("expires_at", token.getExpiresAt());
        editor.putLong("expires_in", token.getExpiresIn());
        editor.putBoolean("temp_token", temp);
        editor.apply();
    }

    private void setUser(User user) {
        mUser = user;
        final SharedPreferences.Editor editor = com.lansator.android.cm.CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("user_id", user.getId());
        editor.putString("first_name", user.getFirstName());
        editor.putString("last_name", user.getLastName());
        editor.putString("email", user.getEmail());
        // Missing company ids are stored as 0, a missing role as "candidate" and a missing terms
        // flag as true.
        editor.putInt("user_company_id", user.getUserCompanyId() != null ? user.getUserCompanyId() : 0);
        editor.putInt("company_id", user.getCompanyId() != null ? user.getCompanyId() : 0);
        editor.putString("role", user.getRole() != null ? user.getRole() : "candidate");
        editor.putBoolean("tos", user.getTosAccepted() != null ? user.getTosAccepted() : true);
        editor.apply();
    }

    public void setTosAccepted(final boolean tos) {
        tosAccepted = tos;
    }

    public boolean isTosAccepted() {
        return tosAccepted;
    }
}
