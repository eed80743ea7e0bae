/*
 * Static helpers shared across the app: input checks, unit and text formatting, keyboard control,
 * OAuth token storage and a background job scheduler. Token, logout and scheduling code all work
 * on the same private preferences file "cmPrefsFile". saveToken and getToken use matching keys,
 * logOutUser wipes the file but keeps four permission and first-run flags, and scheduleJob reads
 * the interview and expiration keys from it. logOutUser also cancels every scheduled job,
 * including the one scheduleJob registers, so no job runs until scheduleJob is called again.
 * Several methods reach the application context through CandidateMobile.getContext() rather than a
 * parameter.
 */
package com.lansator.android.cm.utils;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;
import android.text.style.QuoteSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.beans.OAuthBean;
import com.lansator.android.cm.beans.Token;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;

public class BaseUtils {

    /**
     * True only for a non-null string with at least one non-whitespace character, so "   " and ""
     * both give false.
     */
    public static boolean isValid(String string) {
        return !(string == null || string.trim().length() <= 0);
    }

    public static boolean validateEmail(String emailAddress) {
        try {
            // The pattern comes from a string resource, and matches() requires the whole address
            // to fit it. A null address makes the matcher throw, and the catch turns that into
            // false.
            String ePattern = CandidateMobile.getContext().getResources().getString(R.string.email_regex);
            Pattern p = Pattern.compile(ePattern);
            Matcher m = p.matcher(emailAddress);
            return m.matches();
        } catch (RuntimeException e) {
            if (CandidateMobile.TTI_DEBUG) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public static int dp2px(Context context, int dp) {
        // Converts using the display density and truncates toward zero. For example, 10dp at
        // density 1.5 gives 15px, while 3dp at density 1.333 gives 3.999 and becomes 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void logOutUser(Context context) {
        // Removes locally stored interviews, questions and custom videos before touching
        // preferences; the connector is opened and closed within this call.
        DatabaseConnector dbConnector = new DatabaseConnector(context);
        dbConnector.open();
        dbConnector.clearInterviews();
        dbConnector.clearQuestions();
        dbConnector.clearCustomVideos();
        dbConnector.close();

        // Reads the four flags to carry over before wiping the file. A flag that was never stored
        // defaults to true here, so it is written back as true.
        SharedPreferences sharedPrefs = context.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
        boolean cameraChecked = sharedPrefs.getBoolean("CAMERA_CHECKED",true);
        boolean micChecked = sharedPrefs.getBoolean("MIC_CHECKED",true);
        boolean storageChecked = sharedPrefs.getBoolean("STORAGE_CHECKED",true);
        boolean firstTimeAccount = sharedPrefs.getBoolean("firstTimeAccount",true);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        // SharedPreferences.Editor applies clear() before any puts in the same edit. The four
        // flags re-added below therefore survive, while every other key, including the saved
        // token, is removed.
        editor.clear();

        editor.putBoolean("CAMERA_CHECKED", cameraChecked);
        editor.putBoolean("MIC_CHECKED", micChecked);
        editor.putBoolean("STORAGE_CHECKED", storageChecked);
        editor.putBoolean("firstTimeAccount", firstTimeAccount);
        editor.apply();

        // Dynamic shortcuts exist only from API 25 and JobScheduler only from API 21, hence the
        // version guards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // Cancels the job that scheduleJob registers, along with any other job of this
                // app.
                jobScheduler.cancelAll();
            }
        }
    }

    public static Spannable replaceQuoteSpans(Spannable spannable) {
        // Each QuoteSpan is replaced in place by a CustomQuoteSpan over the same range with the
        // same flags. The spannable passed in is mutated and returned as the same object.
        QuoteSpan[] quoteSpans = spannable.getSpans(0, spannable.length(), QuoteSpan.class);
        float leadingMargin = 20.0F;
        for (QuoteSpan quoteSpan : quoteSpans) {
            int start = spannable.getSpanStart(quoteSpan);
            int end = spannable.getSpanEnd(quoteSpan);
            int flags = spannable.getSpanFlags(quoteSpan);
            spannable.removeSpan(quoteSpan);
            spannable.setSpan(new CustomQuoteSpan(android.R.color.transparent, android.R.color.transparent, leadingMargin, leadingMargin), start, end, flags);
        }
        return spannable;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "maker" with model "maker M1" gives "Maker
        // M1", but "Maker" with model "maker M1" gives "Maker maker M1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            // Without a focused view there is no window token to pass, so nothing is hidden. Any
            // exception is swallowed and printed only in debug builds.
            if (activity.getCurrentFocus() != null) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            if (CandidateMobile.TTI_DEBUG) {
                e.printStackTrace();
            }
        }
    }

    public static void showKeyboard(Context context, View view) {
        // The view is enabled and given focus first, because the input method shows a keyboard
        // only for the focused view. SHOW_IMPLICIT marks the request as not explicitly asked for
        // by the user.
        view.setEnabled(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static Token getToken() {
        final SharedPreferences settings = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
        // Reads the keys written by saveToken; with nothing saved, the numbers come back as 0 and
        // the strings as null.
        return new Token(settings.getLong("expires_in", 0L)
                , settings.getString("token_type", null)
                , settings.getString("refresh_token", null)
                , settings.getString("access_token", null)
                , settings.getLong("expires_at", 0L));
    }

    public static void saveToken(Token token) {
        // saving token
        final SharedPreferences settings = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("access_token", token.getAccessToken());
        editor.putString("refresh_token", token.getRefreshToken());
        editor.putString("token_type", token.getTokenType());
        editor.putLong("expires_at", token.getExpiresAt());
        editor.putLong("expires_in", token.getExpiresIn());
        editor.apply();
    }

    public static String minutesAndSeconds(Context context, int time) {
        String minutesAndSeconds;
        // Splits whole seconds with integer division. For example, 125 gives 2 minutes and 5
        // seconds, built as " 2 <minutes> <and> 5 <seconds>"; 60 gives " 1 <minute>" with no
        // seconds part; 45 gives " 45 <seconds>". Every result starts with a space, and the plural
        // seconds word is used even for 1.
        int minutes = time / 60;
        int seconds = time - minutes * 60;
        if (minutes > 0) {
            minutesAndSeconds = " " + String.valueOf(minutes);
            if (minutes > 1) {
                minutesAndSeconds += " " + context.getResources().getString(R.string.minutes);
            } else {
                minutesAndSeconds += " " + context.getResources().getString(R.string.minute);
            }
            if (seconds > 0) {
                minutesAndSeconds += " " + context.getResources().getString(R.string.and) + " " + String.valueOf(seconds) + " " + context.getResources().getString(R.string.seconds);
            }
        } else {
            minutesAndSeconds = " " + String.valueOf(seconds) + " " + context.getResources().getString(R.string.seconds);
        }
        return minutesAndSeconds;
    }

    public static String getBasicAuthorizationHeader() {
        final String BASIC = "Basic ";
        // Builds an HTTP Basic header value from the app's client id and secret.
        return BASIC + encodeCredentials(CandidateMobile.getClientId(), CandidateMobile.getClientSecret());
    }

    private static String encodeCredentials(String userName, String userPassword) {
        String credentials = userName + ":" + userPassword;
        // NO_WRAP keeps the Base64 output on one line, as a header value needs. For example, id
        // "a" and secret "b" encode "a:b" to "YTpi".
        byte[] encodedBytes = Base64.encode(credentials.getBytes(), Base64.NO_WRAP);
        return new String(encodedBytes);
    }

    public static Observable<Token> toToken(Observable<OAuthBean> observable) {
        // Maps each OAuth response to a Token through the four-argument constructor, which takes
        // no expires_at value, unlike getToken. expires_in passes through intValue before becoming
        // a Long.
        return observable.flatMap(new Func1<OAuthBean, Observable<Token>>() {
            @Override
            public Observable<Token> call(OAuthBean authBean) {
                return Observable.just(new Token(new Long(authBean.getExpiresIn().intValue()), authBean.getTokenType(), authBean.getRefreshToken(), authBean.getAccessToken()));
            }
        });
    }

    public static boolean validatePassword(String password) {
        try {
            // rejects passwords where a word character occurs three or more times
            final String sequencePattern = "(\\w)(.*\\1){2,}";
            Pattern sequence = Pattern.compile(sequencePattern);
            Matcher s = sequence.matcher(password);
            // find() searches anywhere in the string, so "Passw0rdXs" is rejected for its three
            // 's' characters before the length and class checks run. Only word characters
            // (letters, digits, underscore) are counted, so symbols may repeat.
            if (s.find()) {
                return false;
            }
            // The whole password must then be 8 to 20 characters with at least one digit, one
            // lower-case and one upper-case letter; "Abcdef12" passes both checks. A null password
            // throws inside the try and yields false.
            Pattern p = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,20})");
            Matcher m = p.matcher(password);
            return m.matches();
        } catch (RuntimeException e) {
            if (CandidateMobile.TTI_DEBUG) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public static boolean netCheck() {
        ConnectivityManager conMgr = (ConnectivityManager) CandidateMobile.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which gives false. A network
        // that is still connecting counts as available.
        return info != null && info.isConnectedOrConnecting();
    }

    public static void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
            // Scheduling happens only when an interview id above 0 and a company name are stored.
            // Otherwise nothing is scheduled and no existing job is touched.
            if (sharedPrefs.getInt("user_interview_id", 0) > 0 && sharedPrefs.getString("company_name", null) != null) {
                long min = 5000L;
                long max = 20000L;
                Calendar c1 = Calendar.getInstance();
                int time = c1.get(Calendar.HOUR_OF_DAY); // gets hour in 24h format
                // Picks the wait window by the current hour, so night and evening calls push the
                // run to late morning. At 19:00 the job waits 16 to 17 hours, landing near 11:00
                // to 12:00 the next day; at 01:00 it waits 10 to 11 hours, landing in the same
                // window; at 14:00 it waits only 5 to 10 minutes.
                if (time >= 0 && time < 3) {
                    min = java.util.concurrent.TimeUnit.HOURS.toMillis(10);
                    max = java.util.concurrent.TimeUnit.HOURS.toMillis(11);
                } else if (time >= 3 && time < 6) {
                    min = java.util.concurrent.TimeUnit.HOURS.toMillis(7);
                    max = java.util.concurrent.TimeUnit.HOURS.toMillis(8);
                } else if (time >= 6 && time < 18) {
                    min = java.util.concurrent.TimeUnit.MINUTES.toMillis(5);
                    max = java.util.concurrent.TimeUnit.MINUTES.toMillis(10);
                } else if (time >= 18 && time < 21) {
                    min = java.util.concurrent.TimeUnit.HOURS.toMillis(16);
                    max = java.util.concurrent.TimeUnit.HOURS.toMillis(17);
                } else if (time >= 21 && time < 24) {
                    min = java.util.concurrent.TimeUnit.HOURS.toMillis(13);
                    max = java.util.concurrent.TimeUnit.HOURS.toMillis(14);
                }
                // The stored expiration is read as seconds since the epoch. A value of 0 or a
                // missing key means no expiry, which the last branch handles by scheduling
                // unconditionally.
                Integer expiration = sharedPrefs.getInt("expiration", 0);
                if (expiration > 0) {
                    // Long.valueOf widens to long before the multiplication by 1000, so a value
                    // such as 2,000,000,000 seconds does not overflow int on its way to
                    // milliseconds.
                    Date date = new Date(Long.valueOf(expiration) * 1000);
                    if (date.after(c1.getTime())) {
                        ComponentName serviceComponent = new ComponentName(context, CmJobService.class);
                        // Job id 0 plus cancelAll() before schedule() leave a single pending job.
                        // It runs no sooner than min, waits for the device to be idle, and is
                        // forced to run at max even if the device never becomes idle.
                        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
                        builder.setMinimumLatency(min);
                        builder.setOverrideDeadline(max);
                        builder.setRequiresDeviceIdle(true);
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        jobScheduler.cancelAll();
                        jobScheduler.schedule(builder.build());
                    } else {
                        // Once the expiration has passed, the company name and expiration are
                        // removed and no job is scheduled. Without company_name, every later call
                        // stops at the check above.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.remove("company_name");
                        editor.remove("expiration");
                        editor.apply();
                    }
                } else {
                    ComponentName serviceComponent = new ComponentName(context, CmJobService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
                    builder.setMinimumLatency(min);
                    builder.setOverrideDeadline(max);
                    builder.setRequiresDeviceIdle(true);
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.cancelAll();
                    jobScheduler.schedule(builder.build());
                }
            }
        }
    }
}
