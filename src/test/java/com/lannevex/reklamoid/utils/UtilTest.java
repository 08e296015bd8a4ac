/*
 * Tests Util against a SignageServer and Robolectric's system services. It covers Basic auth
 * headers, GET and JSON POST calls that report failure as null or false, JSON parsing with the
 * database date pattern, MD5 checksums, moving files, the download manager queue and the online
 * check. Tests that need the server start it over a temporary folder and stop it in a finally
 * block, so a failed assertion does not leave it running.
 */
package com.lannevex.reklamoid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.lannevex.reklamoid.models.dto.PlaylistInfoDto;
import com.lannevex.reklamoid.models.entity.DownloadLogEntity;
import com.lannevex.reklamoid.services.data.Converter;
import com.lannevex.stub.SignageServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.lannevex.reklamoid.TestDevice.PASSPHRASE;
import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.register;
import static com.lannevex.reklamoid.TestDevice.server;
import static com.lannevex.reklamoid.TestDevice.settings;
import static com.lannevex.reklamoid.TestDevice.util;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theServerCallsCarryTheScreensBasicAuthAndFailAsNull() throws Exception {
        Util util = util();
        // The header is "Basic " plus base64 of id:secret with the screen id first; screen 7 with
        // secret s3cret decodes to 7:s3cret.
        assertEquals("7:s3cret", new String(Base64.decode(util.createHeaderForAuth("s3cret", "7").substring("Basic ".length()), Base64.NO_WRAP)));
        SignageServer server = server(folder.getRoot(), PASSPHRASE);
        try {
            // Registration stores the screen id and secret the server accepts; the calls below
            // build their header from them.
            register();
            DbPreferenceHelper settings = settings();
            String screenId = background(settings::getScreenId);
            String auth = util.createHeaderForAuth(background(settings::getSecret), screenId);
            String subtitles = "https://api.signage.example/api/v1/subtitle/" + screenId;

            // A valid call returns the body, a JSON array starting with the welcome subtitle. A
            // wrong secret and an unknown host both give null instead of throwing.
            assertTrue(background(() -> util.getStringFromServer(auth, subtitles)).startsWith("[\"Welcome"));
            assertNull(background(() -> util.getStringFromServer(util.createHeaderForAuth("wrong", screenId), subtitles)));
            assertNull(background(() -> util.getStringFromServer(auth, "https://unknown.signage.example/")));

            // The start date is set from text, so the posted form can be compared with that same
            // text.
            DownloadLogEntity log = new DownloadLogEntity(1L, 2L, Converter.fromDateString("2019-03-05T14:30:00"), "u", "t", "d", "c", null);
            String url = "https://logs.example/api/v1/screen/" + screenId + "/downloadLog";
            // A list is posted as a JSON array. Success returns true, and the server keeps the
            // body under downloadLog, with the date in the database pattern.
            assertTrue(background(() -> util.postJsonObjectToServer(auth, url, Collections.singletonList(log), new GsonBuilder())));
            assertTrue(server.posted("downloadLog").get(0).contains("\"startDate\":\"2019-03-05T14:30:00\""));
            // A refused secret makes the post return false.
            assertFalse(background(() -> util.postJsonObjectToServer(util.createHeaderForAuth("wrong", screenId), url, log, new GsonBuilder())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void jsonDatesAreReadInTheDatabasePattern() {
        // Dates inside JSON are read with the converter's pattern, so the item's start date equals
        // Converter's own reading of the same text; null input gives null.
        PlaylistInfoDto playlist = (PlaylistInfoDto) util().getJsonObjectFromString(
                "{\"version\":4,\"playlistItems\":[{\"playlistItemID\":9,\"startDate\":\"2019-03-05T14:30:00\",\"mediaIndex\":[2,5]}]}",
                PlaylistInfoDto.class);
        assertEquals(4, playlist.getVersion());
        assertEquals(Converter.fromDateString("2019-03-05T14:30:00"), playlist.getPlaylistItems().get(0).getStartDate());
        assertNull(util().getJsonObjectFromString(null, PlaylistInfoDto.class));
    }

    @Test
    public void checksumsAreLowercaseHexAndFilesMoveUnderTheirName() throws Exception {
        File file = folder.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        // Lowercase hex MD5 of "abc"; a missing file and a null path both give null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", util().generateMD5Hash(file.getPath()));
        assertNull(util().generateMD5Hash(new File(folder.getRoot(), "missing").getPath()));
        assertNull(util().generateMD5Hash(null));

        File into = folder.newFolder("movies");
        // moveFile returns the new absolute path, which keeps the file name under the target
        // folder, and the source no longer exists.
        assertEquals(new File(into, "abc.txt").getAbsolutePath(), util().moveFile(file, into.getAbsolutePath()));
        assertFalse(file.exists());
    }

    @Test
    public void onlyDownloadsStillUnderWayAreInTheQueue() throws Exception {
        SignageServer server = server(folder.getRoot(), PASSPHRASE);
        // The socket is bound to a free port but never answers, so a download pointed at it stays
        // under way.
        try (ServerSocket silent = new ServerSocket(0)) {
            Util util = util();
            util.downloadFile(1L, "red", "done.png", Environment.DIRECTORY_DOWNLOADS, "https://api.signage.example/media/red.png");
            // Waits until the first download has completed and has left the queue.
            await(10, () -> new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "done.png").isFile()
                    && util.getFilesInQueue().isEmpty());
            util.downloadFile(2L, "clip", "waiting.mp4", Environment.DIRECTORY_DOWNLOADS, "http://127.0.0.1:" + silent.getLocalPort() + "/clip.mp4");

            // Only the pending download is listed, by its local path ending in its file name.
            List<String> queued = util.getFilesInQueue();
            assertEquals(1, queued.size());
            assertTrue(queued.get(0).endsWith("/waiting.mp4"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theDeviceIsOnlineOnlyWithAConnectedNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a connected active network; with no active network the device
        // counts as offline.
        assertTrue(util().isDeviceIsOnline());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(util().isDeviceIsOnline());
    }
}
