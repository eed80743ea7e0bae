package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ImpalaStatus Java Bean Class: the upload server's reply to state, upload and finish.
 *
 */
public class ImpalaStatus {

    @Expose
    private Boolean state;
    /**
     * The names of the parts received so far, when state is false.
     */
    @Expose
    private List<String> multi;
    @Expose
    private String errormsg;
    @SerializedName("file_name")
    @Expose
    private String fileName;
    /**
     * MD5 of the received bytes, in lowercase hex.
     */
    @Expose
    private String hash;

    /**
     *
     * @return
     * The state; a missing one counts as false
     */
    public boolean getState() {
        return state != null && state;
    }

    /**
     *
     * @return
     * The multi, null when the key is missing
     */
    public List<String> getMulti() {
        return multi;
    }

    /**
     *
     * @return
     * The errormsg
     */
    public String getErrormsg() {
        return errormsg;
    }

    /**
     *
     * @return
     * The fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     *
     * @return
     * The hash
     */
    public String getHash() {
        return hash;
    }
}
