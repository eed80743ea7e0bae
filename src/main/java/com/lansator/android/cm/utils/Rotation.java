package com.lansator.android.cm.utils;

/**
 * Display rotations the orientation listener reports, passed to the recorder to orient the video.
 */
public enum Rotation {
    NORMAL, ROTATION_180, ROTATION_270
}
