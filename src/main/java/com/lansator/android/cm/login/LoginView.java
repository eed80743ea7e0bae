/*
 * Operations the login presenter calls on its screen: loading state, field errors, field text,
 * warnings and navigation.
 */
package com.lansator.android.cm.login;

// view functions
public interface LoginView {

    void disableControls();

    void enableControls(int focusField, int messageId);

    void setEmail(String email);

    void setPassword(String password);

    void showErrorWarning(int error);

    void showIntroPage();

    void displayToS();

}
