// A stand-in for YouTubeBaseActivity of the YouTube Android Player API, written for this project:
// the plain Activity that screens holding a YouTubePlayerView extend.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
