/*
 * Runs the interview intro screen against a stub server, started and signed into in setUp and
 * stopped in tearDown for each test. Intros are opened by interview code through
 * OverviewActivityTest's helpers, which also provide the shared preferences and text-based clicks.
 * The first test checks the body's bullets and quote span, the stored logo URL, the video screen
 * started on its own, and Continue leading to the overview. The second checks that a screen with
 * no extras closes, that a URL video opens the default player, and that Continue leads to the
 * resume upload for the other interview.
 */
package com.lansator.android.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lansator.android.cm.AppRunner;
import com.lansator.android.cm.R;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.interview.OverviewActivity;
import com.lansator.android.cm.interview.OverviewActivityTest;
import com.lansator.android.cm.resume.ResumeUploadActivity;
import com.lansator.android.cm.utils.CustomQuoteSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro of the interview opened on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * A fresh stub for each test; its base URL is used to build the expected absolute URLs.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startStub();
        OverviewActivityTest.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void introShowsTheInterviewAndItsVideoThenTheOverview() throws Exception {
        Activity intro = OverviewActivityTest.open("ABC123");
        TextView body = intro.findViewById(R.id.introBody);
        // The body text is also the assertion message, so a failure shows what was rendered.
        assertTrue(body.getText().toString(), body.getText().toString().contains("• Find a quiet place.\n• Check your camera."));
        // Exactly one CustomQuoteSpan must cover part of the body.
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), CustomQuoteSpan.class).length);
        // The stored logo URL is the server's base URL plus a relative path, so the screen
        // resolves it against the server.
        assertEquals(server.baseUrl() + "logos/acme.png", OverviewActivityTest.prefs().getString("logo_url", null));
        // The video screen is the first activity started, with no click needed.
        Intent video = shadowOf(intro).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("AcmeIntro01", video.getStringExtra("youtube_key"));
        OverviewActivityTest.click(intro, "Continue");
        assertEquals(OverviewActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /** URL video; a required resume not yet sent leads to the resume upload; no interview: the screen closes. */
    @Test
    public void introBranches() throws Exception {
        // Built with no intent extras, the intro finishes at once.
        assertTrue(Robolectric.buildActivity(IntroActivity.class).setup().get().isFinishing());
        JsonObject accepted = new JsonObject();
        accepted.addProperty("transparency_notice_accepted", true);
        // Sets the transparency notice as accepted on the stub through the API with the stored
        // access token, before the second interview is opened.
        ApiUtils.updateTransparencyNoticeApi().update("1", OverviewActivityTest.prefs().getString("access_token", null),
                accepted).toBlocking().single();
        Activity intro = OverviewActivityTest.open("XYZ789");
        Intent video = shadowOf(intro).getNextStartedActivity();
        assertEquals(DefaultPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The URL video goes to the default player as an absolute URL built from the server base.
        assertEquals(server.baseUrl() + "videos/globex-intro.mp4", video.getStringExtra("url"));
        OverviewActivityTest.click(intro, "Continue");
        // For this interview, Continue opens the resume upload instead of the overview.
        assertEquals(ResumeUploadActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

    }
}
