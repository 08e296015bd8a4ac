/*
 * Checks that LogApiRunnable does nothing while there are forty-nine play rows and forty-nine
 * event rows. Once there are fifty of each, it posts the play logs grouped by playlist item and
 * the event logs as separate bodies, and afterwards the local rows are gone. Each added pair is
 * one play of item 1 and one INFO event.
 */
package com.lannevex.reklamoid.services.background;

import com.lannevex.reklamoid.models.entity.EventLogEntity;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.models.entity.PlayLogEntity;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.stub.SignageServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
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
public class LogApiRunnableTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void addLogs(int count) throws Exception {
        background(() -> {
            for (int i = 0; i < count; i++) {
                // Every play refers to playlist item 1, the media row the test inserts first.
                database().playLogDao().create(new PlayLogEntity(null, 1L, new Date()));
                // The description "event" is what the assertion below counts.
                database().eventLogDao().create(new EventLogEntity(null, new Date(), "Test", "event", "INFO", null));
            }
        });
    }

    @Test
    public void postsPlayAndEventLogsFromFiftyRowsAndDeletesWhatWasSent() throws Exception {
        SignageServer server = server(folder.getRoot(), PASSPHRASE);
        register();
        // Inserts a media row with id 1, so the plays refer to an item the database holds.
        background(() -> database().mediaDao().insertAllAsync(Collections.singletonList(
                new MediaEntity(1L, "red", "https://api.signage.example/media/red.png", null, "c", "image/png", new Date(), new Date(), 5, null))));
        addLogs(49);
        Thread upload = new Thread(new LogApiRunnable(context(), new EventLogger(context()), util(), settings()));
        upload.start();
        try {
            Thread.sleep(2000);
            // With forty-nine rows of each kind, neither endpoint may have received anything yet.
            assertTrue(server.posted("newtypelog").isEmpty());
            assertTrue(server.posted("eventlog").isEmpty());

            addLogs(1);
            // Both bodies must arrive, each at its own endpoint.
            await(20, () -> !server.posted("newtypelog").isEmpty() && !server.posted("eventlog").isEmpty());
            String plays = server.posted("newtypelog").get(0);
            // Expects one entry for item 1 whose pDates holds exactly 50 timestamps, each a year,
            // month, day, "T" and the time to seconds, with commas between them. The whole string
            // must match, so a second item or a 51st date fails; the body is passed along to show
            // on failure.
            assertTrue(plays, plays.matches("\\[\\{\"pId\":1,\"pDates\":\\[(\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\",?){50}]}]"));
            // Splitting on the description gives one more piece than there are matches, so 51
            // pieces mean 50 events.
            assertEquals(50, server.posted("eventlog").get(0).split("\"desc\":\"event\"").length - 1);
            // Both tables must end up empty after the upload.
            await(10, () -> background(() -> database().playLogDao().getPlayLogsForApi()).isEmpty()
                    && background(() -> database().eventLogDao().getEventLogsForApi()).isEmpty());
        } finally {
            // The upload thread is interrupted and the server stopped even when an assertion
            // fails.
            upload.interrupt();
            server.stop();
        }
    }
}
