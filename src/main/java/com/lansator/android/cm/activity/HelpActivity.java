/*
 * Shows a help screen whose toolbar back arrow finishes the activity, and provides a click handler
 * that opens the phone dialer with one of two support numbers.
 */
package com.lansator.android.cm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lansator.android.cm.R;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        mActionBarToolbar.setNavigationContentDescription(R.string.back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // opens the dialer with the support number
    public void makeCall(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The clicked view's id chooses the number: helpCallButton uses support_phone, and any
            // other view uses support_int_phone.
            if (view.getId() == R.id.helpCallButton) {
                intent.setData(Uri.parse("tel:" + getResources().getString(R.string.support_phone)));
            } else {
                intent.setData(Uri.parse("tel:" + getResources().getString(R.string.support_int_phone)));
            }
            startActivity(intent);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage((view.getId() == R.id.helpCallButton) ? this.getResources().getString(R.string.dial_support) : this.getResources().getString(R.string.dial_support_int));
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

}
