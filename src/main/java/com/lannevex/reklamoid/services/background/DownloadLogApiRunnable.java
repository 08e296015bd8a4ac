/*
 * Background loop that uploads stored download-log rows to a logging API while the device is
 * online. run repeats until the thread is interrupted, and each pass calls sendLogs, which pushes
 * once and then sleeps 5 seconds on success or 10 seconds on failure. pushDownloadLogs waits until
 * at least 15 rows exist, then posts them as JSON with an auth header built from the stored screen
 * id and secret. It deletes the sent ids only after the post succeeds.
 */
package com.lannevex.reklamoid.services.background;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.lannevex.reklamoid.models.dto.DownloadLogDto;
import com.lannevex.reklamoid.models.entity.DownloadLogEntity;
import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;
import com.lannevex.reklamoid.services.data.table.DownloadLogDao;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;

import java.util.List;

public class DownloadLogApiRunnable implements Runnable {

    private final String TAG = getClass().getSimpleName();
    private final IEventLogger mLogger;
    private final Util mUtil;
    private final IPreferencesHelper mPreferenceHelper;
    private final Context mContext;
    /**
     * Threshold below which nothing is sent: with 14 pending rows pushDownloadLogs reports success
     * without posting, so small batches wait for more rows.
     */
    private final int MIN_SEND_COUNT = 15;

    public DownloadLogApiRunnable(Context context, IEventLogger logger, Util util, IPreferencesHelper preferenceHelper) {
        mContext = context;
        mLogger = logger;
        mUtil = util;
        mPreferenceHelper = preferenceHelper;
    }


    @Override
    public void run() {

        // Thread.interrupted clears the interrupt flag while checking it, so the loop ends only
        // through this check or the InterruptedException branch below.
        while (!Thread.interrupted()) {

            try {
                boolean isDeviceIsOnline = mUtil.isDeviceIsOnline();

                if (isDeviceIsOnline) {
                    sendLogs();
                }
            } catch (InterruptedException exception) {
                mLogger.e(TAG, "Thread interrupted", exception);
                break;
            } catch (Exception exception) {
                mLogger.e(TAG, "General Error", exception);
            }
        }
    }

    private void sendLogs() throws InterruptedException {

        boolean isDownloadLogsPushSucess;

        isDownloadLogsPushSucess = pushDownloadLogs();

        if (isDownloadLogsPushSucess) {
            Thread.sleep(5000);
        } else {
            mLogger.e(TAG, "Waiting for ten seconds because of the unexpected result");
            Thread.sleep(10000);
        }

    }

    private boolean pushDownloadLogs() {

        DownloadLogDao downloadLogDao = ReklamoDatabase.getInstance(mContext).downloadLogDao();

        boolean isDownloadLogsPushSuccess;

        // The size check loads the full pending list. Below MIN_SEND_COUNT the push counts as a
        // success, so sendLogs takes the short 5 second wait.
        if (downloadLogDao.getDownloadLogsForApi().size() < MIN_SEND_COUNT){
            isDownloadLogsPushSuccess = true;
        } else {
            // The id list is fetched before the payload rows, and only these ids are deleted after
            // the post.
            DownloadLogDto downloadLogTransform = downloadLogDao.getDownloadIdsDto();

            List<DownloadLogEntity> downloadLogs = downloadLogDao.getDownloadLogsForApi();

            String screenId = mPreferenceHelper.getScreenId();
            String screenSecret = mPreferenceHelper.getSecret();

            String directory = "downloadLog";
            String startPartOfApi = "https://logs.example";
            String versionAndsubsDirectory = "/api/v1/screen/";


            String url = startPartOfApi + versionAndsubsDirectory + screenId + "/" + directory;

            // Util builds the auth header from the secret and the screen id; the same screen id
            // also forms part of the URL path.
            String headerBytes = mUtil.createHeaderForAuth(screenSecret, screenId);

            isDownloadLogsPushSuccess = mUtil.postJsonObjectToServer(headerBytes, url, downloadLogs, new GsonBuilder());

            // Rows are deleted only after the server accepts the post, so a failed post leaves
            // them in place for the next pass.
            if (isDownloadLogsPushSuccess) {
                for (Long downloadId : downloadLogTransform.getDownloadIds()) {
                    downloadLogDao.delete(downloadId);
                }
            }
        }
        return isDownloadLogsPushSuccess;
    }

}
