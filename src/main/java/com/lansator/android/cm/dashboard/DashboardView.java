/*
 * Operations the dashboard screen exposes for loading, list, empty, failure and error states,
 * notices and interviews.
 */
package com.lansator.android.cm.dashboard;

interface DashboardView {

    void setLogo(int osl);

    void showLoading();

    void showFailure();

    void showEmpty();

    void showList();

    void showError(String message);

    void displayTransparencyNotice(String url, String company, String code);

    void startInterview(Integer interviewId);

    void loadInterview(String code);
}
