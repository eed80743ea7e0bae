/*
 * Read-only review screen for a typed practice answer: shows the body and the time used passed in
 * the launching intent, and reports result code 9 whether it is closed by its button or by back.
 */
package com.lansator.android.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

import java.util.Locale;

public class TextReviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practice_text_review);


        TextView responseText = findViewById(R.id.response);
        responseText.setMovementMethod(new ScrollingMovementMethod());

        TextView timeUsedTV = findViewById(R.id.time_used);
        TextView charactersLeftTV = findViewById(R.id.characters_left);

        Intent intent = getIntent();
        // Without a body extra nothing is filled in, including the time.
        if (intent.hasExtra("body")) {

            String body = intent.getStringExtra("body");

            if (body != null) {
                responseText.setText(body);
                // Shows the body's length in characters; a null body counts as 0.
                charactersLeftTV.setText(getResources().getString(R.string.characters) + ": " + body.length());
            } else {
                responseText.setText("");
                charactersLeftTV.setText(getResources().getString(R.string.characters) + ": 0");
            }

            int time = intent.getIntExtra("time_used", 0);
            // Example: time_used 125 seconds gives 2 and 5, shown as 02:05. Minutes are not
            // capped, so 6000 seconds shows 100:00.
            int timeMin = time / 60;
            int timeSec = time % 60;
            timeUsedTV.setText(getResources().getString(R.string.time) + ": " + String.format(Locale.getDefault(), "%02d:%02d", timeMin, timeSec));
        }
    }

    public void showSupport(View v) {
        OnContactUsSelectedListener clickHandler = new OnContactUsSelectedListener(this);
        clickHandler.onClick(v);

    }

    public void closeReview(View v) {
        Intent i = new Intent();
        // Uses the same result code 9 as onBackPressed, so the caller sees one result whichever
        // way the screen closes.
        setResult(9, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(9, i);
        finish();

    }
}
