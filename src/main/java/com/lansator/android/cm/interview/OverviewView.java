/*
 * Callbacks the presenter uses to drive the overview screen: filling text and images, toggling
 * controls, showing errors, and launching the next question, tech check or outro.
 */
package com.lansator.android.cm.interview;

import com.lansator.android.cm.beans.NextAnswer;

interface OverviewView {

  void techCheck();

  void setButtonText(String text);

  void setTextView(int field, String value);

  void setImage(int field, int image);

  void finish();

  void showError(String message);

  void setLoading();

  void forward(NextAnswer nextAnswer);

  void interviewIsAlreadyCopleted();

  void retryButtonVisibility(Boolean isVisible);

  void showOutro();
}
