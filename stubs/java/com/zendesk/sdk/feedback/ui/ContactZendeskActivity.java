// A stand-in for ContactZendeskActivity of the Zendesk SDK, written for this project: a contact
// screen, built in code, showing the request subject, a message field and the additional info.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

public class ContactZendeskActivity extends Activity {

    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_ADDITIONAL_INFO = "additional_info";

    /** The configuration is read here, since an Intent can carry only its strings. */
    public static void startActivity(Context context, BaseZendeskFeedbackConfiguration configuration) {
        context.startActivity(new Intent(context, ContactZendeskActivity.class)
                .putExtra(EXTRA_SUBJECT, configuration.getRequestSubject())
                .putExtra(EXTRA_ADDITIONAL_INFO, configuration.getAdditionalInfo()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView subject = new TextView(this);
        subject.setText(getIntent().getStringExtra(EXTRA_SUBJECT));
        layout.addView(subject);

        EditText message = new EditText(this);
        message.setHint("How can we help you?");
        layout.addView(message);

        TextView info = new TextView(this);
        info.setText(getIntent().getStringExtra(EXTRA_ADDITIONAL_INFO));
        layout.addView(info);

        setContentView(layout);
    }
}
