/*
 * Stand-in for the YouTube Android Player API, which no registry here serves: a plain player
 * that accepts the calls and shows which video it plays. It streams nothing.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Empty here; the library's class ties its player views to the activity lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
