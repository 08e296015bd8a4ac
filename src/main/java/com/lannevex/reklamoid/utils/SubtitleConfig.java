/*
 * Holds one process-wide subtitle string in a static field; it stays null until set, and each set
 * replaces it for all readers.
 */
package com.lannevex.reklamoid.utils;

public class SubtitleConfig {
    private static String SubtitleArray = null;

    public static void setSubtitleArray(String subtitleArray){
        SubtitleArray = subtitleArray;
    }

    public static String getSubtitleArray() {
        return SubtitleArray;
    }


}
