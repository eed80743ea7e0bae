// A stand-in for SupportActivity of the Zendesk SDK, written for this project: the help centre
// screen, built in code, showing its title; opened through its Builder.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SupportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(20);
        title.setText("Help Center");
        setContentView(title);
    }

    public static class Builder {

        /** This help centre has no contact button, so the choice changes nothing. */
        public Builder showContactUsButton(boolean show) {
            return this;
        }

        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }
}
