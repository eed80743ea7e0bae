/*
 * Shows the candidate's interviews in a ViewAnimator that switches between loading, list, empty
 * and failure panes, each chosen by DashboardPresenter through the DashboardView callbacks. The
 * presenter outlives recreation: it is saved into the bundle through PresenterManager and taken
 * back in onCreate, and a new one is made when none comes back. It is bound in onResume and
 * unbound in onPause, so its callbacks reach this activity only while it is resumed. Coming back
 * to the screen reloads the rows, unless the transparency notice result leads straight into an
 * interview.
 */
package com.lansator.android.cm.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lansator.android.cm.PresenterManager;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.HelpCenterActivity;
import com.lansator.android.cm.activity.IntroActivity;
import com.lansator.android.cm.activity.TransparencyNoticeActivity;
import com.lansator.android.cm.beans.UserInterviews;
import com.squareup.picasso.Picasso;

/**
 * The candidate's interviews. An app shortcut starts it with the interview code in the "id" extra,
 * and that interview is opened once the list is shown.
 */
public class DashboardActivity extends AppCompatActivity implements DashboardView {

    /**
     * Child indexes of dashboardAnimator, so the layout must order its children as loading 0, list
     * 1, empty 2, failure 3.
     */
    private static final int POSITION_LOADING = 0;
    private static final int POSITION_LIST = 1;
    private static final int POSITION_EMPTY = 2;
    private static final int POSITION_FAILURE = 3;
    /**
     * Serves as the request code and also as the result code that TransparencyNoticeActivity
     * returns on acceptance.
     */
    private static final int TRANSPARENCY_NOTICE = 10;

    private DashboardPresenter presenter;
    private ViewAnimator dashboardAnimator;
    private RecyclerView dashboardList;
    private String shortcutCode;
    /** Set when the screen comes back after another one: the rows are loaded again on resume. */
    private boolean reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            presenter = new DashboardPresenter();
            // The shortcut code is read only on a fresh start, so a recreated activity does not
            // open the shortcut interview again.
            shortcutCode = getIntent().getStringExtra("id");
        } else {
            presenter = (DashboardPresenter) PresenterManager.getInstance().restorePresenter(savedInstanceState);
            // Null when the process restarted after saving or the id was already taken, so a new
            // presenter takes its place.
            if (presenter == null) {
                presenter = new DashboardPresenter();
            }
        }
        setContentView(R.layout.activity_dashboard);

        dashboardAnimator = findViewById(R.id.dashboardAnimator);
        dashboardList = findViewById(R.id.dashboardList);
        dashboardList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.dashboardMenuButton).setOnClickListener(new OnAlbumOverflowSelectedListener(this));
        findViewById(R.id.dashboardReloadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload button asks the presenter to fetch the rows again.
                presenter.loadInterviews();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after the activity was stopped, never on first creation, so only a
        // return to this screen sets the flag.
        reload = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding comes before the reload so the load's results find a view to draw into.
        presenter.bindView(this);
        if (reload) {
            reload = false;
            presenter.loadInterviews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unbindView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so the presenter id is in the bundle that the framework keeps.
        PresenterManager.getInstance().savePresenter(presenter, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TransparencyNoticeActivity returns 10 with the code only when the notice was accepted.
        // That path opens the interview, so the list is not loaded again beside it.
        if (resultCode == TRANSPARENCY_NOTICE && data != null) {
            // onActivityResult runs before onResume, so clearing the flag here cancels the reload
            // that onRestart asked for.
            reload = false;
            presenter.acceptTransparencyNotice(data.getStringExtra("code"));
        }
    }

    public void showSupport(View v) {
        startActivity(new Intent(this, HelpCenterActivity.class));
    }

    /**
     * 0 before a load finished: no logo. 2 when OSL is the only active company: its logo. 1: the
     * app's icon.
     */
    @Override
    public void setLogo(int osl) {
        ImageView logo = findViewById(R.id.dashboardLogo);
        // INVISIBLE rather than GONE keeps the logo's space in the layout.
        logo.setVisibility(osl == 0 ? View.INVISIBLE : View.VISIBLE);
        if (osl == 2) {
            String url = null;
            // The loop does not stop at a match, so the last OSL row's logo is the one used.
            for (UserInterviews interview : presenter.getUserInterviews()) {
                if (DashboardModel.OSL.equals(interview.getCompany())) {
                    url = interview.getLogoUrl();
                }
            }
            // Scaled to fit inside 300 by 300 pixels, keeping its aspect ratio.
            Picasso.with(this).load(url).resize(300, 300).centerInside().into(logo);
        } else if (osl == 1) {
            logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        }
    }

    @Override
    public void showLoading() {
        dashboardAnimator.setDisplayedChild(POSITION_LOADING);
    }

    @Override
    public void showFailure() {
        dashboardAnimator.setDisplayedChild(POSITION_FAILURE);
    }

    @Override
    public void showEmpty() {
        dashboardAnimator.setDisplayedChild(POSITION_EMPTY);
    }

    /**
     * The list is shown before the adapter is made, because an adapter given a shortcut code opens
     * that interview at once and the presenter then shows loading.
     */
    @Override
    public void showList() {
        dashboardAnimator.setDisplayedChild(POSITION_LIST);
        String code = shortcutCode;
        // Cleared before the adapter is built, so later calls of showList after a reload do not
        // open the shortcut interview again.
        shortcutCode = null;
        dashboardList.setAdapter(new InterviewsAdapter(presenter.getUserInterviews(), this, code));
    }

    @Override
    public void showError(String message) {
        Snackbar snackbar;
        // A server reply of UNSUPPORTED_VERSION shows the warning until it is dismissed; any other
        // message shows for the long duration.
        if ("UNSUPPORTED_VERSION".equals(message)) {
            snackbar = Snackbar.make(dashboardAnimator, getResources().getString(R.string.unsupported_warning), Snackbar.LENGTH_INDEFINITE);
        } else {
            snackbar = Snackbar.make(dashboardAnimator, message, Snackbar.LENGTH_LONG);
        }
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Up to four lines, so longer server messages are not cut off after the first line.
        textView.setMaxLines(4);
        snackbar.show();
    }

    @Override
    public void displayTransparencyNotice(String url, String company, String code) {
        Intent notice = new Intent(this, TransparencyNoticeActivity.class);
        // The request code also travels as an extra, alongside the notice's url, company and code.
        notice.putExtra("requestCode", TRANSPARENCY_NOTICE);
        notice.putExtra("url", url);
        notice.putExtra("company", company);
        notice.putExtra("code", code);
        startActivityForResult(notice, TRANSPARENCY_NOTICE);
    }

    /**
     * DashboardModel.saveInterview has stored the interview and its id (interview_id) already.
     */
    @Override
    public void startInterview(Integer interviewId) {
        startActivity(new Intent(this, IntroActivity.class));
    }

    @Override
    public void loadInterview(String code) {
        presenter.loadInterview(code);
    }
}
