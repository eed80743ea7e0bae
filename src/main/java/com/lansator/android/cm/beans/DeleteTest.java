package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;

/**
 * DeleteTest Java Bean Class: the upload server's reply to delete.
 *
 */
public class DeleteTest {

    @Expose
    private Boolean state;

    /**
     *
     * @return
     * The state, null when the key is missing
     */
    public Boolean getState() {
        return state;
    }
}
