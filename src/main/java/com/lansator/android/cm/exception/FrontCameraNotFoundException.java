/*
 * Checked exception that only carries a caller-supplied message, so callers must catch or declare
 * it.
 */
package com.lansator.android.cm.exception;

public class FrontCameraNotFoundException extends Exception {
    /**
     * Uid for serialization
     */
    private static final long serialVersionUID = 8586634410398462074L;

    public FrontCameraNotFoundException(String message) {
        super(message);
    }
}
