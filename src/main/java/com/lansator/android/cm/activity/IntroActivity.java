/*
 * Shows the interview's introduction text and logo, may first launch an intro video player, and
 * sends the candidate on to the interview overview or to resume upload. onCreate reads the first
 * interview row for its intro HTML and require_resume flag, and on a fresh start only it scans the
 * custom videos table for intro videos. If there are no interviews the screen just closes. The
 * flag is kept in a field so that showOverview, called from the layout's button, can decide
 * whether a saved resume is needed first.
 */
package com.lansator.android.cm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.lansator.android.cm.DatabaseConnector;
import com.lansator.android.cm.R;
import com.lansator.android.cm.interview.OverviewActivity;
import com.lansator.android.cm.resume.ResumeUploadActivity;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

import fi.iki.kuitsi.listtest.MyTagHandler;

public class IntroActivity extends AppCompatActivity {

    /**
     * Holds the first interview's require_resume column as read in onCreate; only the exact string
     * "true" makes showOverview demand a resume.
     */
    private String require_resume = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        // Setup toolbar back button
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        toolbar.setNavigationContentDescription(R.string.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The connection stays open through both queries and is closed on either branch once the
        // cursors are done.
        DatabaseConnector dc = new DatabaseConnector(this);
        dc.open();

        Cursor cursor = dc.getInterviews();
        // An empty interviews table leaves nothing to introduce, so the else branch closes
        // everything and finishes.
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            String intro = cursor.getString(cursor.getColumnIndexOrThrow("intro"));

            require_resume = cursor.getString(cursor.getColumnIndexOrThrow("require_resume"));

            // Videos are launched only on the first creation; after a rotation or restore the
            // bundle is non-null, so they are not replayed.
            if (savedInstanceState == null) {
                cursor.close();
                cursor = dc.getCustomVideos();
                // Every row whose when_shown equals "intro", ignoring case, starts its own player
                // activity, so two such rows launch two players over this screen. A valid YouTube
                // key wins over a url when both are set.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (cursor.getString(cursor.getColumnIndexOrThrow("when_shown")).equalsIgnoreCase("intro")) {
                        String youtubeKey = cursor.getString(cursor.getColumnIndexOrThrow("youtube_key"));
                        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                        if(BaseUtils.isValid(youtubeKey)) {
                            Intent intent = new Intent(this, YouTubePlayerActivity.class);
                            intent.putExtra("youtube_key", youtubeKey);
                            startActivity(intent);
                        } else if (BaseUtils.isValid(url)) {
                            Intent intent = new Intent(this, DefaultPlayerActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    }
                }
            }

            // Closes whichever cursor is current: the videos cursor on a fresh start, otherwise
            // the interviews cursor.
            cursor.close();
            dc.close();

            TextView tv = findViewById(R.id.introBody);
            // Lets links in the HTML intro be tapped.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            // The HTML is parsed with MyTagHandler as the tag handler and its quote spans swapped
            // through BaseUtils.replaceQuoteSpans; with no valid intro the default_intro string is
            // shown.
            if (BaseUtils.isValid(intro)) {
                String introBody = intro.replaceAll("<", "<").replaceAll(">", ">");
                if (introBody.contains("")) {
                    Spanned WithQuotes = Html.fromHtml(introBody, null, new MyTagHandler());
                    tv.setText(BaseUtils.replaceQuoteSpans(Spannable.Factory.getInstance().newSpannable(WithQuotes)));
                } else
                    tv.setText(Html.fromHtml(introBody, null, new MyTagHandler()));
                // Resets the scroll so a long intro starts at its top.
                tv.scrollTo(0, 0);
            } else
                tv.setText(getResources().getString(R.string.default_intro));


            // Check for logo image URL
            ImageView logo = findViewById(R.id.logo_big);
            // The logo URL comes from the shared prefs file and is scaled to fit a 300 by 300 box,
            // keeping its aspect ratio.
            String logoUrl = getSharedPreferences("cmPrefsFile", MODE_PRIVATE).getString("logo_url", null);
            Picasso.with(this).load(logoUrl).resize(300, 300).centerInside().into(logo);
        } else {
            cursor.close();
            dc.close();
            finish();
        }
    }

    public void showSupport(View v) {
        OnContactUsSelectedListener clickHandler = new OnContactUsSelectedListener(this);
        clickHandler.onClick(v);
    }

    public void showOverview(View v) {
        SharedPreferences prefs = getSharedPreferences("cmPrefsFile", MODE_PRIVATE);
        // Example: require_resume "true" with no saved "resume" preference goes to
        // ResumeUploadActivity; any other flag value, or a saved resume, goes straight to
        // OverviewActivity.
        if (require_resume.equals("true")) {
            if (prefs.getString("resume", null) != null)
                startActivity(new Intent(this, OverviewActivity.class));
            else startActivity(new Intent(this, ResumeUploadActivity.class));
        } else startActivity(new Intent(this, OverviewActivity.class));
        // Finishes in every case, so going back from the next screen does not return here.
        finish();
    }
}
