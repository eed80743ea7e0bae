/*
 * Shows one web page, passed as the "link" extra, in a WebView under a toolbar whose close icon
 * acts like back. The screen closes at once when the extra is missing or null. The page loads as
 * given, and the toolbar title switches to the privacy string when the address contains "privacy".
 * Later navigation goes through the inner client: links on the portal host are reloaded in the
 * same view and all others are dropped. The client also shows the progress bar while a page loads.
 */
package com.lansator.android.cm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lansator.android.cm.R;

public class WebViewerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_action_close);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        // Returns before the WebView is touched, so nothing loads when the extra is missing.
        if(!intent.hasExtra("link")) {
            finish();
            return;
        }

        WebView webView = findViewById(R.id.cm_webview);
        webView.setWebViewClient(new CmWebViewClient());

        String url = intent.getStringExtra("link");
        if(url != null) {
            // This first load does not pass through the client; only navigations that the page
            // starts reach shouldOverrideUrlLoading.
            webView.loadUrl(url);
            // A plain substring test, so an address such as ".../privacy-policy" matches wherever
            // the word appears.
            if(url.contains("privacy")) {
                TextView toolbarTitle = findViewById(R.id.toolbar_text);
                toolbarTitle.setText(getResources().getString(R.string.privacy));
            }
        } else {
            finish();
        }
    }

    public class CmWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {

            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if ("portal.app-vendor.example".equals(host)) {
                // This is our website, so load the page in our WebView
                view.loadUrl(url);
                return true;
            }

            // Otherwise, the link is not for our website, so do nothing
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView v, KeyEvent event) {
            // Keep key events away from the WebView
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }
}
