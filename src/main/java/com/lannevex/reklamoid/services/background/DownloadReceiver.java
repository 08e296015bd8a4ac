/*
 * Broadcast receiver that hands every intent it receives to a new DownloadedFileControllerRunnable
 * on its own thread. This keeps file hashing, database queries and install steps off the main
 * thread, where onReceive runs. It does no filtering itself; the runnable checks the action.
 */
package com.lannevex.reklamoid.services.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;

public class DownloadReceiver extends BroadcastReceiver {

    private final Util mUtil;
    private final IPreferencesHelper mPreferenceHelper;
    private final IEventLogger mLogger;

    public DownloadReceiver(Util util, IEventLogger logger, IPreferencesHelper preferenceHelper) {
        mUtil = util;
        mLogger = logger;
        mPreferenceHelper = preferenceHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(new DownloadedFileControllerRunnable(intent, context, mLogger, mUtil, mPreferenceHelper)).start();
    }
}
