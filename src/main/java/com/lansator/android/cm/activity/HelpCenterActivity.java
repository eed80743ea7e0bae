package com.lansator.android.cm.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

public class HelpCenterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_center_layout);
    }

    public void showHelp(View v) {
        // The contact button is hidden here because contactUs offers its own entry point.
        new SupportActivity.Builder().showContactUsButton(false).show(this);
    }

    public void contactUs(View view) {
        ContactZendeskActivity.startActivity(HelpCenterActivity.this, new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getRequestSubject() {
                return getResources().getString(R.string.subject_of_email);
            }

            @Override
            public String getAdditionalInfo() {
                // The details start after two blank lines. If a lookup throws, the string keeps
                // whatever was appended before the failure.
                String ret = "\n\n";
                try {
                    ret += getResources().getString(R.string.app_version) + " ";
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    ret += pinfo.versionName;
                    ret += " " + getResources().getString(R.string.build);
                    ret += " " + pinfo.versionCode + "\n";
                    ret += getResources().getString(R.string.phone_model) + " ";
                    ret += BaseUtils.getDeviceName() + "\n";
                    ret += getResources().getString(R.string.os_version) + " ";
                    ret += Build.VERSION.RELEASE;
                } catch (Exception e) {
                    if (CandidateMobile.TTI_DEBUG) {
                        e.printStackTrace();
                    }
                }
                DatabaseConnector db = new DatabaseConnector(HelpCenterActivity.this);
                db.open();
                Cursor cursor = null;
                try {
                    // Only the first interview row is read. An empty cursor throws here, and the
                    // company line is then left out.
                    cursor = db.getInterviews();
                    cursor.moveToFirst();
                    String cName = cursor.getString(cursor.getColumnIndexOrThrow("company_name"));
                    if (cName != null) {
                        ret += "\nCompany Name: " + cName;
                    }
                    cursor.close();
                    db.close();
                } catch (Exception e) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.close();
                }
                return ret;
            }
        });
    }

    public void closeHelp(View v) {
        finish();
    }

    public void showSupport(View v) {
        startActivity(new Intent(this, HelpActivity.class));
    }
}
