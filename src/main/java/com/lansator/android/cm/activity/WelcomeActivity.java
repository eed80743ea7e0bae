/*
 * Welcome screen whose login link opens LoginActivity with a "back" flag set to true. In French
 * locales the link text is made smaller. When accessibility is enabled, a one-shot three-second
 * timer on the main thread sends a focus event from the root view. onDestroy cancels that timer if
 * it has not fired yet.
 */
package com.lansator.android.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansator.android.cm.R;
import com.lansator.android.cm.login.LoginActivity;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class WelcomeActivity extends AppCompatActivity {

    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        TextView goToLogin = findViewById(R.id.goToLogin);
        Locale locale = Locale.getDefault();
        // Locale.equals compares language and country exactly: "fr" and "fr_CA" match, but "fr_FR"
        // or "fr_BE" keep the default size.
        if (locale.equals(Locale.CANADA_FRENCH) || locale.equals(Locale.FRENCH)) {
            goToLogin.setTextSize(10);
        }
        goToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                intent.putExtra("back", true);
                startActivity(intent);
            }
        });

        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        if (isAccessibilityEnabled) {
            // The timer emits once after 3000 ms on the main thread; map is used only for its side
            // effect, and the empty subscribe discards its result.
            mSubscription = Observable.timer(3000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .map(new Func1<Long, Boolean>() {
                        @Override
                        public Boolean call(Long aLong) {
                            findViewById(R.id.welcome_base).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            return true;
                        }
                    }).subscribe();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a pending timer from touching views of a destroyed activity; the
        // field stays null when accessibility was off.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
