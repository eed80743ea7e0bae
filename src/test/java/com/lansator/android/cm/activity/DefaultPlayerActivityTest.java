/*
 * Runs the video player screen under Robolectric, started with a "url" extra and an optional
 * "review" flag. Media info is registered with ShadowMediaPlayer before each start, so the fake
 * player knows the clip's length and preparation delay. Timed work is driven by moving the main
 * looper's clock forward rather than by waiting. One test walks through play, pause, seek, full
 * screen and the automatic close at the end. The other checks the review result code and how an
 * unplayable source is handled against the stub server.
 */
package com.lansator.android.cm.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;
import com.lansator.android.cm.interview.OverviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video player screen. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPlayerActivityTest {

    /**
     * Only the second test starts a stub, so stopStub checks for null and the first test's
     * teardown does nothing.
     */
    private StubServer stub;

    @After
    public void stopStub() {
        if (stub != null) stub.stop();
    }

    /**
     * setup() takes the screen through create, start and resume, so the player is already loading
     * when this returns.
     */
    private static DefaultPlayerActivity play(String url, boolean review) {
        Intent intent = new Intent().putExtra("url", url);
        if (review) intent.putExtra("review", true);
        return Robolectric.buildActivity(DefaultPlayerActivity.class, intent).setup().get();
    }

    /**
     * Moves the main looper's fake clock forward by ms and runs whatever was posted for that span,
     * with no real sleeping.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesSeeksGoesFullScreenAndClosesAtTheEnd() {
        String url = "http://videos.example.com/intro.mp4";
        // A 10000 ms clip with a 300 ms preparation delay. The seek bar maximum of 10 below shows
        // the screen counts whole seconds (10000 / 1000).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 300));
        DefaultPlayerActivity player = play(url, false);
        View progress = player.findViewById(R.id.vpProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // 1000 ms is past the 300 ms preparation, so the loading spinner must be gone by now.
        idle(1000);
        assertEquals(View.GONE, progress.getVisibility());
        SeekBar seekBar = player.findViewById(R.id.vpSeekBar);
        assertEquals(10, seekBar.getMax());

        ImageButton pause = player.findViewById(R.id.vpPauseButton);
        pause.performClick();
        assertEquals(player.getString(R.string.play), pause.getContentDescription());
        idle(2000);
        // Two 2 s steps with the same progress show that pausing also stops the seek bar updates.
        int paused = seekBar.getProgress();
        idle(2000);
        assertEquals(paused, seekBar.getProgress());
        pause.performClick();
        assertEquals(player.getString(R.string.pause), pause.getContentDescription());

        // The listener is called directly with fromUser true, as a drag would call it; 8 is on the
        // seek bar's seconds scale.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 8, true);
        idle(600);
        assertEquals(8, seekBar.getProgress());

        player.findViewById(R.id.vpFullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        assertFalse(player.isFinishing());
        // After the seek to 8 s and 600 ms of play, another 2.5 s takes the position past the 10 s
        // end, which closes the screen.
        idle(2500);
        assertTrue(player.isFinishing());
    }

    @Test
    public void reviewReturnsResult9AndErrorsAreLoggedAndClose() throws Exception {
        // A recorded answer under review: a local file, with a caller waiting for the result.
        String file = "/data/files/12.mp4";
        // A 5 s clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        DefaultPlayerActivity review = play(file, true);
        // A caller is set so the result code is recorded, as it would be for an activity started
        // for a result.
        shadowOf(review).setCallingActivity(new ComponentName(review, OverviewActivity.class));
        assertEquals(review.getString(R.string.review_response),
                ((TextView) review.findViewById(R.id.toolbar_title)).getText().toString());
        review.findViewById(R.id.vpDoneButton).performClick();
        assertTrue(review.isFinishing());
        assertEquals(9, shadowOf(review).getResultCode());

        // An unplayable source: the error is logged remotely and the screen closes.
        stub = AppRunner.startStub();
        // No media info is registered for this URL, and the test expects the screen to finish
        // straight away.
        DefaultPlayerActivity broken = play("http://videos.example.com/missing.mp4", false);
        assertTrue(broken.isFinishing());
        // The error upload runs asynchronously, so the test polls the stub's log for up to 20 s
        // while running the main looper.
        assertTrue(AppRunner.waitFor(() -> !stub.getLogLines().isEmpty(), 20000));
        assertTrue(stub.getLogLines().get(0).contains("DefaultPlayer"));
    }
}
