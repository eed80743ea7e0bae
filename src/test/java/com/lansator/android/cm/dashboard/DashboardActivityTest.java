/*
 * Exercises the dashboard against a StubServer that setUp starts for each test, with a candidate
 * signed in and "user_id" and questionnaire status written to the "cmPrefsFile" preferences.
 * Helpers wait for the dashboard's ViewAnimator to leave child 0, force a full layout of the list
 * so its rows exist, read Robolectric's queue of started screens, and click overflow menu items.
 * Each test then checks the preferences, the questions stored through DatabaseConnector, the
 * dynamic shortcuts and what the stub recorded. In these tests child 1 is the list, 2 the empty
 * state and 3 the failure state.
 */
package com.lansator.android.cm.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.activity.IntroActivity;
import com.lansator.android.cm.activity.TransparencyNoticeActivity;
import com.lansator.android.cm.activity.WelcomeActivity;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Dashboard, opening an interview, overflow menu and transparency notice. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private static final String CANDIDATE = "candidate@example.com";
    /**
     * Replaced by failedVersionCheckStillShowsTheList with a differently set-up stub; tearDown
     * stops whichever stub is current.
     */
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests both seed and read this preferences file, which is the one the dashboard writes
     * tokens, ids and codes to.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startStub();
        signIn(CANDIDATE, "Password1", 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signs in through AppRunner, then stores the user id and a questionnaire status of 1
     * alongside the session.
     */
    private void signIn(String email, String password, int userId) {
        AppRunner.signIn(email, password);
        prefs.edit().putInt("user_id", userId).putInt(CandidateMobile.QUESTIONNAIRE_STATUS, 1).apply();
    }

    /** Waits until the dashboard leaves the loading state; returns the state shown. */
    private static int loaded(Activity dashboard) {
        // Child 0 is the loading view, so any other child means loading has ended. The assertion
        // fails the test if loading lasts past the limit.
        final ViewAnimator animator = dashboard.findViewById(R.id.dashboardAnimator);
        assertTrue(AppRunner.waitFor(() -> animator.getDisplayedChild() != 0, 15000));
        return animator.getDisplayedChild();
    }

    private static ActivityController<DashboardActivity> dashboard(Intent intent) {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        loaded(controller.get());
        return controller;
    }

    /** Lays the list out whole and returns the row at the position. */
    private static View row(Activity dashboard, int position) {
        RecyclerView list = dashboard.findViewById(R.id.dashboardList);
        // An exact 1080 by 4000 pass makes every row a child. Because nothing has scrolled,
        // getChildAt(position) is the row at that adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position);
    }

    /** The next screen started; Robolectric records plain starts in this queue too. */
    private static IntentForResult started(Activity from) {
        // The wait result is not checked. If nothing starts, the get below returns null, and
        // assertStarted fails on assertNotNull.
        AppRunner.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null, 15000);
        return shadowOf(from).getNextStartedActivityForResult();
    }

    private static void assertStarted(Class<?> screen, IntentForResult started) {
        assertNotNull(started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
    }

    private boolean shows(Activity activity, int text) {
        return AppRunner.visibleTexts(activity).contains(app.getString(text));
    }

    /** Picks the item of the overflow menu that the menu button opened. */
    private static void menu(Activity dashboard, int position) {
        dashboard.findViewById(R.id.dashboardMenuButton).performClick();
        // The menu button opens a popup whose content view is the item list. Clicking passes no
        // view and uses the position as the id.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = (ListView) content;
        items.performItemClick(null, position, position);
    }

    private List<String> storedQuestions() {
        DatabaseConnector db = new DatabaseConnector(app);
        db.open();
        List<String> questions = new ArrayList<>();
        Cursor cursor = db.getQuestions();
        while (cursor.moveToNext()) {
            // Each stored question becomes "qid response_type", for example "1 video".
            questions.add(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseConnector.QID)) + " "
                    + cursor.getString(cursor.getColumnIndexOrThrow("response_type")));
        }
        cursor.close();
        db.close();
        return questions;
    }

    @Test
    public void dashboardListsInterviewsAndLaunchesFromShortcut() {
        // An expired token is refreshed before the list is fetched.
        String oldToken = prefs.getString("access_token", null);
        // An expiry of 1 is long past, so the dashboard must refresh the token before it fetches
        // the list.
        prefs.edit().putLong("expires_at", 1L).apply();
        ActivityController<DashboardActivity> controller =
                Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        assertEquals(1, loaded(controller.get()));
        assertNotEquals(oldToken, prefs.getString("access_token", null));
        // The row is fetched only to force layout, so the rows' texts are visible to visibleTexts.
        row(controller.get(), 0);
        List<String> texts = AppRunner.visibleTexts(controller.get());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sales Associate", "Support Specialist",
                "Office Manager", app.getString(R.string.practice), app.getString(R.string.invited))));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.dashboardLogo).getVisibility());

        // The presenter, with its list, survives a recreation.
        controller.recreate();
        // After recreation the list is displayed without another load.
        assertEquals(1, ((ViewAnimator) controller.get().findViewById(R.id.dashboardAnimator)).getDisplayedChild());

        List<String> ids = new ArrayList<>();
        Intent shortcut = null;
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(info.getId());
            if (info.getId().equals("idABC123")) shortcut = info.getIntent();
        }
        // The dashboard keeps shortcuts for the current interviews only; the "idOLD111" entry must
        // not remain.
        assertTrue(ids.toString(), ids.contains("idABC123") && ids.contains("idXYZ789") && !ids.contains("idOLD111"));

        // Launching the shortcut opens that interview.
        Activity fromShortcut = Robolectric.buildActivity(DashboardActivity.class, shortcut).setup().get();
        assertStarted(IntroActivity.class, started(fromShortcut));
        assertEquals(101, prefs.getInt("interview_id", 0));
    }

    @Test
    public void openingInterviewStoresItAndShowsTransparencyNoticeFirst() {
        ActivityController<DashboardActivity> controller =
                Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        DashboardActivity dashboard = controller.get();
        loaded(dashboard);
        // Opening row 0 starts the interview and stores its interview id, user-interview id,
        // company name and 3 questions.
        row(dashboard, 0).performClick();
        assertStarted(IntroActivity.class, started(dashboard));
        assertEquals(101, prefs.getInt("interview_id", 0));
        assertEquals(1, prefs.getInt("user_interview_id", 0));
        assertEquals("Acme Corp", prefs.getString("company_name", null));
        assertEquals(3, storedQuestions().size());

        // Submitted meanwhile, then back to the dashboard: the row is loaded again.
        ApiUtils.submitInterviewApi().submitInterview("1", prefs.getString("access_token", null)).toBlocking().single();
        controller.pause().stop().restart().resume();
        assertEquals(1, loaded(dashboard));
        assertEquals(app.getString(R.string.complete),
                ((TextView) row(dashboard, 0).findViewById(R.id.status)).getText().toString());
        // A holder that showed an open row and is bound again to the complete one keeps no action.
        RecyclerView list = dashboard.findViewById(R.id.dashboardList);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder first bound to the open row 1 and then rebound to the complete row 0 must drop
        // its tag. Its click then starts nothing and leaves user_interview_id at 1.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        holder.itemView.performClick();
        assertNull(holder.itemView.getTag());
        assertEquals(1, prefs.getInt("user_interview_id", 0));

        // Row 1 first needs the transparency notice, started for result with request code 10.
        row(dashboard, 1).performClick();
        IntentForResult notice = started(dashboard);
        assertStarted(TransparencyNoticeActivity.class, notice);
        assertEquals(10, notice.requestCode);
        // Robolectric does not run a started activity, so the notice is built from the recorded
        // intent. Accepting it only returns code 10 and tells the server nothing yet.
        Activity tn = Robolectric.buildActivity(TransparencyNoticeActivity.class, notice.intent).setup().get();
        tn.findViewById(R.id.tnCheckBox).performClick();
        tn.findViewById(R.id.tnAcceptButton).performClick();
        assertEquals(10, shadowOf(tn).getResultCode());
        assertFalse(server.isTransparencyNoticeAccepted(CANDIDATE));

        // Back from the notice, its result opens that interview once.
        controller.pause().stop().restart();
        // The result is delivered between restart and resume, the order Android uses. On resume
        // the dashboard records the acceptance on the server and opens interview 102.
        shadowOf(dashboard).receiveResult(notice.intent, shadowOf(tn).getResultCode(), shadowOf(tn).getResultIntent());
        controller.resume();
        assertStarted(IntroActivity.class, started(dashboard));
        assertTrue(server.isTransparencyNoticeAccepted(CANDIDATE));
        assertEquals(102, prefs.getInt("interview_id", 0));
        assertEquals(1, loaded(dashboard));
        // The interview is started once; no second screen is queued.
        assertNull(shadowOf(dashboard).peekNextStartedActivityForResult());
    }

    @Test
    public void transparencyNoticeAcceptsOnlyWhileTickedAndCancelAsksFirst() {
        // The extras mirror what the dashboard sends: request code 10, the notice URL under the
        // stub's base URL, the company and the invitation code.
        Intent intent = new Intent().putExtra("requestCode", 10).putExtra("url", server.baseUrl() + "notices/globex.html")
                .putExtra("company", "Globex").putExtra("code", "XYZ789");
        Activity tn = Robolectric.buildActivity(TransparencyNoticeActivity.class, intent).setup().get();
        View accept = tn.findViewById(R.id.tnAcceptButton);
        assertFalse(accept.isEnabled());
        tn.findViewById(R.id.tnCheckBox).performClick();
        assertTrue(accept.isEnabled());
        tn.findViewById(R.id.tnCheckBox).performClick();
        assertFalse(accept.isEnabled());

        tn.findViewById(R.id.tnCancelTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(tn.isFinishing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing follows the dialog's button asynchronously, so the test polls for it.
        assertTrue(AppRunner.waitFor(tn::isFinishing, 10000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tn).getResultCode());
    }

    @Test
    public void menuOpensSupportAndSignOutClearsLocalData() {
        DashboardActivity dashboard = dashboard(new Intent()).get();
        // Menu item 0 opens the support contact screen.
        menu(dashboard, 0);
        assertStarted(ContactZendeskActivity.class, started(dashboard));

        // Opening the practice row creates dynamic shortcuts; CAMERA_CHECKED is set to false so
        // sign-out can be seen to keep it.
        row(dashboard, 3).performClick();
        assertStarted(IntroActivity.class, started(dashboard));
        prefs.edit().putBoolean("CAMERA_CHECKED", false).apply();
        assertFalse(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());

        // Menu item 1 signs out. It returns to the welcome screen, finishes the dashboard, empties
        // the question table, removes the token and questionnaire status, and removes every
        // shortcut.
        menu(dashboard, 1);
        assertStarted(WelcomeActivity.class, started(dashboard));
        assertTrue(dashboard.isFinishing());
        assertTrue(storedQuestions().isEmpty());
        assertFalse(prefs.contains("access_token") || prefs.contains(CandidateMobile.QUESTIONNAIRE_STATUS));
        // The default is true, so this passes only if the stored false survived sign-out.
        assertFalse(prefs.getBoolean("CAMERA_CHECKED", true));
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }

    @Test
    public void failureReloadAndEmptyListKeepingPendingCode() {
        // A second account with user id 3 replaces the default candidate.
        signIn("invited@example.com", "Temp0rary9", 3);
        // A closed interview cannot be added, so the code stays for the next load.
        prefs.edit().putString("interview_code", "CLS999").putString("access_token", "expired").apply();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup().get();
        assertEquals(3, loaded(dashboard));
        assertTrue(shows(dashboard, R.string.dashboard_failure));

        signIn("invited@example.com", "Temp0rary9", 3);
        dashboard.findViewById(R.id.dashboardReloadButton).performClick();
        assertEquals(2, loaded(dashboard));
        assertTrue(shows(dashboard, R.string.dashboard_empty));
        assertEquals("CLS999", prefs.getString("interview_code", null));
    }

    @Test
    public void failedVersionCheckStillShowsTheList() throws Exception {
        // The server lists no version for the app, so the check fails.
        server.stop();
        // The stub is restarted with other settings, and the sign-in is repeated against it. The
        // list must still load even though the version check fails.
        server = AppRunner.startStub("\"AndroidCandidateMobile\"", "\"Other\"");
        signIn(CANDIDATE, "Password1", 1);
        assertEquals(1, loaded(Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup().get()));
    }

    @Test
    public void pendingInvitationCodeIsAddedAndUnsupportedVersionReported() {
        // A version code of 0 makes the app report itself as unsupported once the list is shown.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        prefs.edit().putString("interview_code", "DEF456").apply();
        ActivityController<DashboardActivity> controller = dashboard(new Intent());
        DashboardActivity dashboard = controller.get();
        row(dashboard, 0);
        assertTrue(AppRunner.visibleTexts(dashboard).contains("Junior Developer"));
        // The pending code is added on the server as a user interview and cleared from
        // preferences, so the new row appears.
        assertNotNull(server.getUserInterview(CANDIDATE, "DEF456"));
        assertFalse(prefs.contains("interview_code"));
        // The warning shows up some time after loading, so the test polls for it.
        assertTrue(AppRunner.waitFor(() -> shows(dashboard, R.string.unsupported_warning), 20000));
        AppRunner.close(controller);
    }

    @Test
    public void expiredRowExplainsAndPracticeRowOpensLocalPractice() {
        ActivityController<DashboardActivity> controller = dashboard(new Intent());
        DashboardActivity dashboard = controller.get();
        // Row 2 is expired: it shows no action layout, a click shows an explanation instead, and
        // nothing is started.
        assertEquals(View.GONE, row(dashboard, 2).findViewById(R.id.actionLayout).getVisibility());
        row(dashboard, 2).performClick();
        assertTrue(AppRunner.waitFor(() -> shows(dashboard, R.string.expired), 10000));
        assertNull(shadowOf(dashboard).peekNextStartedActivityForResult());

        // The practice interview is built locally: a token the server refuses does not matter.
        prefs.edit().putString("access_token", "refused").putInt("accountId", 70).apply();
        row(dashboard, 3).performClick();
        assertStarted(IntroActivity.class, started(dashboard));
        // Practice uses -1 for both ids and stores three local questions, whatever the token.
        assertEquals(-1, prefs.getInt("interview_id", 0));
        assertEquals(-1, prefs.getInt("user_interview_id", 0));
        assertFalse(prefs.contains("accountId"));
        assertEquals(Arrays.asList("1 video", "2 text", "3 video"), storedQuestions());
        AppRunner.close(controller);
    }
}
