/*
 * Stand-in for the YouTube Android Player API (see YouTubeBaseActivity): the view shows the id
 * of the video loaded or cued and whether it plays. Calls may come from any thread; the view
 * changes on the UI thread.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(32);
    }

    /**
     * The key is ignored and success is always posted, whereas the library can report failure.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private void show(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                setText(text);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private String videoId;

        /**
         * The listener is dropped, so no state callback ever fires, unlike in the library's
         * player.
         */
        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            show("YouTube: " + videoId + " (playing)");
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            show("YouTube: " + videoId + " (cued)");
        }

        @Override
        public void play() {
            show("YouTube: " + videoId + " (playing)");
        }
    }
}
