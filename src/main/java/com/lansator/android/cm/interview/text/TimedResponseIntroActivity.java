/*
 * Shows the intro screen for a timed text question: a title with its position in the set, plus
 * lines telling how long the user has to read and to type. Start returns the launch extras
 * unchanged with result code 5 and finishes; back finishes without a result.
 */
package com.lansator.android.cm.interview.text;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

public class TimedResponseIntroActivity extends AppCompatActivity {
    private Bundle data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_timed_segway);

        data = this.getIntent().getExtras();

        // current is zero-based in the extras, so current 2 with total 4 shows the third of four.
        int current = data.getInt("current", 0) + 1;
        int total = data.getInt("total", 1);
        TextView title = findViewById(R.id.toolbar_text);
        title.setText(getResources().getString(R.string.text_question1) + " " + current + " " + getResources().getString(R.string.of) + " " + total);

        TextView prepText = findViewById(R.id.prep_time);
        // Defaults of 30 seconds to read and 120 to type match the defaults TextResponseActivity
        // uses for its progress bars; BaseUtils.minutesAndSeconds formats the counts.
        prepText.setText(getResources().getString(R.string.you_have) + " " + BaseUtils.minutesAndSeconds(this, data.getInt("prep_time", 30)) + " " + getResources().getString(R.string.to_read));

        TextView timeText = findViewById(R.id.response_time);
        timeText.setText(getResources().getString(R.string.you_have) + " " + BaseUtils.minutesAndSeconds(this, data.getInt("duration", 120)) + " " + getResources().getString(R.string.to_type));
    }

    /**
     * Show support.
     *
     * @param v view
     */
    @SuppressWarnings("unused")
    public void showSupport(View v) {
        new OnContactUsSelectedListener(this).onClick(v);
    }

    /**
     * Go back.
     *
     * @param view view
     */
    @SuppressWarnings("unused")
    public void back(View view) {
        // Finishing without setResult leaves the caller with the default canceled result.
        finish();
    }

    @SuppressWarnings("unused")
    public void startTimedResponse(View v) {
        Intent data = new Intent();

        // All extras, prep_time and duration included, go back to the caller unchanged.
        data.putExtras(this.data);
        setResult(5, data);
        finish();
    }
}
