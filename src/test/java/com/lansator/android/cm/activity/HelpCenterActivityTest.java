/*
 * Follows the help flow in a single test. The dashboard's help button opens the help centre, whose
 * help page, contact form and support-phone screen are then checked in turn. An interview is
 * written to the local database first, so the contact form's extra info can end with its company
 * name. Reflection on SQLiteDatabase's active-database map checks that building the form leaves no
 * new database open, both from the help centre and from the player's support button. Finally, the
 * dial buttons' intents are checked, along with the dialog shown when no activity can dial.
 */
package com.lansator.android.cm.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.gson.Gson;
import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.beans.Interview;
import com.lansator.android.cm.dashboard.DashboardActivity;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help centre, support numbers and the contact form. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterActivityTest {

    @Test
    public void helpCentreContactFormAndSupportNumbers() throws Exception {
        // The connector is closed straight after seeding, so this database is already closed
        // before the open-database snapshots below are taken.
        DatabaseConnector db = new DatabaseConnector(RuntimeEnvironment.getApplication()).open();
        db.addInterview(new Gson().fromJson("{\"id\":7,\"code\":\"XYZ789\",\"company_name\":\"Globex\"}", Interview.class));
        db.close();

        // Reached from the signed-in user's dashboard through its help control.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.dashboardHelpButton).performClick();
        HelpCenterActivity help = (HelpCenterActivity) AppRunner.next(dashboard, 1000);
        // The click handler is called directly with a null view instead of going through a real
        // click.
        help.showHelp(null);
        assertEquals(SupportActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // The form reads the interview and closes its database again (earlier tests may leave others).
        Field active = SQLiteDatabase.class.getDeclaredField("sActiveDatabases");
        active.setAccessible(true);
        Map<?, ?> open = (Map<?, ?>) active.get(null);
        Set<Object> before = new HashSet<>(open.keySet());
        help.contactUs(null);
        assertTrue(before.containsAll(open.keySet()));
        // The expected start of the info: app version 1.0, build 1, then the phone-model label and
        // a space. The model value after it is not checked.
        String info = help.getString(R.string.app_version) + " 1.0 " + help.getString(R.string.build) + " 1\n"
                + help.getString(R.string.phone_model) + " ";
        ContactZendeskActivity contact = (ContactZendeskActivity) AppRunner.next(help, 1000);
        assertEquals(help.getString(R.string.subject_of_email), contact.getIntent().getStringExtra(ContactZendeskActivity.EXTRA_SUBJECT));
        String shown = contact.getIntent().getStringExtra(ContactZendeskActivity.EXTRA_ADDITIONAL_INFO);
        // The actual text is passed as the assertion message so a failure prints it; the info is
        // preceded by two newlines.
        assertTrue(shown, shown.startsWith("\n\n" + info));
        // The last two lines are the OS release and the company name read from the seeded
        // interview.
        assertTrue(shown, shown.endsWith(help.getString(R.string.os_version) + " " + Build.VERSION.RELEASE + "\nCompany Name: Globex"));
        assertTrue(AppRunner.visibleTexts(contact).contains(help.getString(R.string.subject_of_email)));

        // The same form from another screen's support button.
        DefaultPlayerActivity player = Robolectric.buildActivity(DefaultPlayerActivity.class).create().get();
        before = new HashSet<>(open.keySet());
        player.showSupport(null);
        assertTrue(before.containsAll(open.keySet()));
        Intent fromPlayer = shadowOf(player).getNextStartedActivity();
        // Both screens must produce exactly the same info text for the form.
        assertEquals(shown, fromPlayer.getStringExtra(ContactZendeskActivity.EXTRA_ADDITIONAL_INFO));

        help.showSupport(null);
        // showSupport on the help centre opens the phone screen; each call button's dial intent is
        // then read from it.
        HelpActivity phone = (HelpActivity) AppRunner.next(help, 1000);
        phone.findViewById(R.id.helpCallButton).performClick();
        Intent dial = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + help.getString(R.string.support_phone), dial.getDataString());
        phone.findViewById(R.id.helpIntCallButton).performClick();
        assertEquals("tel:" + help.getString(R.string.support_int_phone), shadowOf(phone).getNextStartedActivity().getDataString());

        // No dialer: the number is shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.findViewById(R.id.helpCallButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.dial_support), shadowOf(dialog).getMessage().toString());
    }
}
