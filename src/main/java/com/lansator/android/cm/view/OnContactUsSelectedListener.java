/*
 * Opens the Zendesk contact screen when the view is clicked. The feedback configuration supplies a
 * subject from resources and builds extra text on demand: the app version and build, the device
 * model, the OS release and, when available, the company name of the first stored interview. Each
 * part is gathered inside its own try, so a failure only shortens the text. For example, a failed
 * package lookup leaves just the leading newlines and the version label.
 */
package com.lansator.android.cm.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.view.View;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

public class OnContactUsSelectedListener implements View.OnClickListener {

    private Context mContext;

    public OnContactUsSelectedListener(Context context) {
        this.mContext = context;

    }

    @Override
    public void onClick(View v) {
        ContactZendeskActivity.startActivity(mContext, new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getRequestSubject() {
                return mContext.getResources().getString(R.string.subject_of_email);
            }

            @Override
            public String getAdditionalInfo() {
                // Each step appends to this text, so if one step throws, the text keeps whatever
                // was added before it.
                String info = "\n\n";
                try {
                    info = info.concat(mContext.getResources().getString(R.string.app_version) + " ");
                    PackageManager manager = mContext.getPackageManager();
                    PackageInfo packageInfo = manager.getPackageInfo(mContext.getPackageName(), 0);
                    info = info.concat(packageInfo.versionName);
                    info = info.concat(" " + mContext.getResources().getString(R.string.build));
                    info = info.concat(" " + packageInfo.versionCode + "\n");
                    info = info.concat(mContext.getResources().getString(R.string.phone_model) + " ");
                    info = info.concat(BaseUtils.getDeviceName() + "\n");
                    info = info.concat(mContext.getResources().getString(R.string.os_version) + " ");
                    info = info.concat(Build.VERSION.RELEASE);
                } catch (Exception e) {
                    if (CandidateMobile.TTI_DEBUG) e.printStackTrace();
                }

                DatabaseConnector connector = new DatabaseConnector(mContext);
                connector.open();
                Cursor cursor = null;
                try {
                    cursor = connector.getInterviews();
                    // Only the first interview row is read; with no rows or no company_name
                    // column, getString throws and the catch below handles it.
                    cursor.moveToFirst();
                    String company = cursor.getString(cursor.getColumnIndexOrThrow("company_name"));
                    if (company != null) info = info.concat("\nCompany Name: " + company);
                } catch (Exception e) {
                    // info goes without the company line.
                } finally {
                    // Closes the cursor, when one was obtained, and the database on every path,
                    // including failure.
                    if (cursor != null) cursor.close();
                    connector.close();
                }
                return info;
            }
        });
    }

}
