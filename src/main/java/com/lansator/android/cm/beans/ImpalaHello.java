package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;

/**
 * ImpalaHello Java Bean Class.
 *
 */
public class ImpalaHello {


    /**
     * The JSON key is "ehlo", taken from the field name, and a missing key leaves it null.
     */
    @Expose
    private String ehlo;

    /**
     *
     * @return
     * The ehlo
     */
    public String getEhlo() {
        return ehlo;
    }

    /**
     *
     * @param ehlo
     * The ehlo
     */
    public void setEhlo(String ehlo) {
        this.ehlo = ehlo;
    }


}
