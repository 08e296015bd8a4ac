/*
 * Checks that DownloadLogApiRunnable, running on its own thread, does nothing while there are
 * fourteen download rows, then posts all fifteen in one body and deletes them locally. The 2 s
 * sleep gives it time to post too early if it were going to. The server keeps each posted body by
 * endpoint name.
 */
package com.lannevex.reklamoid.services.background;

import com.lannevex.reklamoid.models.entity.DownloadLogEntity;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.stub.SignageServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.lannevex.reklamoid.TestDevice.PASSPHRASE;
import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.database;
import static com.lannevex.reklamoid.TestDevice.register;
import static com.lannevex.reklamoid.TestDevice.server;
import static com.lannevex.reklamoid.TestDevice.settings;
import static com.lannevex.reklamoid.TestDevice.util;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadLogApiRunnableTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void addDownloads(int count) throws Exception {
        background(() -> {
            for (int i = 0; i < count; i++) {
                // Every row gets a finishDate, which the assertion below counts.
                database().downloadLogDao().create(new DownloadLogEntity(null, (long) i, new Date(),
                        "https://api.signage.example/media/" + i, "title", "description", "checksum", new Date()));
            }
        });
    }

    @Test
    public void postsTheDownloadLogFromFifteenRowsAndDeletesWhatWasSent() throws Exception {
        SignageServer server = server(folder.getRoot(), PASSPHRASE);
        register();
        addDownloads(14);
        Thread upload = new Thread(new DownloadLogApiRunnable(context(), new EventLogger(context()), util(), settings()));
        upload.start();
        try {
            Thread.sleep(2000);
            // With fourteen rows, nothing may have reached the server yet.
            assertTrue(server.posted("downloadLog").isEmpty());

            addDownloads(1);
            await(20, () -> !server.posted("downloadLog").isEmpty());
            String downloads = server.posted("downloadLog").get(0);
            // Each row's finishDate appears once, as a four-digit year, month, day, "T" and the
            // time to seconds. Splitting on that pattern gives one more piece than there are
            // matches, so 16 pieces mean 15 rows.
            assertEquals(15, downloads.split("\"finishDate\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\"").length - 1);
            // Room calls go through background even inside await, because await's condition runs
            // on the main thread.
            await(10, () -> background(() -> database().downloadLogDao().getDownloadLogsForApi()).isEmpty());
        } finally {
            // The upload thread is interrupted and the server stopped even when an assertion
            // fails.
            upload.interrupt();
            server.stop();
        }
    }
}
