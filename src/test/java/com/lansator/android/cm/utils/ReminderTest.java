/*
 * Tests for the interview reminder. BaseUtils.scheduleJob puts a CmJobService job in the
 * JobScheduler, based on user_interview_id, company_name and expiration in the app's preferences.
 * The first test follows the real flow: the dashboard, the intro, the overview, the tech check and
 * submitting. The second starts the job directly and checks its notification, the boot broadcast
 * and sign-out. The third checks the job's latency window for the hour of day.
 */
package com.lansator.android.cm.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.IntroActivity;
import com.lansator.android.cm.activity.TechCheckActivity;
import com.lansator.android.cm.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Interview reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
    /**
     * Robolectric's JobScheduler keeps pending jobs in memory, and the tests read and clear them
     * through it.
     */
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Test
    public void techCheckOfARealInterviewSchedulesTheReminderAndSubmitCancelsIt() throws Exception {
        // This test alone uses the server, so it starts it here and stops it in finally.
        StubServer stub = AppRunner.startStub();
        try {
            AppRunner.signIn("candidate@example.com", "Password1");
            // Status 1 is the value a completed registration stores.
            prefs.edit().putInt(CandidateMobile.QUESTIONNAIRE_STATUS, 1).apply();
            Activity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                    new Intent().putExtra("id", "ABC123")).setup().get(); // app shortcut
            // AppRunner.next gives the screen the previous one started, here cast to the intro.
            IntroActivity intro = (IntroActivity) AppRunner.next(dashboard, 20000);
            intro.showOverview(null);
            Activity overview = AppRunner.next(intro, 20000);
            // Waits until the overview has stored a positive user interview id before pressing
            // practice.
            assertTrue(AppRunner.waitFor(() -> prefs.getInt("user_interview_id", 0) > 0, 20000));
            overview.findViewById(R.id.practiceButton).performClick();
            Intent techCheck = shadowOf(overview).getNextStartedActivityForResult().intent;
            assertEquals(TechCheckActivity.class.getName(), techCheck.getComponent().getClassName());
            // Sends 7 back as the tech check's result code, which is when the reminder is
            // scheduled.
            shadowOf(overview).receiveResult(techCheck, 7, new Intent());

            assertEquals("Acme Corp", prefs.getString("company_name", null));
            // The stub's interview deadline, stored as 2000000000 seconds.
            assertEquals(2000000000, prefs.getInt("expiration", 0));
            JobInfo job = jobs.getAllPendingJobs().get(0);
            assertEquals(CmJobService.class.getName(), job.getService().getClassName());

            // Submitting cancels the pending job and clears the company name.
            overview.findViewById(R.id.submitInterviewButton).performClick();
            assertTrue(AppRunner.waitFor(overview::isFinishing, 20000));
            assertTrue(jobs.getAllPendingJobs().isEmpty());
            assertNull(prefs.getString("company_name", null));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void jobRemindsUntilExpiryBootReschedulesSignOutCancels() {
        prefs.edit().putInt("user_interview_id", 7).putString("company_name", "Globex")
                .putInt("expiration", (int) (System.currentTimeMillis() / 1000) + 86400).apply();
        // Runs the job directly with null parameters, with the deadline one day (86400 s) ahead.
        Robolectric.buildService(CmJobService.class).create().get().onStartJob(null);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.reminder_text, "Globex"),
                shadowOf(shown.get(0)).getContentText().toString());
        // After notifying, the job schedules its next run: one job is pending.
        assertEquals(1, jobs.getAllPendingJobs().size());

        jobs.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the main looper lets the boot receiver handle the broadcast.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, jobs.getAllPendingJobs().size());

        // Signing out cancels the pending job.
        BaseUtils.logOutUser(app);
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        prefs.edit().putInt("user_interview_id", 7).putString("company_name", "Globex")
                .putInt("expiration", (int) (System.currentTimeMillis() / 1000) - 60).apply();
        Robolectric.buildService(CmJobService.class).create().get().onStartJob(null);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
        // With the deadline 60 s past, the job drops the company name, so the scheduleJob after it
        // schedules nothing.
        assertFalse(prefs.contains("company_name"));
        BaseUtils.scheduleJob(app);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void scheduleWindowsFollowTheHourOfDay() {
        prefs.edit().putInt("user_interview_id", 7).putString("company_name", "Globex").apply(); // no deadline
        TimeZone zone = TimeZone.getDefault();
        // Every row except noon points to the next day around 11:30: 1:30 + 600 min, 4:30 + 420,
        // 19:30 + 960 and 22:30 + 780 all give 11:30. At 12:30 the window is 5 to 10 minutes.
        long[][] windows = { // local hour, min and max latency in minutes
                {1, 600, 660}, {4, 420, 480}, {12, 5, 10}, {19, 960, 1020}, {22, 780, 840}};
        try {
            for (long[] w : windows) {
                // Milliseconds since midnight UTC.
                long now = System.currentTimeMillis() % TimeUnit.DAYS.toMillis(1);
                // The offset is (hour * 60 + 30) minutes minus now, so the local time is hour:30.
                // For example, w[0] = 4 gives 4:30, and the offset may be negative.
                TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.MINUTES.toMillis(w[0] * 60 + 30) - now), "test"));
                BaseUtils.scheduleJob(app);
                JobInfo job = jobs.getAllPendingJobs().get(0);
                // Each call replaces the previous job, so one job is still pending even without a
                // cancel.
                assertEquals(1, jobs.getAllPendingJobs().size());
                assertEquals(TimeUnit.MINUTES.toMillis(w[1]), job.getMinLatencyMillis());
                assertEquals(TimeUnit.MINUTES.toMillis(w[2]), job.getMaxExecutionDelayMillis());
            }
        } finally {
            // Restores the default zone even when an assertion fails.
            TimeZone.setDefault(zone);
        }
        // An id of -1 marks practice, and scheduling then adds no job.
        prefs.edit().putInt("user_interview_id", -1).apply(); // practice: no reminder
        jobs.cancelAll();
        BaseUtils.scheduleJob(app);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
