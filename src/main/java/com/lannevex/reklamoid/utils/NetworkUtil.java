/*
 * Reports which kind of network the device is on as an int code for wifi, mobile or none, and
 * sends online and offline notices through a logger. The logger is a static field set by the
 * constructor, so the static log methods rely on an instance having been created first.
 */
package com.lannevex.reklamoid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
    public static final int NETWORK_STATUS_WIFI = 1;
    public static final int NETWORK_STATUS_MOBILE = 2;

    private Context ctx;
    private static String TAG = "NetworkUtil";

    /**
     * Shared by all callers; each new instance replaces it.
     */
    private static IEventLogger mLogger;

    public NetworkUtil(EventLogger logger) {
        NetworkUtil.mLogger = logger;
    }

    public static void DeviceOnlineLog(){
        try {
            // Before any instance exists mLogger is null; the resulting exception is caught and
            // written to Logcat only.
            mLogger.i(TAG,"Device is online");
        } catch (Exception e) {
            Log.e(TAG, "Error " +e);
        }

    }

    public static void DeviceOfflineLog(){
        try {
            mLogger.i(TAG,"Device is offline");
        } catch (Exception e) {
            Log.e(TAG, "Error "+ e);
        }

    }



    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one that is neither wifi nor mobile (for example ethernet), counts
        // as not connected.
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;

    }

    public static int getConnectivityStatusString(Context context) {
        int conn = NetworkUtil.getConnectivityStatus(context);
        int status;
        // Maps the TYPE_ codes onto the NETWORK_STATUS_ constants; with the current values the
        // numbers match (wifi 1, mobile 2, none 0).
        if (conn == NetworkUtil.TYPE_WIFI) {
            status = NETWORK_STATUS_WIFI;

        } else if (conn == NetworkUtil.TYPE_MOBILE) {
            status = NETWORK_STATUS_MOBILE;
        } else {
            status = NETWORK_STATUS_NOT_CONNECTED;
        }
        return status;
    }

}
