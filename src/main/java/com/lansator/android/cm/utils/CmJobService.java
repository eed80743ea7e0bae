package com.lansator.android.cm.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.SplashActivity;

/**
 * The interview reminder scheduled by BaseUtils.scheduleJob. It reads the company and expiration
 * that OverviewActivity.setAlarmReminder stored, reminds the candidate and schedules the next run;
 * once the interview has expired it clears that data instead, so nothing is scheduled again.
 */
public class CmJobService extends JobService {

    private static final String CHANNEL_ID = "cm_reminder";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences prefs = getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
        String company = prefs.getString("company_name", null);
        // "expiration" is in seconds; 0 means the interview has no deadline.
        int expiration = prefs.getInt("expiration", 0);
        if (company != null) {
            if (expiration > 0 && expiration * 1000L <= System.currentTimeMillis()) {
                prefs.edit().remove("company_name").remove("expiration").apply();
            } else {
                showReminder(company);
                BaseUtils.scheduleJob(this);
            }
        }
        // All work is done here, so the job is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void showReminder(String company) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.reminder_text, company))
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
