/*
 * Builds a single-line diagnostic string from a tag, message and level plus the app version and
 * identifiers stored in shared preferences. It wraps that string as the "logMessage" property of a
 * JSON object and posts it through the logger API. log is fire-and-forget: the request is
 * subscribed on a new thread and observed on the main thread, and errors are only printed when
 * CandidateMobile.TTI_DEBUG is set. If no access token is stored, a client-credentials token is
 * fetched first and used for the post.
 */
package com.lansator.android.cm.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.utils.BaseUtils;

import java.util.UUID;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Logger {
    public enum LogLevel {
        CRITICAL,
        ERROR,
        WARNING,
        INFO,
        DEBUG
    }

    /**
     * Returns at once; the network call runs asynchronously and its outcome is ignored apart from
     * the debug stack trace.
     */
    public static void log(String tag, String message, LogLevel level) {
        JsonObject logMessage = createLogMessage(tag, message, level);

        commitLog(logMessage)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        if (CandidateMobile.TTI_DEBUG) { e.printStackTrace(); }
                    }

                    @Override
                    public void onNext(Void aVoid) {}
                });
    }

    private static JsonObject createLogMessage(String tag, String message, LogLevel level) {
        // The header keeps "NONE" when package info cannot be found; otherwise version 2.1 with
        // code 40 gives "[CX|Android|v2.1 build 40]:".
        String INIT = "[CX|Android|";
        String STORY = INIT + "NONE]:";

        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            int build = pInfo.versionCode;

            STORY = INIT + "v" + version + " build " + build + "]:";
        } catch (PackageManager.NameNotFoundException e) {}

        switch (level) {
            case CRITICAL: STORY += "[CRITICAL]"; break;
            case DEBUG: STORY += "[DEBUG]"; break;
            case ERROR: STORY += "[ERROR]"; break;
            case INFO: STORY += "[INFO]"; break;
            case WARNING: STORY += "[WARNING]"; break;
        }

        STORY += "[";

        // The first call on a device generates and stores a UUID and adds device name, API level
        // and any stored email to that entry; later entries carry only the device_id.
        String uuid = getPrefs().getString("UUID", null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPrefs().edit().putString("UUID", uuid).apply();
            STORY += "device_id:'" + uuid;
            STORY += "', device:'" + BaseUtils.getDeviceName();
            STORY += "', api:" + Build.VERSION.SDK_INT;

            String email = getPrefs().getString("email", null);

            if (email != null) {
                STORY += ", email:'" + email + "'";
            }
        } else {
            STORY += "device_id:'" + uuid + "'";
        }

        String secure_token = getPrefs().getString("secure_token", null);

        if (secure_token != null) {
            // Only the presence of a secure token is recorded, never its value.
            STORY += ", secure_token:'<redacted>'";
        }

        String slug = getPrefs().getString("slug", null);

        if (slug != null) {
            STORY += ", slug:'" + slug + "'";
        }

        int company_id = getPrefs().getInt("user_company_id", 0);

        // The default of 0 means no company id is stored, so only positive ids are written.
        if (company_id > 0) {
            STORY += ", user_company_id:" + company_id;
        }

        // A finished entry reads like "[CX|Android|v2.1 build 40]:[INFO][device_id:'…',
        // tag:'Upload'] - message text".
        STORY += ", tag:'" + tag + "'";
        STORY += "] - ";
        STORY += message;

        JsonObject payload = new JsonObject();
        payload.addProperty("logMessage", STORY);

        return payload;
    }

    /**
     * With a stored access token the log is sent with it directly; otherwise the flatMap sends it
     * once the client-credentials token arrives. Nothing runs until log subscribes.
     */
    private static Observable<Void> commitLog(final JsonObject body) {
        final String access = getPrefs().getString("access_token", null);

        Observable<Void> commitLog;

        if (access == null) {
            commitLog = BaseUtils.toToken(ApiUtils.authorizehWithCredentials().getAccessToken("mobile", "client_credentials"))
                    .flatMap(new Func1<Token, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(Token token) {
                            return ApiUtils.loggerApi().sendLog(token.getAccessToken(), body);
                        }
                    });
        } else {
            commitLog = ApiUtils.loggerApi().sendLog(access, body);
        }

        return commitLog;
    }

    /**
     * Same preferences file, "cmPrefsFile", that the video intro screen uses for its permission
     * flags.
     */
    private static SharedPreferences getPrefs(){
        return getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
    }

    private static Context getContext(){
        return CandidateMobile.getContext();
    }
}
