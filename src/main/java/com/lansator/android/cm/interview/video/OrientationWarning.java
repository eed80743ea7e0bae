/*
 * Declares the callbacks that the orientation warning overlay makes into the screen that hosts it.
 */
package com.lansator.android.cm.interview.video;

import com.lansator.android.cm.utils.Rotation;

public interface OrientationWarning {
    void setOrientation(Rotation rotation);
    void hideKeyboard();
    void hideNavBar();
    void returnedFromPortrait();
}
