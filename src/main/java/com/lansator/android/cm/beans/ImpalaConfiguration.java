package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;

/**
 * ImpalaConfiguration Java Bean Class: where the upload server is and how to sign in to it.
 *
 */
public class ImpalaConfiguration {

    /**
     * Used as a Retrofit base URL, so it ends in '/'.
     */
    @Expose
    private String url;
    @Expose
    private String username;
    @Expose
    private String password;

    /**
     *
     * @return
     * The url
     */
    public String getUrl() {
        return url;
    }

    /**
     *
     * @return
     * The username
     */
    public String getUsername() {
        return username;
    }

    /**
     *
     * @return
     * The password
     */
    public String getPassword() {
        return password;
    }
}
