/*
 * Checks DbPreferenceHelper against the configuration table: how the media version is clamped and
 * parsed, and that each setting is written under its own key.
 */
package com.lannevex.reklamoid.utils;

import com.lannevex.reklamoid.models.entity.ConfigurationEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.database;
import static com.lannevex.reklamoid.TestDevice.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DbPreferenceHelperTest {

    @Test
    public void theMediaVersionIsNeverNegativeAndUnreadableTextIsNoVersion() throws Exception {
        DbPreferenceHelper settings = settings();
        // On a fresh database no version is stored, so the getter returns null, not 0.
        assertNull(background(settings::getMediaDbVersion));
        // A negative version reads back as 0: -3 gives 0, while 12 gives 12.
        background(() -> settings.setMediaDbVersion(-3));
        assertEquals(Integer.valueOf(0), background(settings::getMediaDbVersion));
        background(() -> settings.setMediaDbVersion(12));
        assertEquals(Integer.valueOf(12), background(settings::getMediaDbVersion));
        // Non-numeric text written straight under the helper's key makes the getter return null
        // instead of failing.
        background(() -> database().configurationDao().create(new ConfigurationEntity("reklamoid_media_dbversion", "abc")));
        assertNull(background(settings::getMediaDbVersion));
    }

    @Test
    public void eachSettingIsStoredUnderItsOwnKey() throws Exception {
        // All three writes happen in one background call. Two values are then read from the table
        // by raw key, and the send state through the helper.
        background(() -> {
            DbPreferenceHelper settings = settings();
            settings.setApkChecksum("checksum");
            settings.setApkDownloadState("installing");
            settings.setApkVersionSendState("SENT");
        });
        assertEquals("checksum", background(() -> database().configurationDao().get("apk_checksum")));
        assertEquals("installing", background(() -> database().configurationDao().get("apk_download_state")));
        assertEquals("SENT", background(() -> settings().getApkVersionSendState()));
    }
}
