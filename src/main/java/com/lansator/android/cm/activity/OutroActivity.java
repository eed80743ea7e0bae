/*
 * Shows the closing screen of an interview: the outro HTML, a header that depends on whether an
 * account exists, and a button that may play one closing video before exiting. onCreate reads the
 * first interview's outro, picks a closing video from the custom videos table on a fresh start,
 * deletes the practice recordings and wires the button. The youtubeKey and url fields carry the
 * chosen video from onCreate into the click listener. The button's own text serves as its state:
 * the next label means play, any other label means finish.
 */
package com.lansator.android.cm.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

import fi.iki.kuitsi.listtest.MyTagHandler;

import java.io.File;

public class OutroActivity extends AppCompatActivity {

    /**
     * Video source chosen in onCreate; both stay null when no closing video exists or the activity
     * is re-created from a saved state.
     */
    private String youtubeKey;
    private String url;
    private Button outroContinueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outro);

        DatabaseConnector dc = new DatabaseConnector(this);
        dc.open();

        Cursor cursor = dc.getInterviews();
        cursor.moveToFirst();
        String outro = cursor.getString(cursor.getColumnIndexOrThrow("outro"));

        if (savedInstanceState == null) {
            cursor.close();
            cursor = dc.getCustomVideos();
            // When several rows are marked "closing", the last one in cursor order wins, because
            // each match overwrites both fields.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                if (cursor.getString(cursor.getColumnIndexOrThrow("when_shown")).equalsIgnoreCase("closing")) {
                    youtubeKey = cursor.getString(cursor.getColumnIndexOrThrow("youtube_key"));
                    url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                }
            }
        }

        cursor.close();
        dc.close();

        outroContinueButton = findViewById(R.id.outroContinueButton);

        // With no video the button goes straight to the exit label, so its first click finishes.
        if (youtubeKey == null && url == null)
            outroContinueButton.setText(getResources().getString(R.string.exit_2).toUpperCase());

        outroContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                outroContinueButton.getText().toString();

                // Example: the label reads next and a YouTube key is set, so the YouTube player
                // starts and the label becomes exit; the following click, after returning from the
                // video, finishes the activity.
                if (outroContinueButton.getText().equals(getResources().getString(R.string.next))) {
                    if (BaseUtils.isValid(youtubeKey)) {
                        Intent intent = new Intent(OutroActivity.this, YouTubePlayerActivity.class);
                        intent.putExtra("youtube_key", youtubeKey);
                        startActivity(intent);
                    } else if (BaseUtils.isValid(url)) {
                        Intent intent = new Intent(OutroActivity.this, DefaultPlayerActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    outroContinueButton.setText(getResources().getString(R.string.exit_2).toUpperCase());
                } else {
                    finish();
                }

            }
        });

        TextView outroText = findViewById(R.id.outroBody);
        outroText.setMovementMethod(LinkMovementMethod.getInstance());
        // The outro HTML is rendered the same way as the intro, through MyTagHandler and
        // BaseUtils.replaceQuoteSpans, falling back to the default_outro string.
        if (BaseUtils.isValid(outro)) {
            if (outro.contains("")) {
                Spanned WithQuotes = Html.fromHtml(outro, null, new MyTagHandler());
                outroText.setText(BaseUtils.replaceQuoteSpans(Spannable.Factory.getInstance().newSpannable(WithQuotes)));
            } else
                outroText.setText(Html.fromHtml(outro, null, new MyTagHandler()));
            outroText.scrollTo(0, 0);

        } else
            outroText.setText(getResources().getString(R.string.default_outro));

        // Runs on every creation, including re-creations.
        deletePracticeVideos();
        TextView outroHeader = findViewById(R.id.outroHeader);
        // A saved accountId above zero means a real submission. Otherwise the practice header and
        // button label replace the earlier ones, overriding any exit label set above.
        if (getSharedPreferences("cmPrefsFile", MODE_PRIVATE).getInt("accountId", 0) > 0)
            outroHeader.setText(getResources().getString(R.string.submitted_info));
        else {
            outroHeader.setText(getResources().getString(R.string.practice_outro_header));
            outroContinueButton.setText(getResources().getString(R.string.practice_exit_button).toUpperCase());
        }
    }

    /**
     * Removes 1.mp4 and 3.mp4 from the app's internal files directory if they exist; a failed
     * delete is ignored.
     */
    private void deletePracticeVideos() {
        File f = getFilesDir();
        File practiceVideo1 = new File(f.getAbsolutePath(), "1.mp4");
        if (practiceVideo1.exists())
            practiceVideo1.delete();
        File practiceVideo3 = new File(f.getAbsolutePath(), "3.mp4");
        if (practiceVideo3.exists())
            practiceVideo3.delete();

    }

    public void showSupport(View v) {
        OnContactUsSelectedListener clickHandler = new OnContactUsSelectedListener(this);
        clickHandler.onClick(v);
    }


}
