/*
 * Declares the callbacks a registration screen implements to show pages and errors and to enable
 * or disable its controls.
 */
package com.lansator.android.cm.registration;

public interface RegistrationView {
    void displayToS();
    void showError(int error);
    void showIntroPage();
    void enableAll();
    void disableAll();
}
