package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * DeviceVersion Java Bean Class: the version the server lists for an application.
 *
 */
public class DeviceVersion {

    @Expose
    private String application;
    /**
     * Callers compare it with the installed versionCode, unboxing it.
     */
    @SerializedName("version_code")
    @Expose
    private Integer version;

    /**
     *
     * @return
     * The application
     */
    public String getApplication() {
        return application;
    }

    /**
     *
     * @return
     * The version_code
     */
    public Integer getVersion() {
        return version;
    }
}
