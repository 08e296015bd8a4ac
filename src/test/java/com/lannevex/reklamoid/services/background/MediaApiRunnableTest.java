/*
 * Runs MediaApiRunnable on its own thread against a SignageServer rooted in a temporary folder,
 * and checks what its passes leave behind: media rows, download log rows, files handed to the
 * download manager, the stored media version, and the APK checksum and version reports. Each test
 * wipes device state, starts the server with the device passphrase and registers before the thread
 * starts. Afterwards the thread is interrupted and the server stopped. The runnable works
 * asynchronously, so tests wait for the stored media version or APK state to become set, and only
 * then read the database.
 */
package com.lannevex.reklamoid.services.background;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.lannevex.reklamoid.models.dto.ApkVersionSendStateDto;
import com.lannevex.reklamoid.models.entity.DownloadLogEntity;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.EventLogger;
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
import java.util.Date;
import java.util.List;

import static com.lannevex.reklamoid.TestDevice.PASSPHRASE;
import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.database;
import static com.lannevex.reklamoid.TestDevice.register;
import static com.lannevex.reklamoid.TestDevice.server;
import static com.lannevex.reklamoid.TestDevice.settings;
import static com.lannevex.reklamoid.TestDevice.util;
import static com.lannevex.reklamoid.TestDevice.wipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaApiRunnableTest {
    /**
     * Address of red.png as the server offers it; used to seed a download log row and later to
     * look that row up by URL.
     */
    private static final String RED_URL = "https://api.signage.example/media/red.png";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started fresh for each test over the temporary folder, where the tests also write the APK
     * files the server offers.
     */
    private SignageServer server;
    /**
     * Set only by startSync; tearDown interrupts it unconditionally, so every test must call
     * startSync.
     */
    private Thread sync;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that no version, checksum or rows stored by an earlier test are visible
        // to this one.
        wipe();
        server = server(folder.getRoot(), PASSPHRASE);
        // Registration runs after the server is up and stores the screen id and secret the
        // runnable uses.
        register();
    }

    @After
    public void tearDown() {
        sync.interrupt();
        server.stop();
    }

    private void startSync() {
        // Each test gets its own runnable and thread; its helpers share the app database with the
        // test's own reads.
        sync = new Thread(new MediaApiRunnable(context(), new EventLogger(context()), util(), settings()));
        sync.start();
    }

    /**
     * Checksum of a sample file the server serves. Downloads are named by this checksum plus the
     * original extension, e.g. red.png is stored as <md5 of red.png>.png.
     */
    private static String md5(String file) {
        return util().generateMD5Hash(new File("stubs/server/sample", file).getPath());
    }

    @Test
    public void storesThePlaylistEnqueuesItsFilesWithALogRowAndStoresTheVersion() throws Exception {
        startSync();
        DbPreferenceHelper settings = settings();
        // The media version turns positive once the playlist has been stored, which marks the end
        // of the sync's database work.
        await(30, () -> background(settings::getMediaDbVersion) > 0);

        List<MediaEntity> media = background(() -> database().mediaDao().getNotDownloadedFiles());
        // The server's playlist has three files (clip.mp4, green.jpg, red.png); none is on the
        // device yet, so all three count as not downloaded.
        assertEquals(3, media.size());
        List<DownloadLogEntity> downloads = background(() -> database().downloadLogDao().getDownloadLogsForApi());
        assertEquals(3, downloads.size());
        // Each log row matches exactly one media row by checksum, has a download manager id and a
        // start date, and has no finish date because it was only enqueued.
        for (DownloadLogEntity download : downloads) {
            assertEquals(1, background(() -> database().mediaDao().GetByChecksum(download.getChecksum())).size());
            assertNotNull(download.getDownloadId());
            assertNotNull(download.getStartDate());
            assertNull(download.getFinishDate());
        }
        // The files appear in the public Downloads folder under checksum names; this is a separate
        // wait because the download manager finishes after the rows are stored.
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        await(10, () -> new File(downloadsFolder, md5("clip.mp4") + ".mp4").isFile()
                && new File(downloadsFolder, md5("green.jpg") + ".jpg").isFile()
                && new File(downloadsFolder, md5("red.png") + ".png").isFile());
    }

    @Test
    public void aFileAlreadyOnTheDeviceGetsItsPathAndItsDownloadLogTheFinishDate() throws Exception {
        // red.png and green.jpg are placed in the app's movies folder under their checksum names,
        // as if downloaded earlier, next to a file that no playlist item names.
        File movies = context().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File red = new File(movies, md5("red.png") + ".png");
        Files.copy(new File("stubs/server/sample/red.png").toPath(), red.toPath());
        // Its download log was sent and deleted.
        File green = new File(movies, md5("green.jpg") + ".jpg");
        Files.copy(new File("stubs/server/sample/green.jpg").toPath(), green.toPath());
        File obsolete = new File(movies, "obsolete.png");
        Files.write(obsolete.toPath(), new byte[]{1, 2, 3});
        // An open log row for red.png with no finish date, as an enqueued download leaves it; the
        // sync is expected to close this row rather than add another.
        background(() -> database().downloadLogDao().create(
                new DownloadLogEntity(null, 3L, new Date(), RED_URL, "red", "earlier", md5("red.png"), null)));

        startSync();
        await(30, () -> background(settings()::getMediaDbVersion) > 0);

        // Both files are used where they lie: each media row gets the existing path, red's open
        // log row gets a finish date, and no log row is created for green.
        assertNotNull(background(() -> database().downloadLogDao().getDownloadDataByUrl(RED_URL)).getFinishDate());
        assertEquals(red.getAbsolutePath(), background(() -> database().mediaDao().GetByChecksum(md5("red.png"))).get(0).getMediaItemPath());
        assertEquals(green.getAbsolutePath(), background(() -> database().mediaDao().GetByChecksum(md5("green.jpg"))).get(0).getMediaItemPath());
        assertNull(background(() -> database().downloadLogDao().getDownloadDataByUrl("https://api.signage.example/media/green.jpg")));
        // A file in the movies folder that matches no media row is deleted.
        assertTrue(!obsolete.exists());
    }

    /**
     * Offers 2.0.apk from a secondary folder; its bytes begin with the ZIP signature so it looks
     * like an APK.
     */
    private void offerSecondaryApk() throws Exception {
        File secondary = new File(folder.getRoot(), "secondary");
        secondary.mkdir();
        Files.write(new File(secondary, "2.0.apk").toPath(), new byte[]{'P', 'K', 3, 4, 2});
    }

    @Test
    public void reportsTheApkVersionOnceAndDownloadsANewerApkBeforeASecondaryOne() throws Exception {
        // 3.6.0.apk in the folder root is the newer main APK, offered together with the secondary
        // one.
        Files.write(new File(folder.getRoot(), "3.6.0.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        offerSecondaryApk();
        startSync();
        DbPreferenceHelper settings = settings();
        // Waits until the version has been reported and the stored APK checksum equals the
        // checksum of the offered 3.6.0.apk.
        await(30, () -> ApkVersionSendStateDto.SENT.equals(background(settings::getApkVersionSendState))
                && util().generateMD5Hash(new File(folder.getRoot(), "3.6.0.apk").getPath()).equals(background(settings::getApkChecksum)));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "3.6.0.apk");
        await(10, apk::isFile);

        // The pause leaves time for more passes, so a second version report or a late secondary
        // download would show up in the checks below.
        Thread.sleep(6000);
        assertEquals(1, server.posted("apkversion").size());
        // Exactly one report was posted, and it carries the expected version text.
        assertTrue(server.posted("apkversion").get(0).contains("3.5.6o.20200809"));
        assertEquals(util().generateMD5Hash(apk.getPath()), background(settings::getApkChecksum));
        // The secondary APK is not fetched while the newer main APK is being handled.
        assertFalse(new File(apk.getParentFile(), "2.0.apk").exists());
    }

    @Test
    public void aSecondaryApkIsDownloadedOnce() throws Exception {
        offerSecondaryApk();
        startSync();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2.0.apk");
        // With only the secondary APK offered, it is downloaded into Downloads.
        await(30, apk::isFile);

        Thread.sleep(6000);
        // After the pause, every download manager entry whose URI ends in /2.0.apk is counted; a
        // count above one would mean a later pass enqueued it again.
        int downloads = 0;
        try (Cursor all = ((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query())) {
            while (all.moveToNext()) {
                downloads += all.getString(all.getColumnIndex(DownloadManager.COLUMN_URI)).endsWith("/2.0.apk") ? 1 : 0;
            }
        }
        assertEquals(1, downloads);
    }
}
