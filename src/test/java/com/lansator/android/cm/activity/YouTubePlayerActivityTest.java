/*
 * Drives the YouTube player activity on Robolectric's paused main looper. idle(ms) advances
 * virtual time so the player's posted work can run. One test plays, pauses, seeks and ends the
 * video named by the "youtube_key" extra, and closes a second player with its done button. The
 * other test opens the player with no key and reads the failure from a stub server's log.
 */
package com.lansator.android.cm.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The YouTube player screen. */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {

    private static YouTubePlayerActivity open(Intent intent) {
        return Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
    }

    /**
     * idleFor moves the looper clock forward by the given span and runs every task that falls due
     * within it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesSeeksAndClosesAtTheEndOrOnDone() {
        YouTubePlayerActivity player = open(new Intent().putExtra("youtube_key", "intro-video"));
        // Once the video has loaded, the seek bar's maximum is 60.
        idle(600);
        SeekBar seekBar = player.findViewById(R.id.ytSeekBar);
        assertEquals(60, seekBar.getMax());

        ImageButton pause = player.findViewById(R.id.ytPauseButton);
        pause.performClick();
        // While paused, the button's description switches to "play"; clicking it again restores
        // "pause".
        assertEquals(player.getString(R.string.play), pause.getContentDescription());
        // Calling the listener directly with fromUser true stands in for a drag to 30. After
        // idling, the bar shows 30 even though playback is paused.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        idle(600);
        assertEquals(30, seekBar.getProgress());
        pause.performClick();
        assertEquals(player.getString(R.string.pause), pause.getContentDescription());

        // Seeking to the end ends the video, which closes the screen.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60, true);
        // Reaching the end does not close the screen at once; it closes only after a further 100
        // of idling.
        assertFalse(player.isFinishing());
        idle(100);
        assertTrue(player.isFinishing());

        // A second, separate player checks that the done button finishes the screen without any
        // idling.
        YouTubePlayerActivity other = open(new Intent().putExtra("youtube_key", "intro-video"));
        other.findViewById(R.id.youTubeDoneButton).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void aVideoThatCannotPlayIsLoggedAndCloses() throws Exception {
        StubServer stub = AppRunner.startStub();
        try {
            // No "youtube_key" extra is given, so the video cannot play.
            YouTubePlayerActivity player = open(new Intent());
            idle(100);
            assertTrue(player.isFinishing());
            // The log line reaches the stub asynchronously, so the test polls until one arrives or
            // the limit passes. The first line must name NOT_PLAYABLE.
            assertTrue(AppRunner.waitFor(() -> !stub.getLogLines().isEmpty(), 20000));
            assertTrue(stub.getLogLines().get(0).contains("NOT_PLAYABLE"));
        } finally {
            // The stub is stopped even when an assertion above fails.
            stub.stop();
        }
    }
}
