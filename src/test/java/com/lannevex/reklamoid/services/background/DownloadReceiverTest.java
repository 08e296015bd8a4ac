/*
 * Drives DownloadReceiver through DownloadManager completion broadcasts. A file is enqueued from
 * the test server, and the receiver reacts when the download completes. The receiver is registered
 * as the app registers it, on its own handler thread, so it may use Room. The first test checks
 * that a media file ends up in the app's external Movies folder and that every row sharing its
 * checksum records that path. The second checks that an APK whose MD5 matches the stored checksum
 * moves the update state to installing.
 */
package com.lannevex.reklamoid.services.background;

import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.lannevex.reklamoid.models.dto.ApkVersionSendStateDto;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.reklamoid.utils.Util;
import com.lannevex.stub.SignageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.lannevex.reklamoid.TestDevice.PASSPHRASE;
import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.database;
import static com.lannevex.reklamoid.TestDevice.server;
import static com.lannevex.reklamoid.TestDevice.settings;
import static com.lannevex.reklamoid.TestDevice.util;
import static com.lannevex.reklamoid.TestDevice.wipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SignageServer server;
    private Util util;

    /**
     * As PlayerActivity registers it: on a handler thread of its own.
     */
    @Before
    public void setUp() throws Exception {
        // Cleared first because the tests in one class share the app database and settings.
        wipe();
        // The server's folder is the temporary folder, so files the test writes there can be
        // served, which the APK test relies on.
        server = server(folder.getRoot(), PASSPHRASE);
        util = util();
        HandlerThread thread = new HandlerThread("downloads");
        thread.start();
        context().registerReceiver(new DownloadReceiver(util, new EventLogger(context()), settings()),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, new Handler(thread.getLooper()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFinishedMediaFileMovesToMoviesAndEveryRowWithItsChecksumGetsItsPath() throws Exception {
        // Hashes the sample image that the server serves, so the downloaded copy will match this
        // checksum.
        String checksum = util.generateMD5Hash("stubs/server/sample/red.png");
        // Two rows, ids 1 and 2, share one checksum and URL, and both start with no path.
        background(() -> database().mediaDao().insertAllAsync(Arrays.asList(
                new MediaEntity(1L, "red", "https://api.signage.example/media/red.png", null, checksum, "image/png", new Date(), new Date(), 5, null),
                new MediaEntity(2L, "red again", "https://api.signage.example/media/red.png", null, checksum, "image/png", new Date(), new Date(), 5, null))));

        // Only one download is started, named after the checksum, yet both rows must still get its
        // path.
        util.downloadFile(1L, "red", checksum + ".png", Environment.DIRECTORY_DOWNLOADS, "https://api.signage.example/media/red.png");

        // The expected destination is the app-specific Movies folder, with the same file name.
        File moved = new File(context().getExternalFilesDir(Environment.DIRECTORY_MOVIES), checksum + ".png");
        // The work is done once no row still lacks its file.
        await(20, () -> background(() -> database().mediaDao().getNotDownloadedFiles()).isEmpty());
        List<MediaEntity> rows = background(() -> database().mediaDao().GetByChecksum(checksum));
        assertEquals(moved.getAbsolutePath(), rows.get(0).getMediaItemPath());
        assertEquals(moved.getAbsolutePath(), rows.get(1).getMediaItemPath());
        assertTrue(moved.isFile());
        // The public Downloads copy must be gone, which shows the file was moved rather than
        // copied.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), checksum + ".png").exists());
    }

    /**
     * The install itself runs a script through a root shell on the device; here the script's
     * folder does not exist, so no shell is started.
     */
    @Test
    public void anApkWithTheStoredChecksumGoesToInstalling() throws Exception {
        // Written into the server folder, so the download below can fetch it under this name.
        File apk = new File(folder.getRoot(), "3.6.0.apk");
        // The file content does not matter here; only its checksum has to agree with the stored
        // one.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        DbPreferenceHelper settings = settings();
        // The checksum is stored in upper case while generateMD5Hash returns lower case, so for
        // this test to pass the receiver's comparison must not depend on case.
        background(() -> settings.setApkChecksum(util.generateMD5Hash(apk.getPath()).toUpperCase()));

        // Uses the same file name as the file just written. -1 fills the playlist item id, since
        // this download belongs to no playlist item.
        util.downloadFile(-1L, "APK", "3.6.0.apk", Environment.DIRECTORY_DOWNLOADS, "https://dapi.adscreen.example/apk-files/3.6.0.apk");

        // The method reference serves as the Callable, so each check reads the setting off the
        // main thread.
        await(20, () -> ApkVersionSendStateDto.INSTALLING.equals(background(settings::getApkVersionSendState)));
        // The download state is a plain string, checked after the send state has changed.
        assertEquals("installing", background(settings::getApkDownloadState));
    }
}
