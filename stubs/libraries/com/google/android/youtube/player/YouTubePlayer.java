/*
 * Stand-in for the YouTube Android Player API (see YouTubeBaseActivity).
 */
package com.google.android.youtube.player;

/**
 * Only four player calls exist here; the library's YouTubePlayer also has pause, release,
 * seekToMillis and more.
 */
public interface YouTubePlayer {
    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    void cueVideo(String videoId);

    void play();

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * The stand-in player reports no errors.
     */
    enum ErrorReason {
    }
}
