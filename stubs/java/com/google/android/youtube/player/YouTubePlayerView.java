// A stand-in for YouTubePlayerView of the YouTube Android Player API, written for this project:
// a FrameLayout whose initialize hands out a player that keeps play/pause/seek state and tells
// its listener of the changes. It plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Succeeds with a new player for any non-empty key. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            listener.onInitializationSuccess(this, new Player(), false);
        }
    }

    /** A loaded video lasts a nominal minute; time moves only by seeking. */
    private static class Player implements YouTubePlayer {
        private static final int DURATION_MILLIS = 60000;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener listener;
        private boolean loaded;
        private boolean playing;
        private boolean released;
        private int position;

        /** Like the service, reports on the main thread after the call returns. */
        private void report(final Runnable event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !released) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void loadVideo(final String videoId) {
            final boolean found = videoId != null && !videoId.isEmpty();
            loaded = found;
            playing = found;
            position = 0;
            report(new Runnable() {
                @Override
                public void run() {
                    if (!found) {
                        listener.onError(ErrorReason.NOT_PLAYABLE);
                        return;
                    }
                    listener.onLoading();
                    listener.onLoaded(videoId);
                    listener.onVideoStarted();
                }
            });
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // Nothing is drawn, so every style looks the same.
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void play() {
            if (!loaded) {
                return;
            }
            if (position >= DURATION_MILLIS) {
                position = 0;
            }
            playing = true;
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        /** Seeking to the end of a playing video ends it. */
        @Override
        public void seekToMillis(int millis) {
            position = Math.max(0, Math.min(millis, getDurationMillis()));
            if (playing && position == DURATION_MILLIS) {
                playing = false;
                report(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoEnded();
                    }
                });
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            return position;
        }

        @Override
        public int getDurationMillis() {
            return loaded ? DURATION_MILLIS : 0;
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }
    }
}
