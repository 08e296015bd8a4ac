/*
 * Process-wide static holder for the YouTube player settings. The stream id is volatile, so a
 * value set on one thread is seen by reads on any other thread without locking.
 */
package com.lannevex.reklamoid.utils;

public class YoutubeConfig {
    /**
     * The developer key the YouTube player is initialised with.
     */
    private static final String API_KEY = "";

    /**
     * Process-wide id of the live stream to show, null until first set.
     */
    private static volatile String Youtube_URL = null;

    public static String getApiKey() {
        return API_KEY;
    }

    public static void setYoutube_URL(String youtube_URL) {
        Youtube_URL = youtube_URL;
    }

    public static String getYoutube_URL() {
        return Youtube_URL;
    }
}
