/*
 * Starts PlayerActivity with stored settings and checks what it sets off: toasts of the screen id
 * and the secret, the APK send state reset to NOT_SEND, a registered DownloadReceiver, and the
 * default background once a playlist version exists but no media can be played.
 */
package com.lannevex.reklamoid.view.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.models.dto.ApkVersionSendStateDto;
import com.lannevex.reklamoid.services.background.DownloadReceiver;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.settings;
import static com.lannevex.reklamoid.TestDevice.startPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void startsTheWorkersShowsTheScreenIdAndTheSecretThenTheDefaultBackground() throws Exception {
        DbPreferenceHelper settings = settings();
        background(() -> {
            settings.setScreenId("4");
            settings.setSecret("the-secret");
            settings.setMediaDbVersion(0);
            // INSTALLING is stored first, so a change to NOT_SEND can only come from starting the
            // player.
            settings.setApkVersionSendState(ApkVersionSendStateDto.INSTALLING);
        });
        PlayerActivity player = startPlayer();

        // The id toast puts a label before the number, so the exact text is matched.
        await(10, () -> ShadowToast.showedToast("Ekran Numarası: 4") && ShadowToast.showedToast("the-secret"));
        await(10, () -> ApkVersionSendStateDto.NOT_SEND.equals(background(settings::getApkVersionSendState)));
        boolean receiverRegistered = false;
        // Any registered receiver that is a DownloadReceiver counts.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context()).getRegisteredReceivers()) {
            receiverRegistered |= wrapper.getBroadcastReceiver() instanceof DownloadReceiver;
        }
        assertTrue(receiverRegistered);

        // A playlist has arrived once (version above 0), but nothing in it is playable.
        background(() -> settings.setMediaDbVersion(2));
        ImageView image = player.findViewById(R.id.reklamoResim);
        // Waits for a drawable to appear once the version is positive with no media rows.
        await(20, () -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The bitmap must come from the bg_default resource, not from a media file.
        assertEquals(R.drawable.bg_default, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
    }
}
