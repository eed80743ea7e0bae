/*
 * Shows a document inside a WebView through a hosted viewer page and asks the user to accept it
 * before returning. onCreate reads the launch extras into the requestCode and code fields and
 * loads the viewer. It also links the checkbox to the accept button and makes the cancel text open
 * a confirmation dialog. Accepting sends code back with requestCode as the result code and closes
 * the screen, while confirming the cancel dialog closes it without a result. The inner WebView
 * client keeps navigation on the viewer host, drives the progress bar and closes the screen on
 * load errors.
 */
package com.lansator.android.cm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

import java.net.URLEncoder;

public class TransparencyNoticeActivity extends AppCompatActivity {

    /**
     * Passed to setResult as the result code; stays 10 unless the launch intent supplies a
     * requestCode extra.
     */
    private int requestCode = 10;
    /**
     * Returned unchanged in the accept result; null when the intent carried no requestCode extra.
     */
    private String code = null;
    /**
     * Built once on first use and then reused, so back presses show and cancel the same dialog.
     */
    private AlertDialog tnAlert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tn);
        String url = null;
        String company = null;

        // The other extras are read only when requestCode is present, so without it url stays null
        // and the load below fails.
        if(getIntent().hasExtra("requestCode")){
            requestCode = getIntent().getIntExtra("requestCode", 10);
            url = getIntent().getStringExtra("url");
            company = getIntent().getStringExtra("company");
            code = getIntent().getStringExtra("code");
        }

        if (company != null) {
            // For example, company "X" gives "X " followed by the tn_header string.
            String tnTitle = company + " " + getResources().getString(R.string.tn_header);
            final TextView tnTitleTextView = findViewById(R.id.tnTitle);
            tnTitleTextView.setText(tnTitle);
            tnTitleTextView.setTextSize(12);
        }

        final WebView webView = findViewById(R.id.tnWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new TransparencyNoticeWebViewClient());
        try {
            // The document address is percent-encoded into the viewer's url query parameter; a
            // null url makes URLEncoder.encode throw, and the catch turns that into finish().
            webView.loadUrl("https://static.app-vendor.example/cnvy-pdf-viewer/?url=" + URLEncoder.encode(url, "utf-8"));
        } catch (Exception e) {
            finish();
        }

        final CheckBox tnCheckBox = findViewById(R.id.tnCheckBox);
        // The accept button follows the checkbox: checking enables it and unchecking disables it
        // again.
        tnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                final Button button = findViewById(R.id.tnAcceptButton);
                button.setEnabled(checked);
            }
        });

        final TextView tnCancel = findViewById(R.id.tnCancelTextView);
        tnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTransparencyNoticeAlert();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handler: it opens the confirmation when none is showing
        // and cancels it when it is, so back alone never closes the screen.
        if(tnAlert == null || !tnAlert.isShowing()) {
            showTransparencyNoticeAlert();
        } else {
            tnAlert.cancel();
        }
    }

    private void showTransparencyNoticeAlert() {
        if(tnAlert == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(TransparencyNoticeActivity.this);
            // Only the positive button closes the screen; cancelling the dialog just returns to
            // the notice.
            builder.setMessage(R.string.tn_cancel)
                    .setCancelable(true)
                    .setPositiveButton(R.string.tos_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            tnAlert = builder.create();
        }
        tnAlert.show();
    }

    /**
     * Takes a View so it can serve as a click handler. Launched with requestCode 42 and code
     * "abc", the caller gets result code 42 and the extra code "abc".
     */
    public void tnAccepted(View view) {
        Intent data = new Intent();
        data.putExtra("code", code);
        setResult(requestCode, data);
        finish();
    }

    /**
     * Hands the click to the shared contact-us listener, with this activity as its context.
     */
    public void showSupport(View view) {
        OnContactUsSelectedListener contactUs = new OnContactUsSelectedListener(this);
        contactUs.onClick(view);
    }

    public class TransparencyNoticeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return !"static.app-vendor.example".equals(host);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            findViewById(R.id.tnProgressBar).setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            findViewById(R.id.tnProgressBar).setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView v, KeyEvent event) {
            // Keep key events away from the WebView
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            finish();
        }
    }
}
