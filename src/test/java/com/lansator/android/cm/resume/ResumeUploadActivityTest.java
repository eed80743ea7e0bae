/*
 * Robolectric tests for the resume upload screen, run against the stub server with a signed-in
 * candidate. Each test stores that candidate's user interview id for XYZ789, taken from the stub,
 * which is the interview the upload goes to. pick answers the document picker the screen starts
 * with a new content Uri. The Uri's cursor gives the file's name and size, and its stream gives
 * the PDF bytes. The tests press upload and then check either the overview screen and the bytes
 * the stub received, or the alert the screen shows.
 */
package com.lansator.android.cm.resume;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;
import com.lansator.android.cm.interview.OverviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Resume upload, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ResumeUploadActivityTest {

    /**
     * The content of every picked document; its length is the size reported for the files that are
     * accepted.
     */
    private static final byte[] PDF = "%PDF-1.4 resume".getBytes(StandardCharsets.US_ASCII);
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
    private StubServer stub;
    /**
     * Counts the picks so that each gets its own Uri: the first is .../document/1, the second
     * .../document/2, and a cursor set for an earlier pick is never reused.
     */
    private int documents;

    @Before
    public void signIn() throws Exception {
        stub = AppRunner.startStub();
        AppRunner.signIn("candidate@example.com", "Password1");
        // The upload is sent against this id; the retry test overwrites it to make the server
        // fail.
        prefs.edit().putInt("user_interview_id", userInterviewId()).apply();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private int userInterviewId() {
        return stub.getUserInterview("candidate@example.com", "XYZ789").get("id").getAsInt();
    }

    /** Picks a document through the document picker, as a content Uri with its name and size. */
    private void pick(ResumeUploadActivity screen, String name, long size) {
        // The picker handler is called directly with a null view.
        screen.browseDoc(null);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker offers three MIME types.
        assertEquals(3, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        Uri uri = Uri.parse("content://com.example.documents/document/" + (++documents));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        // The size goes into the SIZE column as text, for example "10485760" for the large file.
        cursor.setResults(new Object[][]{{name, String.valueOf(size)}});
        shadowOf(screen.getContentResolver()).setCursor(uri, cursor);
        // The supplier gives a new stream on each open, so reading the file again gets the bytes
        // again.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PDF));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static ResumeUploadActivity open() {
        return Robolectric.buildActivity(ResumeUploadActivity.class).setup().get();
    }

    private static AlertDialog waitForAlert() {
        // The isShowing check makes sure an alert dismissed earlier is not taken for the new one.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String nextScreen(Activity screen) {
        AppRunner.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000);
        // Moving on to the next screen also finishes this one.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the framework id of an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void uploadsThePickedResumeAndGoesOnToTheOverview() throws Exception {
        ResumeUploadActivity screen = open();
        View upload = screen.findViewById(R.id.submitResumeButton);
        // Upload stays disabled until a file has been picked.
        assertFalse(upload.isEnabled());
        // A name with two dots is shown as it is and stored by the stub under the same name.
        pick(screen, "cv.final.pdf", PDF.length);
        assertEquals("cv.final.pdf", ((TextView) screen.findViewById(R.id.fileNameTextView)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fileLayout).getVisibility());
        upload.performClick();
        assertEquals(OverviewActivity.class.getName(), nextScreen(screen));
        assertArrayEquals(PDF, stub.getResumes().get("cv.final.pdf"));
        assertEquals("cv.final.pdf", stub.getUserInterview("candidate@example.com", "XYZ789").get("resume").getAsString());
    }

    @Test
    public void refusesLargeOrUnknownFilesRetriesFailuresAndSkips() throws Exception {
        ResumeUploadActivity screen = open();
        // 10 * 1024 * 1024 = 10485760 bytes is refused as too large before any upload, and the
        // alert has no retry button.
        pick(screen, "cv.docx", 10 * 1024 * 1024);
        screen.findViewById(R.id.submitResumeButton).performClick();
        AlertDialog alert = waitForAlert();
        assertEquals(screen.getString(R.string.resume_large), message(alert));
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        alert.dismiss();

        // A .txt file of normal size gets the failure alert, and the stub receives nothing.
        pick(screen, "cv.txt", PDF.length);
        screen.findViewById(R.id.submitResumeButton).performClick();
        alert = waitForAlert();
        assertEquals(screen.getString(R.string.resume_upload_failed), message(alert));
        alert.dismiss();
        assertTrue(stub.getResumes().isEmpty());

        // The token has expired on the server: the app refreshes it before uploading. The first
        // attempt fails at the server (unknown user interview); retry succeeds.
        prefs.edit().putString("access_token", "expired").putLong("expires_at", 1L)
                .putInt("user_interview_id", 999999).apply();
        // Here the first attempt reaches the server but fails, because there is no user interview
        // 999999.
        pick(screen, "cv.doc", PDF.length);
        screen.findViewById(R.id.submitResumeButton).performClick();
        alert = waitForAlert();
        assertEquals(screen.getString(R.string.resume_upload_failed), message(alert));
        // Puts the real id back before retry, so the positive button's second attempt succeeds.
        prefs.edit().putInt("user_interview_id", userInterviewId()).apply();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(OverviewActivity.class.getName(), nextScreen(screen));
        assertArrayEquals(PDF, stub.getResumes().get("cv.doc"));

        ResumeUploadActivity other = open();
        pick(other, "cv.pdf", PDF.length);
        // Clearing hides the file row (INVISIBLE, not GONE) and disables upload again.
        other.clearDoc(null);
        assertEquals(View.INVISIBLE, other.findViewById(R.id.fileLayout).getVisibility());
        assertFalse(other.findViewById(R.id.submitResumeButton).isEnabled());
        // Skipping goes on to the overview without sending the picked file.
        other.skipUpload(null);
        assertEquals(OverviewActivity.class.getName(), nextScreen(other));
        assertNull(stub.getResumes().get("cv.pdf"));
    }
}
