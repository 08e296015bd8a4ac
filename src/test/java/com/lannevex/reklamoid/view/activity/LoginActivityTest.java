/*
 * Runs LoginActivity against a SignageServer. With the device's passphrase it registers without
 * any input, stores the screen's settings, starts PlayerActivity and finishes. With a refused
 * passphrase it shows the login form and stays open.
 */
package com.lannevex.reklamoid.view.activity;

import android.view.View;

import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.stub.SignageServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.lannevex.reklamoid.TestDevice.PASSPHRASE;
import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.server;
import static com.lannevex.reklamoid.TestDevice.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void registersStoresTheScreenAndOpensThePlayer() throws Exception {
        // The server accepts the device's own passphrase, so registration completes on its own.
        SignageServer server = server(folder.getRoot(), PASSPHRASE);
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The activity finishes once it has handed over to the player, so that is the moment
            // to check.
            await(30, login::isFinishing);
            assertEquals(PlayerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            DbPreferenceHelper settings = settings();
            // The server assigns screen id 1 and its playlist URI. The media version starts at 0
            // because no playlist has arrived yet.
            assertEquals("1", background(settings::getScreenId));
            assertNotNull(background(settings::getSecret));
            assertEquals(SignageServer.PLAYLIST_URI, background(settings::getPlaylistUri));
            assertEquals(Integer.valueOf(0), background(settings::getMediaDbVersion));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedPassphraseLeavesTheFormShown() throws Exception {
        // The server expects a different passphrase, so the device's own is refused.
        SignageServer server = server(folder.getRoot(), "not the device's passphrase");
        try {
            // Checked before the main looper runs, so a quick refusal cannot show the form first.
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
            LoginActivity login = controller.get();
            View form = login.findViewById(R.id.login_form);
            // Right after create, the form is hidden while the attempt is under way.
            assertEquals(View.GONE, form.getVisibility());
            // Running the rest of the lifecycle lets the refusal arrive and reveal the form.
            controller.start().postCreate(null).resume().visible();
            await(30, () -> form.getVisibility() == View.VISIBLE);
            // After the refusal the progress view is hidden, the activity keeps running and no
            // other activity has been started.
            assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
