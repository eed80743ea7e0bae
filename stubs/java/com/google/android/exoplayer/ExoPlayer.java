// A stand-in for ExoPlayer r1 (com.google.android.exoplayer), written for this project: only the
// playback state constants; playback itself is the project's view/DemoPlayer.
package com.google.android.exoplayer;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    private ExoPlayer() { }
}
