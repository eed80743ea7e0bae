/*
 * Drives the registration form: it prefills name and email from an optional "user" bundle,
 * validates the five inputs locally and hands them to RegistrationPresenter, which does the
 * network work and calls back through the RegistrationView methods. The presenter outlives the
 * activity: it is saved through PresenterManager in onSaveInstanceState and restored in onCreate.
 * onResume binds the view and copies the presenter's stored field values into the inputs, and
 * onPause copies the inputs back before unbinding. Successful registration ends in showIntroPage,
 * which updates shared preferences and opens the dashboard.
 */
package com.lansator.android.cm.registration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.ToSActivity;
import com.lansator.android.cm.login.LoginActivity;
import com.lansator.android.cm.view.LoadingDialog;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class RegistrationActivity extends AppCompatActivity implements RegistrationView {

    /**
     * Kept across configuration changes by PresenterManager, so it may carry field values and
     * upload state from an earlier instance of this activity.
     */
    private RegistrationPresenter presenter;
    private LoadingDialog loadingDialog;
    private TextInputEditText firstName;
    private TextInputEditText lastName;
    private TextInputEditText email;
    private TextInputEditText password;
    private TextInputEditText confirmPassword;

    private TextInputLayout firstNameWrapper;
    private TextInputLayout lastNameWrapper;
    private TextInputLayout emailWrapper;
    private TextInputLayout passwordWrapper;
    private TextInputLayout confirmPasswordWrapper;
    private Button continueButton;
    /**
     * Pending accessibility-focus timer, held so onDestroy can cancel it if the activity goes away
     * within the 800 ms delay.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slot order is first name, last name, email, password, confirmation, the same layout that
        // getValues builds and RegistrationModel reads by index. Only the first three slots come
        // from the extra, and setValues turns the null password slots into empty text.
        String[] values = new String[5];
        final Intent intent = getIntent();
        if (intent.hasExtra("user")) {
            final Bundle bundle = intent.getBundleExtra("user");
            values[0] = bundle.getString("first_name");
            values[1] = bundle.getString("last_name");
            values[2] = bundle.getString("email");
        }

        // A fresh start always builds a new presenter; after recreation the saved one is reused,
        // and a new one is built only when none can be restored.
        if (savedInstanceState == null) {
            presenter = new RegistrationPresenter(new RegistrationModel(), values);
        } else {
            presenter = (RegistrationPresenter) com.lansator.android.cm.PresenterManager.getInstance().restorePresenter(savedInstanceState);
            if (presenter == null) {
                presenter = new RegistrationPresenter(new RegistrationModel(), values);
            }
        }

        setContentView(R.layout.activity_register);

        firstNameWrapper = findViewById(R.id.firstNameWrapper);
        firstName = findViewById(R.id.firstName);

        lastNameWrapper = findViewById(R.id.lastNameWrapper);
        lastName = findViewById(R.id.lastName);

        emailWrapper = findViewById(R.id.emailWrapper);
        email = findViewById(R.id.email);
        // An email supplied by the incoming bundle is locked, so the account is created for that
        // address.
        if (values[2] != null) {
            email.setEnabled(false);
        }

        passwordWrapper = findViewById(R.id.passwordWrapper);
        passwordWrapper.setTypeface(Typeface.DEFAULT);
        password = findViewById(R.id.password);

        confirmPasswordWrapper = findViewById(R.id.confirmPasswordWrapper);
        confirmPasswordWrapper.setTypeface(Typeface.DEFAULT);
        confirmPassword = findViewById(R.id.confirm_password);

        continueButton = findViewById(R.id.continueButton);

        // Passes the same prefill bundle on to the login screen and finishes, so Back does not
        // return to this form.
        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent signinIntent = new Intent(RegistrationActivity.this, LoginActivity.class);
                if (intent.hasExtra("user")) {
                    signinIntent.putExtra("user", intent.getBundleExtra("user"));
                }
                startActivity(signinIntent);
                finish();
            }
        });

        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // With a screen reader active, the title gets a focus event 800 ms after creation on the
        // main thread; the map step is used only for that side effect, and the result is ignored.
        if (am != null && am.isEnabled()) {
            mSubscription = Observable.timer(800, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .map(new Func1<Long, Boolean>() {
                        @Override
                        public Boolean call(Long aLong) {
                            findViewById(R.id.registration_title).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            return true;
                        }
                    })
                    .subscribe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding comes before setValues, which reads the presenter's field array and needs all
        // five slots to exist.
        presenter.bindView(this);
        setValues();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Typed text is stored in the presenter before unbinding so the next onResume, or a
        // recreated activity, can refill the inputs.
        presenter.setFields(getValues());
        hideKeyboard();
        presenter.unbindView();
    }

    @Override
    protected void onDestroy() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Registers the presenter against this bundle so onCreate can get the same instance back.
        com.lansator.android.cm.PresenterManager.getInstance().savePresenter(presenter, outState);
        super.onSaveInstanceState(outState);
    }

    public void hideKeyboard() {
        com.lansator.android.cm.utils.BaseUtils.hideKeyboard(this);
    }

    @Override
    public void showIntroPage() {
        // On success the questionnaire status is set to 1 and the stored interview code is removed
        // before the dashboard opens; finish keeps the form off the back stack.
        final SharedPreferences prefs = getSharedPreferences("cmPrefsFile", MODE_PRIVATE);

        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(com.lansator.android.cm.CandidateMobile.QUESTIONNAIRE_STATUS, 1);
        editor.remove("interview_code");
        editor.apply();
        startActivity(new Intent(this, com.lansator.android.cm.dashboard.DashboardActivity.class));
        finish();
    }

    @Override
    public void showError(int text) {
        // The unsupported-version error disables Continue and shows an indefinite snackbar, so
        // this screen cannot retry registration; every other error is a long snackbar.
        if (text == R.string.unsupported_warning) {
            continueButton.setEnabled(false);
            final Snackbar snackbar = Snackbar.make(continueButton, getResources().getString(R.string.unsupported_warning), Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        } else {
            final Snackbar snackbar = Snackbar.make(continueButton, getResources().getString(text), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    public void disableAll() {
        com.lansator.android.cm.utils.BaseUtils.hideKeyboard(this);
        // A new dialog is created on each call; enableAll and showIntroPage hide only the one
        // referenced last.
        loadingDialog = new LoadingDialog();
        loadingDialog.showDialog(this);
    }

    @Override
    public void enableAll() {
        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }
    }

    @Override
    public void displayToS() {
        final Intent intent = new Intent(this, ToSActivity.class);
        // The same value 8 is the request code and an extra, and onActivityResult treats result
        // code 8 as acceptance.
        intent.putExtra("requestCode", 8);
        startActivityForResult(intent, 8);
    }

    public void continueClicked(View view) {
        // Errors from an earlier attempt are cleared first; the checks then run in a fixed order
        // and stop at the first failure, which gets the error text and focus.
        firstNameWrapper.setErrorEnabled(false);
        lastNameWrapper.setErrorEnabled(false);
        emailWrapper.setErrorEnabled(false);
        passwordWrapper.setErrorEnabled(false);
        confirmPasswordWrapper.setErrorEnabled(false);

        if (!com.lansator.android.cm.utils.BaseUtils.isValid(firstName.getText().toString())) {
            firstNameWrapper.setError(getResources().getString(R.string.empty_edit_uppercase));
            firstName.requestFocus();
        } else if (!com.lansator.android.cm.utils.BaseUtils.isValid(lastName.getText().toString())) {
            lastNameWrapper.setError(getResources().getString(R.string.empty_edit_uppercase));
            lastName.requestFocus();
        } else if (!com.lansator.android.cm.utils.BaseUtils.isValid(email.getText().toString())) {
            emailWrapper.setError(getResources().getString(R.string.empty_edit_uppercase));
            email.requestFocus();
        } else if (!com.lansator.android.cm.utils.BaseUtils.isValid(password.getText().toString())) {
            passwordWrapper.setError(getResources().getString(R.string.empty_edit_uppercase));
            password.requestFocus();
        } else if (!com.lansator.android.cm.utils.BaseUtils.validatePassword(password.getText().toString())) {
            passwordWrapper.setError(getResources().getString(R.string.short_password));
            password.requestFocus();
        } else if (!com.lansator.android.cm.utils.BaseUtils.isValid(confirmPassword.getText().toString())) {
            confirmPasswordWrapper.setError(getResources().getString(R.string.empty_edit_uppercase));
            confirmPassword.requestFocus();
        } else if (!com.lansator.android.cm.utils.BaseUtils.validateEmail(email.getText().toString())) {
            emailWrapper.setError(getResources().getString(R.string.ivalid_email));
            email.requestFocus();
        } else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
            confirmPasswordWrapper.setError(getResources().getString(R.string.confirm_password_wrong_uppercase));
            confirmPassword.requestFocus();
        } else {
            // Only input that passes every check reaches the presenter, which may still show the
            // terms screen before registering.
            presenter.registerUser(getValues());
        }
    }


    private String[] getValues() {
        // Builds a new array each call in the slot order used throughout: names, email, password,
        // confirmation.
        return new String[]{firstName.getText().toString(),
                lastName.getText().toString(), email.getText().toString(),
                password.getText().toString(), confirmPassword.getText().toString()};
    }

    private void setValues() {
        final String[] values = presenter.getFields();
        // Null slots, such as the passwords from a prefill bundle, become empty text.
        firstName.setText((values[0] != null) ? values[0] : "");
        lastName.setText((values[1] != null) ? values[1] : "");
        email.setText((values[2] != null) ? values[2] : "");
        password.setText((values[3] != null) ? values[3] : "");
        confirmPassword.setText((values[4] != null) ? values[4] : "");
        View focused = getCurrentFocus();

        // After restoring text, a focused input gets its cursor moved to the end and the soft
        // keyboard forced open after 100 ms; other focused views are left alone.
        if (focused instanceof TextInputEditText) {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            final TextInputEditText textView = (TextInputEditText) focused;
                            textView.setSelection(textView.length());
                            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(focused, InputMethodManager.SHOW_FORCED);
                            }
                        }
                    }, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The terms of service screen answers with result code 8 once they are accepted
        if (resultCode == 8) {
            // Acceptance is recorded in the model before registering, so the presenter skips the
            // terms check and the model sends the acceptance; any other result leaves the form as
            // it is.
            presenter.setTosAccepted(true);
            presenter.registerUser(getValues());
        }
    }
}
