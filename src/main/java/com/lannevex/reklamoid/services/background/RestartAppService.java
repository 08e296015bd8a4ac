/*
 * Launches the splash screen each time the service is started, then returns.
 */
package com.lannevex.reklamoid.services.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lannevex.reklamoid.view.activity.SplashActivity;

public class RestartAppService extends Service {

    public RestartAppService() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent i = new Intent(getBaseContext(), SplashActivity.class);
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, since there is
        // no caller task to join.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);



        // If the process is killed, the system does not recreate this service unless new start
        // requests are pending.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
