/*
 * Drives the terms-of-service activity under Robolectric. Each test builds a fresh activity with
 * open(), then clicks its views, presses back or calls its WebViewClient directly. The tests check
 * whether the screen finishes, the result code it sets, and which viewer its header links start.
 * The tests share no state.
 */
package com.lansator.android.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ToS screen. */
@RunWith(RobolectricTestRunner.class)
public class ToSActivityTest {

    /**
     * setup() runs the activity through create, start and resume. The "requestCode" extra of 9 is
     * the value that accepting must hand back as the result code.
     */
    private static ToSActivity open() {
        Intent intent = new Intent().putExtra("requestCode", 9);
        return Robolectric.buildActivity(ToSActivity.class, intent).setup().get();
    }

    @Test
    public void acceptFollowsTheBoxAndReturnsTheCallersCode() {
        ToSActivity tos = open();
        // Accept starts disabled and follows the checkbox, so each click flips it. After the three
        // clicks below the box is ticked again, and the accept click that follows takes effect.
        assertFalse(tos.findViewById(R.id.tosAcceptButton).isEnabled());
        tos.findViewById(R.id.tosCheckBox).performClick();
        assertTrue(tos.findViewById(R.id.tosAcceptButton).isEnabled());
        tos.findViewById(R.id.tosCheckBox).performClick();
        assertFalse(tos.findViewById(R.id.tosAcceptButton).isEnabled());
        tos.findViewById(R.id.tosCheckBox).performClick();
        tos.findViewById(R.id.tosAcceptButton).performClick();
        assertTrue(tos.isFinishing());
        // The result code is the 9 passed in as "requestCode", not RESULT_OK.
        assertEquals(9, shadowOf(tos).getResultCode());
    }

    @Test
    public void cancelAndBackAskBeforeLeavingWithoutResult() {
        ToSActivity tos = open();
        tos.findViewById(R.id.tosCancelTextView).performClick();
        // Cancel does not leave at once; it shows a confirmation dialog, fetched here as the
        // latest dialog shown.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // With the dialog up, back only dismisses it and the screen stays. With no dialog, back
        // opens it again, just as cancel does.
        tos.onBackPressed();
        assertFalse(alert.isShowing());
        assertFalse(tos.isFinishing());
        tos.onBackPressed();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the positive button's posted work finish the activity
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tos.isFinishing());
        // Leaving through the dialog sets RESULT_CANCELED rather than the request code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tos).getResultCode());
    }

    @Test
    public void hostlessLinksAndSubresourceErrorsKeepTheTermsOpen() {
        ToSActivity tos = open();
        WebView web = tos.findViewById(R.id.tosWebView);
        // The test calls the client's callbacks directly instead of loading any page.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the client handles a mailto URL, which has no host, itself, so the WebView
        // does not navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        // The proxy answers false to every method, so isForMainFrame() reports a sub-resource such
        // as an icon.
        WebResourceRequest icon = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false); // not the main frame
        // The error object is null; the client must tolerate that and keep the screen open for a
        // non-main-frame failure.
        client.onReceivedError(web, icon, null);
        assertFalse(tos.isFinishing());
    }

    @Test
    public void headerLinksOpenTheViewer() throws Exception {
        ToSActivity tos = open();
        TextView header = tos.findViewById(R.id.tosHeader);
        Spanned text = (Spanned) header.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // The header must carry exactly two URL spans; the loop below taps each in turn.
        assertEquals(2, links.length);
        Activity viewer = null;
        for (URLSpan link : links) {
            // Robolectric's text layout finds no offset inside a line, so the header keeps only
            // the link's own text, and a tap at its start hits the link.
            header.setText(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)));
            // Idling lets the replaced text be laid out before the tap is placed on it.
            shadowOf(Looper.getMainLooper()).idle();
            long now = SystemClock.uptimeMillis();
            // A single ACTION_UP one pixel inside the total padding lands on the first character
            // of the link text.
            MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, header.getTotalPaddingLeft() + 1, header.getTotalPaddingTop() + 1, 0);
            header.getMovementMethod().onTouchEvent(header, (Spannable) header.getText(), up);
            // The tap must start the web viewer, whose "link" extra is the span's own URL. After
            // the loop, viewer holds the screen opened by the last link.
            viewer = AppRunner.next(tos, 1000);
            assertTrue(viewer instanceof WebViewerActivity);
            assertEquals(link.getURL(), viewer.getIntent().getStringExtra("link"));
        }
        // The second link is the privacy policy, which the viewer names in its title.
        assertEquals(tos.getString(R.string.privacy), ((TextView) viewer.findViewById(R.id.toolbar_text)).getText().toString());
    }
}
