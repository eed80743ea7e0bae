/*
 * Writes each player callback to the Android log under one tag, as a single bracketed line per
 * event. startSession has to be called first, because it stores the time base that every other
 * message measures from. State changes, info and errors carry the seconds since that base, while
 * video size changes carry none. Errors go out at error level with their exception attached, so
 * the stack trace lands in the log too.
 */
package com.lansator.android.cm.view;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Logs a playback session: player states with the time since startSession, info and errors.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener, DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";
    /**
     * Set from SystemClock.elapsedRealtime, which keeps counting through deep sleep and ignores
     * wall-clock changes. It stays 0 until startSession runs, so any time logged before that is
     * seconds since boot.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + getStateString(state) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTimeString() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", rendererInitError]", e);
    }

    private String getSessionTimeString() {
        // Example: 1234 ms after startSession gives 1.234f, printed as "1.23". Locale.US keeps a
        // dot as the decimal mark on every device locale.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

    /**
     * Turns ExoPlayer's state constants into one letter each so log lines stay short; any value
     * not listed gives "?".
     */
    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING: return "B";
            case ExoPlayer.STATE_ENDED: return "E";
            case ExoPlayer.STATE_IDLE: return "I";
            case ExoPlayer.STATE_PREPARING: return "P";
            case ExoPlayer.STATE_READY: return "R";
            default: return "?";
        }
    }
}
