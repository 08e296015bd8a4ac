/*
 * Starts RestartAppService directly and checks that it asks not to be recreated and that it opens
 * SplashActivity in a new task.
 */
package com.lannevex.reklamoid.services.background;

import android.app.Service;
import android.content.Intent;

import com.lannevex.reklamoid.view.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.lannevex.reklamoid.TestDevice.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestartAppServiceTest {

    @Test
    public void eachStartCommandOpensTheSplashScreen() {
        RestartAppService service = Robolectric.buildService(RestartAppService.class).create().get();
        // START_NOT_STICKY means the system will not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // Only FLAG_ACTIVITY_NEW_TASK is masked out, the flag an activity start from a service
        // context needs; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
