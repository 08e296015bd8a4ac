/*
 * Stand-in for the YouTube Android Player API (see YouTubeBaseActivity). The stand-in player
 * always initialises, so no result is ever reported.
 */
package com.google.android.youtube.player;

/**
 * No constants here, whereas the library's enum has SUCCESS, SERVICE_MISSING and others.
 */
public enum YouTubeInitializationResult {
}
