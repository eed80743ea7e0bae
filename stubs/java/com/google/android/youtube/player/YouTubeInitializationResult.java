// A stand-in for YouTubeInitializationResult of the YouTube Android Player API, written for this
// project: why a YouTubePlayerView could not initialise.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    /** No developer key was given. */
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
