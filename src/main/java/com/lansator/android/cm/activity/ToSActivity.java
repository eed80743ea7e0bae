/*
 * Shows the terms of service in a WebView and returns a result only when the candidate accepts
 * them. The header's links open in WebViewerActivity through a custom touch handler, and the
 * checkbox enables the accept button. Cancel or back raises a confirmation dialog whose OK closes
 * the screen without setting a result. ToSWebViewClient keeps navigation on the viewer host,
 * toggles the progress bar around page loads and closes the screen if the page itself fails to
 * load.
 */
package com.lansator.android.cm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

public class ToSActivity extends AppCompatActivity {
    /**
     * Result code passed to setResult on acceptance; 8 unless the intent supplies a requestCode
     * extra.
     */
    private int requestCode = 8;
    /**
     * Built on first use and reused afterwards, so back and cancel share one dialog.
     */
    private AlertDialog tosAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tos);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("requestCode"))
            requestCode = getIntent().getIntExtra("requestCode", 8);

        TextView header = findViewById(R.id.tosHeader);
        header.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // Only finger lifts are checked. The touch point is moved into layout coordinates
                // by removing padding and adding scroll, so x 50 with left padding 10 and no
                // scroll gives 40, which is then mapped to a line and a character offset.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    // The first URL span covering that offset is opened; taps elsewhere do
                    // nothing.
                    URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                    if (link.length != 0) {
                        Intent intent = new Intent(ToSActivity.this, WebViewerActivity.class);
                        intent.putExtra("link", link[0].getURL());
                        startActivity(intent);
                    }
                }
                // Returning false without calling super means the default link handling never
                // runs, so links open only in WebViewerActivity.
                return false;
            }
        });

        WebView tosView = findViewById(R.id.tosWebView);
        tosView.getSettings().setJavaScriptEnabled(true);
        tosView.setWebViewClient(new ToSWebViewClient());
        // The terms document (tos_url, on the interview server) is appended without encoding as
        // the viewer's url parameter.
        tosView.loadUrl("https://static-web.docs-portal.example/pdf-viewer/?url=" + com.lansator.android.cm.CandidateMobile.getTtiServer() + getResources().getString(R.string.tos_url));
        CheckBox checkbox = findViewById(R.id.tosCheckBox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Accept is enabled exactly while the box is checked.
                findViewById(R.id.tosAcceptButton).setEnabled(isChecked);
            }
        });

        findViewById(R.id.tosCancelTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToSAlert();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back while the dialog is showing closes only the dialog; otherwise it asks for
        // confirmation instead of leaving.
        if (tosAlert != null && tosAlert.isShowing())
            tosAlert.cancel();
        else
            showToSAlert();
    }

    private void showToSAlert() {
        if (tosAlert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.tos_cancel)
                    .setCancelable(true)
                    .setPositiveButton(R.string.tos_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes without setResult, so the caller receives the default
                            // cancelled result.
                            finish();
                        }
                    });
            tosAlert = builder.create();
        }
        tosAlert.show();
    }

    @Override
    protected void onDestroy() {
        if (tosAlert != null) {
            // Dismissing before destruction keeps the dialog's window from outliving the activity.
            tosAlert.dismiss();
        }
        super.onDestroy();
    }

    public void tosAccepted(View v) {
        Intent i = new Intent();
        // The stored value is used as the result code, so the caller recognises acceptance by this
        // number.
        setResult(requestCode, i);
        finish();
    }

    public void showSupport(View v) {
        OnContactUsSelectedListener clickHandler = new OnContactUsSelectedListener(this);
        clickHandler.onClick(v);

    }

    public class ToSWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the load. Only pages on the viewer host open inside the
            // WebView, and links to other hosts, or with no host, open nowhere.
            return !"static-web.docs-portal.example".equals(Uri.parse(url).getHost());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown on each page start and hidden on each finish, including later pages on the
            // viewer host.
            findViewById(R.id.tosProgressBar).setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.tosProgressBar).setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A load error of the page itself closes the screen without a result; a subresource's
            // error is ignored.
            if (request.isForMainFrame()) {
                finish();
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning true tells the WebView not to handle key events, so keys such as back
            // reach the activity and its confirmation dialog.
            return true;
        }
    }
}
