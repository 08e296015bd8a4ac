/*
 * Stand-in for Android's download service, whose Robolectric shadow only records requests: each
 * enqueued URL is fetched on a thread of its own into the requested public folder, queries answer
 * with status, local file name and local URI, and ACTION_DOWNLOAD_COMPLETE goes out with the id,
 * as on a device.
 */
package com.lannevex.device;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class StubDownloadManager extends ShadowDownloadManager {
    private static final AtomicLong lastId = new AtomicLong();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        lastId.accumulateAndGet(id, Math::max);
        ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_PENDING);
        // Each request is fetched once on its own thread, with its headers and network limits
        // ignored. A failure is final, whereas Android's DownloadManager honours those settings
        // and retries transient failures.
        new Thread(() -> fetch(id, download), "download-" + id).start();
        return id;
    }

    private static void fetch(long id, ShadowRequest download) {
        download.setStatus(DownloadManager.STATUS_RUNNING);
        File target = new File(download.getDestination().getPath());
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            target.delete();
            download.setStatus(DownloadManager.STATUS_FAILED);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Only these seven columns exist, so getColumnIndex gives -1 for COLUMN_REASON or the byte
        // counts, which Android's cursor has.
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION});
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        for (long id = 0; id <= lastId.get(); id++) {
            DownloadManager.Request request = getRequest(id);
            if (request == null || (ids != null && !contains(ids, id))) {
                continue;
            }
            ShadowRequest download = Shadow.extract(request);
            if (statuses != null && (download.getStatus() & statuses) == 0) {
                continue;
            }
            cursor.addRow(new Object[]{id, download.getStatus(), download.getDestination().getPath(),
                    download.getDestination().toString(), download.getUri().toString(), download.getTitle(),
                    download.getDescription()});
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }
}
