/*
 * Runs the sign-in screen as the view half of a presenter pair. Text typed in the two fields is
 * pushed into LoginPresenter on every change, and the continue button asks it to log in. The
 * presenter calls back through LoginView to show loading, field errors, snackbar warnings, the
 * terms screen or the dashboard. The presenter is kept across recreation through PresenterManager
 * and is bound between onResume and onPause. Links send the user to a password-reset page in a
 * browser or to registration, and with accessibility on, the title gets focus shortly after start.
 */
package com.lansator.android.cm.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.PresenterManager;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.ToSActivity;
import com.lansator.android.cm.dashboard.DashboardActivity;
import com.lansator.android.cm.registration.RegistrationActivity;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.view.LoadingDialog;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements LoginView {

    private TextInputEditText emailEditText;
    private TextInputEditText passwordEditText;
    private TextInputLayout emailWrapper;
    private TextInputLayout passwordWrapper;
    private Button continueButton2;

    /**
     * Owns the form state, which outlives a recreated activity; widget text is written back from
     * it through setEmail and setPassword.
     */
    private LoginPresenter presenter;

    /**
     * Created anew in each disableControls call and hidden by enableControls or showIntroPage;
     * null until the first load starts in this instance.
     */
    private LoadingDialog loadingDialog;
    /**
     * Accessibility focus timer, kept so onDestroy can cancel it before it fires on a destroyed
     * screen.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "user" bundle extra carries a known email, which seeds the presenter and locks the
        // email field further down.
        final Intent intent = getIntent();
        String email = null;
        if (intent.hasExtra("user")) {
            Bundle user = intent.getBundleExtra("user");
            email = user.getString("email");
        }

        // A fresh start builds a new presenter. After recreation the saved one is reused, so typed
        // email and password survive, and a new one is built only when none can be restored. A
        // restored presenter keeps its own email rather than the intent's.
        if (savedInstanceState == null) {
            presenter = new LoginPresenter(email);
        } else {
            presenter = (LoginPresenter) PresenterManager.getInstance().restorePresenter(savedInstanceState);
            if (presenter == null) {
                presenter = new LoginPresenter(email);
            }
        }

        setContentView(R.layout.activity_signin);


        TextView forgotTextView = (TextView) findViewById(R.id.forgotTextView);
        forgotTextView.setText(getResources().getString(R.string.forgot_password).toUpperCase());

        forgotTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before handing off to a browser; only the positive button
                // opens the reset page, and the negative one just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                builder.setMessage(R.string.open_browser);

                builder.setPositiveButton(R.string.yes_cap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.portal.example/users/password/new"));
                        startActivity(i);
                    }
                });

                builder.setNegativeButton(R.string.cancel_cap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        // These layout ids carry first and last name names but hold the email and password fields
        // on this screen.
        emailWrapper = (TextInputLayout) findViewById(R.id.firstNameWrapper1);
        emailEditText = (TextInputEditText) findViewById(R.id.firstNameEditText1);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors every edit into the presenter, so login() always validates the current
                // text; an emptied field is stored as an empty string.
                if (s.length() > 0) {
                    presenter.setEmail(s.toString());
                } else {
                    presenter.setEmail("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // A prefilled email from the intent cannot be edited.
        if (email != null) {
            emailWrapper.setEnabled(false);
        }

        passwordWrapper = (TextInputLayout) findViewById(R.id.lastNameWrapper1);
        passwordWrapper.setTypeface(Typeface.DEFAULT);
        passwordEditText = (TextInputEditText) findViewById(R.id.lastNameEditText1);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same mirroring as the email field, for the password.
                if (s.length() > 0) {
                    presenter.setPassword(s.toString());
                } else {
                    presenter.setPassword("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        continueButton2 = (Button) findViewById(R.id.continueButton2);
        continueButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and the network call happen in the presenter; results come back
                // through the LoginView methods below.
                presenter.login();
            }
        });

        final TextView registerTextView = (TextView) findViewById(R.id.register);
        registerTextView.setText(getResources().getString(R.string.register_cap).toUpperCase());

        registerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the same "user" bundle so registration receives the known email, and
                // finishes this screen so back does not return to it.
                final Intent toRegister = new Intent(LoginActivity.this, RegistrationActivity.class);
                if (intent.hasExtra("user")) {
                    toRegister.putExtra("user", intent.getBundleExtra("user"));
                }

                startActivity(toRegister);
                finish();
            }
        });

        // A "back" extra hides the registration link entirely.
        if (getIntent().hasExtra("back")) {
            registerTextView.setVisibility(View.GONE);
        }

        // When accessibility is on, a 600 ms main-thread timer sends a focus event to the title
        // view so it is announced first. subscribe() with no observer just starts the timer, and
        // the Boolean from map is discarded.
        AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            mSubscription = Observable.timer(600, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).map(new Func1<Long, Boolean>() {
                @Override
                public Boolean call(Long aLong) {
                    findViewById(R.id.signTitle).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    return true;
                }
            }).subscribe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unbindView in onPause; the presenter's refreshView acts only while a view is
        // bound.
        presenter.bindView(this);

        checkKeyboardOn();
    }

    @Override
    protected void onPause() {
        super.onPause();

        BaseUtils.hideKeyboard(this);
        presenter.unbindView();
    }

    @Override
    protected void onDestroy() {
        // Cancels the accessibility timer if it has not fired yet, so it cannot reach views of a
        // destroyed activity.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the presenter before super so onCreate can restore it after recreation.
        PresenterManager.getInstance().savePresenter(presenter, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void disableControls() {
        // Called when a login request starts. It hides the keyboard and shows a blocking loading
        // dialog, keeping the reference so it can be hidden later.
        BaseUtils.hideKeyboard(this);
        loadingDialog = new LoadingDialog();
        loadingDialog.showDialog(this);
    }

    @Override
    public void enableControls(int focus, int messageId) {

        // Null when no load has started in this activity instance, for example right after
        // recreation.
        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }

        View view;
        // A nonzero messageId marks one field as invalid. Both layouts are reset first so only the
        // named field shows the error and takes focus. Example: an empty password arrives as focus
        // 1 with empty_edit_uppercase, so passwordWrapper shows it and the password box gains
        // focus. Any focus other than EMAIL_FIELD selects the password.
        if (messageId != 0) {
            passwordWrapper.setErrorEnabled(false);
            emailWrapper.setErrorEnabled(false);
            if (focus == LoginPresenter.EMAIL_FIELD) {
                emailWrapper.setError(getResources().getString(messageId));
                view = emailEditText;
            } else {
                passwordWrapper.setError(getResources().getString(messageId));
                view = passwordEditText;
            }
            view.requestFocus();
        } else {
            // messageId 0 means there is no field error, so both error texts are cleared.
            passwordWrapper.setError(null);
            emailWrapper.setError(null);
        }
    }

    @Override
    public void setEmail(String email) {
        // Only a value passing BaseUtils.isValid is written. setText fires the TextWatcher above,
        // which stores the same text back into the presenter.
        if (BaseUtils.isValid(email)) {
            emailEditText.setText(email);
        }
    }

    @Override
    public void setPassword(String password) {
        if (BaseUtils.isValid(password)) {
            passwordEditText.setText(password);
        }
    }

    @Override
    public void showErrorWarning(int error) {

        Snackbar snackbar;

        // Codes come from LoginPresenter: 1 sign-in refused (token failure, "User is not
        // candidate" or HTTP 401), 2 failure while the network is up, 3 no connection, 4 interview
        // closed, 5 app version below the server's, 6 role other than candidate. Any other value
        // shows nothing.
        switch (error) {
            case 1:
                // setDuration(4000) replaces the LENGTH_LONG duration with 4000 ms.
                snackbar = Snackbar.make(
                        continueButton2,
                        getResources().getString(R.string.email_error_uppercase),
                        Snackbar.LENGTH_LONG
                ).setDuration(4000);

                snackbar.show();
                break;
            case 2:
                snackbar = Snackbar.make(
                        continueButton2,
                        getResources().getString(R.string.receiving_error_warn),
                        Snackbar.LENGTH_LONG
                );

                snackbar.show();
                break;
            case 3:
                snackbar = Snackbar.make(
                        continueButton2,
                        getResources().getString(R.string.no_connection),
                        Snackbar.LENGTH_LONG
                );

                snackbar.show();
                break;

            case 4:
                snackbar = Snackbar.make(
                        continueButton2,
                        getResources().getString(R.string.completed_questionnaire),
                        Snackbar.LENGTH_LONG
                );

                snackbar.show();
                break;
            case 5: /* UNSUPPORTED VERSION */
                // Disables the continue button, and the indefinite snackbar stays until it is
                // dismissed or replaced, so no further login can be tried from this screen
                // instance.
                continueButton2.setEnabled(false);
                snackbar = Snackbar.make(
                        continueButton2,
                        getResources().getString(R.string.unsupported_warning),
                        Snackbar.LENGTH_INDEFINITE
                );

                snackbar.show();
                break;
            case 6:

                snackbar = Snackbar.make(
                        continueButton2,
                        getResources().getString(R.string.user_is_not_candidate),
                        Snackbar.LENGTH_LONG
                ).setDuration(4000);

                // Lets the longer non-candidate message use up to three lines, and clears focus
                // from both fields before showing it.
                View snackBarView = snackbar.getView();
                TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(3);

                emailEditText.clearFocus();
                passwordEditText.clearFocus();

                snackbar.show();
                break;
        }
    }

    @Override
    public void showIntroPage() {

        // The presenter does not call enableControls on this path, so the dialog from
        // disableControls is closed here.
        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }

        final SharedPreferences prefs = getSharedPreferences("cmPrefsFile", MODE_PRIVATE);
        // Records questionnaire status 1 in the shared preferences file before opening the
        // dashboard; finish() keeps back from returning to login.
        prefs.edit().putInt(CandidateMobile.QUESTIONNAIRE_STATUS, 1).apply();

        startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
        finish();
    }

    private void checkKeyboardOn() {
        // If focus came back in one of the text fields, the cursor moves to the end of its text
        // and the soft keyboard is forced open. Posting with a 100 ms delay runs this after
        // onResume returns.
        final View focused = getCurrentFocus();
        if (focused instanceof TextInputEditText) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextInputEditText editText = (TextInputEditText) focused;
                    editText.setSelection(editText.length());
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(focused, InputMethodManager.SHOW_FORCED);
                }
            }, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is tested, and 9 is taken as acceptance. The model flag is set and
        // login reruns, so the model chain posts the acceptance before reading the user again.
        if (resultCode == 9) {
            presenter.setTosAccepted(true);
            presenter.login();
        }
    }

    @Override
    public void displayToS() {
        // Uses 9 both as the request code and as a "requestCode" extra for the terms screen;
        // onActivityResult then looks for result code 9.
        final Intent tos = new Intent(this, ToSActivity.class);
        tos.putExtra("requestCode", 9);
        startActivityForResult(tos, 9);
    }
}
