/*
 * Shows an intro screen for one text question, titled with its position in the set, and hands the
 * launch extras back to the caller. Start returns them unchanged with result code 5, back finishes
 * without setting a result, and the support handler passes the tap to OnContactUsSelectedListener.
 */
package com.lansator.android.cm.interview.text;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

public class TextResponseIntroActivity extends AppCompatActivity {
    private Bundle data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_segway);

        data = this.getIntent().getExtras();

        // current is zero-based in the extras, so current 0 with total 5 shows the first of five.
        int current = data.getInt("current", 0) + 1;
        int total = data.getInt("total", 1);
        TextView title = findViewById(R.id.toolbar_text);
        title.setText(getResources().getString(R.string.text_question1) + " " + current + " " + getResources().getString(R.string.of) + " " + total);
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
    public void startTextResponse(View v) {
        Intent data = new Intent();

        data.putExtras(this.data);
        setResult(5, data);
        finish();
    }
}
