/*
 * Logs connectivity changes. On each connectivity-change broadcast it gets the current status from
 * NetworkUtil, then logs the device as offline when it is not connected and as online otherwise.
 */
package com.lannevex.reklamoid.services.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.reklamoid.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static EventLogger eventLogger;
    private NetworkUtil networkUtil;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // A new logger and NetworkUtil are built on every broadcast and stored in the fields,
        // replacing the previous ones.
        eventLogger = new EventLogger(context);
        networkUtil = new NetworkUtil(eventLogger);

        int Status = NetworkUtil.getConnectivityStatusString(context);

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {

            if (Status == NetworkUtil.NETWORK_STATUS_NOT_CONNECTED){
                NetworkUtil.DeviceOfflineLog();
            } else {
                NetworkUtil.DeviceOnlineLog();
            }

        }
    }

}
