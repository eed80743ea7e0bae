package com.lansator.android.cm;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The application: keeps the application context for the static helpers and holds the app-wide
 * settings (pref keys, servers, OAuth client, upload bucket and key prefix).
 */
public class CandidateMobile extends Application {

    public static final boolean TTI_DEBUG = false;
    public static final String DEMO_ENV = "DEMO_ENV";
    public static final String QUESTIONNAIRE_STATUS = "QUESTIONNAIRE_STATUS";
    public static final String UPLOADING_QUESTION = "UPLOADING_QUESTION";
    public static final String DEVELOPER_KEY = "cm-youtube-developer-key";
    /**
     * Key prefix of uploaded files: prefix + interview code + "/" + file name.
     */
    public static final String prefix = "candidate_mobile/";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getkAmazonBucketId() {
        return "cm-interview-videos";
    }

    /**
     * The demo server once an invitation link set DEMO_ENV, else the normal one. The system
     * properties cm.tti_demo_server / cm.tti_server override the string resources. Retrofit needs
     * the value to end with "/".
     */
    public static String getTtiServer() {
        if (context.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE).getBoolean(DEMO_ENV, false)) {
            return System.getProperty("cm.tti_demo_server", context.getString(R.string.tti_demo_server));
        }
        return System.getProperty("cm.tti_server", context.getString(R.string.tti_server));
    }

    /**
     * For example "CandidateMobile/1.0 (Android 15; Pixel 8)".
     */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (TTI_DEBUG) {
                e.printStackTrace();
            }
        }
        return "CandidateMobile/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getClientId() {
        return "cm-android";
    }

    public static String getClientSecret() {
        return "cm-android-secret";
    }
}
