/*
 * Covers SplashActivity's routing. With no stored screen it starts LoginActivity. With a stored
 * screen id and secret it starts PlayerActivity and turns an "installing" APK download state into
 * "installed". The second test mounts external storage, which makes the activity ask for
 * WRITE_EXTERNAL_STORAGE; it then checks that routing waits for the answer, and that when the
 * rationale flag is set an explanation dialog comes first and its positive button makes the
 * request. Started activities are read through nextStarted, which polls the application's shadow.
 */
package com.lannevex.reklamoid.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.lannevex.reklamoid.utils.DbPreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.settings;
import static com.lannevex.reklamoid.TestDevice.wipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test: the first SplashActivity in each test is expected to route to
        // LoginActivity, so state left by another test must not carry over.
        wipe();
    }

    private static Intent nextStarted() throws Exception {
        // A one-element array lets the lambda hand back what it polled. getNextStartedActivity
        // removes the intent it returns, so a second read would give null.
        Intent[] next = new Intent[1];
        await(10, () -> (next[0] = shadowOf(context()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void opensLoginWhenNoScreenIsStoredAndPlayerWhenOneIs() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        background(() -> {
            DbPreferenceHelper settings = settings();
            settings.setScreenId("7");
            settings.setSecret("s3cret");
            // "installing" is stored so that this second run can show the splash rewriting it to
            // "installed" on its way to the player.
            settings.setApkDownloadState("installing");
        });
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("installed", background(() -> settings().getApkDownloadState()));
    }

    @Test
    public void asksForStorageWithAnExplanationOnlyAfterARefusalAndRoutesOnTheAnswer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        SplashActivity firstAsk = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertArrayEquals(storage, shadowOf(firstAsk).getLastRequestedPermission().requestedPermissions);
        // The permission request itself is queued as a started activity with
        // ACTION_REQUEST_PERMISSIONS. Taking it off the queue here lets the later null check see
        // only routing.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(context()).getNextStartedActivity().getAction());
        // Routing waits for the user's answer.
        Thread.sleep(2000);
        assertNull(shadowOf(context()).getNextStartedActivity());
        // Request code 1 and one granted result act as the user's answer. With no screen stored,
        // as in the first test, the route is LoginActivity.
        firstAsk.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With the rationale flag set, the activity must explain before it asks, so the next check
        // expects no request to be recorded yet.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        SplashActivity askAgain = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(askAgain).getLastRequestedPermission());
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Harici depolama için izin vermeniz gerekiyor", shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler runs through the main looper, so the looper is idled before the
        // request is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(storage, shadowOf(askAgain).getLastRequestedPermission().requestedPermissions);
    }
}
