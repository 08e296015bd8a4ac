/*
 * Declares logging calls at several levels, each taking a tag and a message, with an overload that
 * also takes a Throwable. A separate call records plays by playlist item id. Util and the tests
 * log through this interface.
 */
package com.lannevex.reklamoid.utils;

/**
 * Event and play logging, at the levels EventLogger offers.
 */
public interface IEventLogger {
    void e(String tag, String message, Throwable throwable);

    void e(String tag, String message);

    void w(String tag, String message, Throwable throwable);

    void w(String tag, String message);

    void i(String tag, String message, Throwable throwable);

    void i(String tag, String message);

    void v(String tag, String message, Throwable throwable);

    void v(String tag, String message);

    /**
     * Logs one play of a playlist item.
     */
    void p(Long playlistItemID);
}
