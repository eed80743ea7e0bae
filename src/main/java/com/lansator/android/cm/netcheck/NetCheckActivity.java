/*
 * Hosts the network speed-check screen. It sets a toolbar whose back arrow finishes the activity
 * and attaches a single NetCheckFragment that runs the check. The fragment reports completion
 * through testCompleted, which returns a result code to the caller and closes the screen.
 */
package com.lansator.android.cm.netcheck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.lansator.android.cm.R;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

public class NetCheckActivity extends AppCompatActivity implements NetCheck{
    private NetCheckFragment frag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.net_check_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        myToolbar.setNavigationContentDescription(R.string.back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment the manager already holds after recreation, so a second copy is not
        // added on top of the retained one.
        frag = (NetCheckFragment)fm.findFragmentById(R.id.netcheckFragmentView);
        if(frag == null){
            frag = new NetCheckFragment();
            fm.beginTransaction().add(R.id.netcheckFragmentView, frag).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the fragment's work only when really leaving, so a configuration change keeps
        // the retained fragment's test running.
        if(this.isFinishing()){
            frag.unsubscribe();
        }
    }

    @Override
    public void testCompleted(){
        Intent result = new Intent();
        // RESULT_FIRST_USER is 1, so the caller receives result code 11.
        setResult(Activity.RESULT_FIRST_USER + 10, result);
        finish();
    }

    public void showSupport(View v){
        // Delegates to the shared contact-us listener, with this activity as its context.
        new OnContactUsSelectedListener(this).onClick(v);
    }
}
