/*
 * Checks that a connectivity broadcast produces an event log row saying whether the device is
 * offline or online. Robolectric's active network is set to the wanted state, and then
 * CONNECTIVITY_ACTION is sent.
 */
package com.lannevex.reklamoid.services.background;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.database;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    /**
     * Sets the active network, sends the broadcast, and waits until the logged events, serialised
     * to JSON, contain a desc field with exactly the expected text; a null network stands for no
     * connection.
     */
    private static void connectivityChangesTo(NetworkInfo network, String logged) throws Exception {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(10, () -> new Gson().toJson(background(() -> database().eventLogDao().getEventLogsForApi()))
                .contains("\"desc\":\"" + logged + "\""));
    }

    @Test
    public void logsWhetherTheDeviceWentOfflineOrOnline() throws Exception {
        // Offline comes first and online second. Rows accumulate, so each wait looks for its own
        // message among all rows.
        connectivityChangesTo(null, "Device is offline");
        connectivityChangesTo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED), "Device is online");
    }
}
