/*
 * Background loop that uploads play logs and event logs to logging APIs while the device is
 * online. Each pass runs pushPlayLogs and then pushErrorLogs, waiting 5 seconds when both succeed
 * and 10 seconds otherwise; an interrupt ends the loop. Each push waits until at least 50 rows are
 * pending, then posts them as JSON with an auth header built from the stored screen id and secret.
 * It deletes the sent rows only after the post succeeds.
 */
package com.lannevex.reklamoid.services.background;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.lannevex.reklamoid.models.dto.EventLogDto;
import com.lannevex.reklamoid.models.dto.PlayLogDto;
import com.lannevex.reklamoid.models.dto.PlayLogTransformDto;
import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;
import com.lannevex.reklamoid.services.data.table.EventLogDao;
import com.lannevex.reklamoid.services.data.table.PlayLogDao;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogApiRunnable implements Runnable {

    private final String TAG = getClass().getSimpleName();
    private final IEventLogger mLogger;
    private final Util mUtil;
    private final IPreferencesHelper mPreferenceHelper;
    private final Context mContext;
    /**
     * Threshold shared by both log kinds: with 49 pending rows a push reports success without
     * posting.
     */
    private final int MIN_SEND_COUNT = 50;

    public LogApiRunnable(Context context, IEventLogger logger, Util util, IPreferencesHelper preferenceHelper) {
        mContext = context;
        mLogger = logger;
        mUtil = util;
        mPreferenceHelper = preferenceHelper;
    }


    @Override
    public void run() {

        // Thread.interrupted clears the flag as it checks it; an interrupt during the sleep ends
        // the loop through the InterruptedException branch instead.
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

        boolean isPlayLogsPushSuccess, isEventLogsPushSuccess;

        isPlayLogsPushSuccess = pushPlayLogs();
        // Event logs are pushed even when the play-log push failed, because both calls run before
        // their results are combined.
        isEventLogsPushSuccess = pushErrorLogs();

        if (isPlayLogsPushSuccess && isEventLogsPushSuccess) {
            Thread.sleep(5000);
        } else {
            mLogger.e(TAG, "Waiting for ten seconds because of the unexpected result");
            Thread.sleep(10000);
        }

    }

    private boolean pushPlayLogs() {

        PlayLogDao playLogDao = ReklamoDatabase.getInstance(mContext).playLogDao();

        boolean isPlayLogsPushSuccess;

        // The count uses the raw play-log rows, while the payload built below is regrouped per
        // playlist item.
        if (playLogDao.getPlayLogsForApi().size() < MIN_SEND_COUNT){
            isPlayLogsPushSuccess = true;
        } else {
            // A single DAO call yields both the playlist item ids to group by and the play-log ids
            // to delete after the upload.
            PlayLogTransformDto playLogTransform = playLogDao.getIdsOfLogsAndPlaylists();

            List<PlayLogDto> playLogsDto = new ArrayList<>();

            // Builds one PlayLogDto per playlist item holding all its play dates; for example,
            // item 7 played three times becomes one entry with three dates rather than three rows.
            for (Long id :
                    playLogTransform.getPlaylistIds()) {
                List<Date> playDates = playLogDao.getPlaydatesOfPlaylistItem(id);
                PlayLogDto playLogDto = new PlayLogDto(id, playDates);
                playLogsDto.add(playLogDto);
            }

            String screenId = mPreferenceHelper.getScreenId();
            String screenSecret = mPreferenceHelper.getSecret();

            String directory = "newtypelog";
            String startPartOfApi = "https://staging.logs.example";
            String versionAndsubsDirectory = "/api/v1/screen/";


            String url = startPartOfApi + versionAndsubsDirectory + screenId + "/" + directory;

            String headerBytes = mUtil.createHeaderForAuth(screenSecret, screenId);

            isPlayLogsPushSuccess = mUtil.postJsonObjectToServer(headerBytes, url, playLogsDto, new GsonBuilder());

            // Only the ids gathered before the upload are deleted, and only when the server
            // accepted the post.
            if (isPlayLogsPushSuccess) {
                for (Long playLogId : playLogTransform.getPlayLogIds()) {
                    playLogDao.delete(playLogId);
                }
            }
        }
        return isPlayLogsPushSuccess;
    }

    private boolean pushErrorLogs() {
        EventLogDao eventLogDao = ReklamoDatabase.getInstance(mContext).eventLogDao();

        boolean isEventLogsPushSuccess;
        // Unlike play logs, the event rows fetched here are the ones counted, sent and then
        // deleted by their own ids.
        List<EventLogDto> eventLogDtos = eventLogDao.getEventLogsForApi();

        if (eventLogDtos.size() < MIN_SEND_COUNT){
            isEventLogsPushSuccess = true;
        } else {

            String screenId = mPreferenceHelper.getScreenId();
            String screenSecret = mPreferenceHelper.getSecret();

            String directory = "eventlog";
            String startPartOfApi = "https://logs.example";
            String versionAndsubsDirectory = "/api/v1/screen/";


            String url = startPartOfApi + versionAndsubsDirectory + screenId + "/" + directory;

            String headerBytes = mUtil.createHeaderForAuth(screenSecret, screenId);

            // The same device identifier from Util is stamped onto every event in the batch before
            // posting.
            String mac = mUtil.getMacAddressOrIfFailedAndroidId();

            for (EventLogDto log :
                    eventLogDtos) {
                log.setMac(mac);
            }

            isEventLogsPushSuccess = mUtil.postJsonObjectToServer(headerBytes, url, eventLogDtos, new GsonBuilder());

            // Rows are deleted one by one only after a successful post, so a failed upload keeps
            // the whole batch for the next pass.
            if (isEventLogsPushSuccess) {
                for (EventLogDto log :
                        eventLogDtos) {
                    eventLogDao.delete(log.getEventId());
                }
            }
        }


        return isEventLogsPushSuccess;
    }
}
