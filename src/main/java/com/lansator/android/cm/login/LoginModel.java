/*
 * Performs the network side of sign-in as one RxJava chain. Credentials are exchanged for a token,
 * the app's version is checked against the server's, and the user is fetched. If the terms were
 * accepted on this device, the acceptance is posted before the user is returned. The token is kept
 * in mToken and in shared preferences for later steps, and setUser saves the profile once the
 * presenter accepts it. A separate HEAD request tells whether a terms page exists on the server.
 */
package com.lansator.android.cm.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.DeviceVersion;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.beans.User;
import com.lansator.android.cm.utils.BaseUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.functions.Func1;

public class LoginModel {

    private static final String TAG = "LoginModel";

    /**
     * Token from the current login's first step, read by later steps of the same chain.
     */
    private Token mToken;

    /**
     * Set by the presenter after the terms screen reports acceptance; login then adds the
     * acceptance call to its chain.
     */
    private boolean tosAccepted = false;

    /**
     * Each flatMap runs only after the previous request emits. Any error, including the version
     * exception thrown inside a step, ends the chain in the subscriber's onError.
     */
    Observable<User> login(final String email, final String password) {
        return BaseUtils.toToken(ApiUtils.authorize().getAccessToken("mobile", "password", email, password))
                .flatMap(new Func1<Token, Observable<DeviceVersion>>() {
                    @Override
                    public Observable<DeviceVersion> call(Token token) {
                        mToken = token;
                        // Stores the token before the version request, since later steps read
                        // mToken rather than their argument.
                        return ApiUtils.getDeviceVersion().getByApplication("AndroidCandidateMobile", mToken.getAccessToken());
                    }
                })
                .flatMap(new Func1<DeviceVersion, Observable<Token>>() {
                    @Override
                    public Observable<Token> call(DeviceVersion deviceVersion) {
                        // The check applies only when the server answers for this application
                        // name. Example: installed versionCode 12 with server version 14 throws
                        // UNSUPPORTED_VERSION, which the presenter maps to warning 5; versionCode
                        // 14 or above passes. If package info cannot be read, the check is
                        // skipped.
                        if (deviceVersion.getApplication().equals("AndroidCandidateMobile")) {
                            try {
                                PackageManager manager = CandidateMobile.getContext().getPackageManager();
                                PackageInfo info = manager.getPackageInfo(CandidateMobile.getContext().getPackageName(), 0);
                                if (info.versionCode < deviceVersion.getVersion()) {
                                    throw new RuntimeException("UNSUPPORTED_VERSION");
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                if (CandidateMobile.TTI_DEBUG) {
                                    Log.e(TAG, e.getLocalizedMessage());
                                }
                            }
                        }
                        return Observable.just(mToken);
                    }
                })
                .flatMap(new Func1<Token, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(Token token) {
                        // Persists the token before the profile request, so it is already saved
                        // whatever happens next.
                        setToken(token);
                        return ApiUtils.getUserApi().getUser(token.getAccessToken());
                    }
                }).flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        // When accepted, the acceptance call's response replaces the fetched user
                        // for the next step.
                        if (tosAccepted) {
                            final JsonObject toSobject = new JsonObject();
                            toSobject.addProperty("tos_accepted", true);
                            return ApiUtils.updateToSApi().accept(String.valueOf(user.getId()), mToken.getAccessToken(), toSobject);
                        }
                        return Observable.just(user);
                    }
                })
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        // If the user has no role but shows the terms accepted, the profile is
                        // fetched again with the same token; otherwise the user passes through
                        // unchanged.
                        if (user.getRole() == null && user.getTosAccepted() != null && user.getTosAccepted()) {
                            return ApiUtils.getUserApi().getUser(mToken.getAccessToken());
                        } else {
                            return Observable.just(user);
                        }
                    }
                });
    }

    private void setToken(Token token) {

        mToken = token;

        // Writes each token field to the shared preferences file and sets temp_token to false;
        // apply() saves asynchronously.
        SharedPreferences.Editor editor = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putString("access_token", token.getAccessToken());
        editor.putString("refresh_token", token.getRefreshToken());
        editor.putString("token_type", token.getTokenType());
        editor.putLong("expires_at", token.getExpiresAt());
        editor.putLong("expires_in", token.getExpiresIn());
        editor.putBoolean("temp_token", false);
        editor.apply();
    }

    public void setUser(final User user) {
        // Saves the profile to the same preferences file; a null company id is stored as 0 and a
        // null terms flag as true.
        SharedPreferences.Editor editor = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("user_id", user.getId());
        editor.putString("first_name", user.getFirstName());
        editor.putString("last_name", user.getLastName());
        editor.putString("email", user.getEmail());
        editor.putInt("user_company_id", user.getUserCompanyId());
        editor.putInt("company_id", user.getCompanyId() != null ? user.getCompanyId() : 0);
        editor.putString("role", user.getRole());
        editor.putBoolean("tos", user.getTosAccepted() != null ? user.getTosAccepted() : true);
        editor.apply();
    }

    public Observable<Boolean> checkToS() {
        // The URL is the server base plus the tos_url resource. The HEAD request yields true only
        // for HTTP 200. Any other status, a redirect or an exception gives false, so this
        // Observable emits one value and does not error.
        return Observable.just(CandidateMobile.getTtiServer() + CandidateMobile.getContext().getResources().getString(R.string.tos_url))
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String url) {
                        try {
                            // setFollowRedirects is static, so it applies to every
                            // HttpURLConnection made later in the process; here a redirect returns
                            // its 3xx code and counts as no page.
                            HttpURLConnection.setFollowRedirects(false);
                            HttpURLConnection connection =
                                    (HttpURLConnection) new URL(url).openConnection();
                            connection.setRequestMethod("HEAD");
                            return Observable.just(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
                        } catch (Exception ex) {
                            //ignore
                            return Observable.just(false);
                        }
                    }
                });
    }

    public void setTosAccepted(boolean tosAccepted) {
        this.tosAccepted = tosAccepted;
    }

    public boolean isTosAccepted() {
        return this.tosAccepted;
    }
}
