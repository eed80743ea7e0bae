/*
 * Drives one platform MediaPlayer through the calls that ExoPlayer's demo player offers. prepare()
 * lets the RendererBuilder set the source and starts an asynchronous prepare, and onPrepared then
 * applies any seek and play request that was made earlier. Every state change goes through
 * reportPlayerState, which passes only real changes to the listeners. Failures, whether from the
 * builder or from MediaPlayer, reset the player to STATE_IDLE and reach each listener's onError.
 * The MediaPlayer is created together with the object, so release() ends this instance's use.
 */
package com.lansator.android.cm.view;

import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player facade with the ExoPlayer demo's API; playback is handed on to the platform's MediaPlayer
 * and its callbacks are reported with ExoPlayer's STATE_* constants.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    /** Gives the MediaPlayer its data source. */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer mediaPlayer) throws IOException;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** MediaPlayer info and warning events (MediaPlayer.MEDIA_INFO_*). */
    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    /** Failures while giving the player its source, reported before Listener.onError. */
    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    /** The MediaPlayerControl calls the player screen uses; playing means play-when-ready, as in ExoPlayer. */
    public class PlayerControl {
        public boolean isPlaying() {
            return playWhenReady;
        }

        public void start() {
            setPlayWhenReady(true);
        }

        public void pause() {
            setPlayWhenReady(false);
        }
    }

    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final PlayerControl playerControl = new PlayerControl();
    /**
     * Copy-on-write lets a listener add another listener during a callback without breaking the
     * loop that is calling them.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    /**
     * Only onPrepared sets this, and fail and release clear it. It guards every MediaPlayer call
     * that needs a prepared player.
     */
    private boolean prepared;
    /**
     * The requested play state; the MediaPlayer may not be playing yet, for example before
     * preparation.
     */
    private boolean playWhenReady;
    private int playbackState = ExoPlayer.STATE_IDLE;
    /**
     * These start at the player's initial values, so a first setPlayWhenReady(false) is not
     * reported but the STATE_PREPARING from prepare() is.
     */
    private boolean lastReportedPlayWhenReady;
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    /**
     * Before preparation, getCurrentPosition also returns this value.
     */
    private long pendingSeekMs;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void blockingClearSurface() {
        mediaPlayer.setSurface(null);
    }

    public void prepare() {
        // PREPARING is reported before the builder runs, so listeners see it even when building
        // throws and fail drops the state to STATE_IDLE.
        setState(ExoPlayer.STATE_PREPARING);
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (internalErrorListener != null) {
                internalErrorListener.onRendererInitializationError(e);
            }
            fail(e);
            return;
        }
        // The state stays BUFFERING until onPrepared sets READY.
        setState(ExoPlayer.STATE_BUFFERING);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Before preparation only the flag changes; onPrepared starts playback later.
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
                // This starts again after a completion. The state is set directly, and
                // reportPlayerState below reports it because it differs from the last reported
                // ENDED.
                if (playbackState == ExoPlayer.STATE_ENDED) {
                    playbackState = ExoPlayer.STATE_READY;
                }
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        reportPlayerState();
    }

    /** Before the player is prepared the position is kept and applied once it is. */
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    public void release() {
        // Listeners are not told about this change to STATE_IDLE.
        prepared = false;
        playbackState = ExoPlayer.STATE_IDLE;
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pending position of 0 is skipped, because playback already starts there.
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        setState(ExoPlayer.STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new Exception("MediaPlayer error " + what + ", " + extra));
        // Handled, so MediaPlayer does not report a completion as well.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only the start and end of buffering change the state; every code is still passed on to
        // the InfoListener.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(ExoPlayer.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(ExoPlayer.STATE_READY);
        }
        if (infoListener != null) {
            infoListener.onInfo(what, extra);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            // MediaPlayer gives no rotation or pixel ratio here, so 0 degrees and square pixels
            // (1f) are reported.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    private void fail(Exception e) {
        // The state is set without reportPlayerState, so no onStateChanged follows the error, and
        // the next report is compared with the last state reported before it.
        prepared = false;
        playbackState = ExoPlayer.STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    private void setState(int state) {
        playbackState = state;
        reportPlayerState();
    }

    /** Listeners hear only real changes of play-when-ready or state. */
    private void reportPlayerState() {
        // For example, calling setPlayWhenReady(true) twice in STATE_READY notifies the listeners
        // only the first time.
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
        }
    }
}
