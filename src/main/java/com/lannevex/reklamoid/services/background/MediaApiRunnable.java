/*
 * Runs an endless background poll that, every five seconds while the device is online, reports
 * this build's apk version to the server, looks for a newer main or secondary apk, and syncs the
 * media playlist when the server's playlist version is above the stored one. A sync replaces the
 * media rows, matches files in the movies directory to rows by MD5 checksum and deletes unmatched
 * files, then queues downloads for the remaining rows and logs each request. Every sync step
 * shares the isEverythingOk flag, and any failing step clears it. When it is cleared the stored
 * version is not advanced, so the next poll repeats the same sync.
 */
package com.lannevex.reklamoid.services.background;

import android.content.Context;
import android.os.Environment;
import android.os.Process;

import com.google.gson.GsonBuilder;
import com.lannevex.reklamoid.models.dto.ApkDto;
import com.lannevex.reklamoid.models.dto.PlaylistInfoDto;
import com.lannevex.reklamoid.models.entity.DownloadLogEntity;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;
import com.lannevex.reklamoid.services.data.table.DownloadLogDao;
import com.lannevex.reklamoid.services.data.table.MediaDao;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;
import com.lannevex.reklamoid.utils.YoutubeConfig;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MediaApiRunnable implements Runnable {
    private final String TAG = this.getClass().getSimpleName();
    private final Context mContext;
    private final IEventLogger mEventLogger;
    private final Util mUtil;
    private final IPreferencesHelper mPreferencesHelper;
    /**
     * Caps sendApkVersion attempts for the life of this object; after five failures the poll stops
     * trying.
     */
    private final int MAX_RETRY_COUNT = 5;
    /**
     * Set to true before each playlist sync and cleared by any failing step; decides whether the
     * new playlist version is saved.
     */
    private boolean isEverythingOk;
    private DownloadLogEntity downloadFile;
    /**
     * Set either from a persisted "SENT" state or from a successful send, so the send is skipped
     * on later polls.
     */
    private boolean isApkVersionSent = false;
    /**
     * Incremented before each attempt, so the fifth attempt logs "5/5" and is the last.
     */
    private int apkVersionRetry = 0;


    public MediaApiRunnable(Context context,
                            IEventLogger eventLogger,
                            Util util,
                            IPreferencesHelper preferencesHelper) {

        mContext = context;
        mEventLogger = eventLogger;
        mUtil = util;
        mPreferencesHelper = preferencesHelper;
    }

    @Override
    public void run() {
        // Lowers this thread's priority so the polling yields CPU to foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Runs once per start, before the loop. Example: stored 12 and server 12 becomes stored
        // 11, so 12 > 11 and the first poll syncs.
        decreaseDbVersionsForNewUpdates();

        // Thread.interrupted also clears the flag; an interrupt set during a poll ends the loop at
        // the next check.
        while (!Thread.interrupted()) {
            try {
                try {
                    // The inner catch keeps one failed poll from ending the loop; only an
                    // InterruptedException from sleep reaches the outer catch.
                    getValuesFromServerApiToDb();
                } catch (Exception e) {
                    mEventLogger.e(TAG, "General Exception", e);
                }
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                mEventLogger.e(TAG, "Media Api thread interrupted. Probably app is closing", ex);
                break;
            }
        }
    }

    private void decreaseDbVersionsForNewUpdates() {
        try {
            // A null stored version fails the unboxing here; the catch logs it and the loop still
            // starts.
            mPreferencesHelper.setMediaDbVersion(mPreferencesHelper.getMediaDbVersion() - 1);

        } catch (Exception e) {
            mEventLogger.e(TAG, "Error at decreaseDbVersionsForNewUpdates", e);
        }
    }

    /**
     * Order is fixed: the apk version report, then the apk check, then the playlist version
     * compare, then the sync steps.
     */
    private void getValuesFromServerApiToDb() {
        //Check if device is online or not
        if (!mUtil.isDeviceIsOnline())
            return;

        //send apk version if needed
        if (!isApkVersionSent) {
            // A "SENT" state persisted by an earlier run skips the send without using a retry.
            if (mPreferencesHelper.getApkVersionSendState() != null && mPreferencesHelper.getApkVersionSendState().equals("SENT")) {
                isApkVersionSent = true;
            }
        }

        // Sends only while the stored state is null or "NOT_SEND"; any other stored value never
        // triggers a send.
        if (!isApkVersionSent && (apkVersionRetry < MAX_RETRY_COUNT) && (mPreferencesHelper.getApkVersionSendState() == null || mPreferencesHelper.getApkVersionSendState().equals("NOT_SEND"))) {
            isApkVersionSent = sendApkVersion();
        }

        //check for new apk
        checkApk();

        //check for new media list
        Integer latestPlaylistVersion = getLatestPlaylistVersion();
        Integer currentPlaylistVersion = mPreferencesHelper.getMediaDbVersion();

        // Either value null means a fetch or parse failed. Example: latest 7 and current 7 returns
        // here, and so does latest 6.
        if (latestPlaylistVersion == null || currentPlaylistVersion == null || latestPlaylistVersion <= currentPlaylistVersion)
            return;

        // This call has no catch of its own, so an exception here ends this poll in run's handler
        // before any sync step.
        String youtubeUrl = checkYoutubeStream() ;
        // checkYoutubeStream returns "" when nothing is found, so the previous URL in
        // YoutubeConfig stays in place.
        if(youtubeUrl != null && !youtubeUrl.isEmpty()){
            YoutubeConfig.setYoutube_URL(youtubeUrl);
            mEventLogger.i(TAG, YoutubeConfig.getYoutube_URL() +"is being played");
        }else {
            mEventLogger.i(TAG, "NO STREAM FOUND");
        }

        mEventLogger.i(TAG, "New data found");
        // The request carries the currently stored version, so the server answers relative to it.
        PlaylistInfoDto playlistInfoDto = pullApiData();

        // if there are playlist items, do update process
        if (playlistInfoDto == null) //No data
            return;

        isEverythingOk = true;
        updateDatabase(playlistInfoDto);
        // The first pass runs before downloadFiles, so rows whose file is already on disk get
        // their path before the not-downloaded query runs.
        deleteObsoleteFilesAndSetPathOfExistingFiles();
        downloadFiles();

        //If everything wen ok, also remove the files from file system which are not in database anymore, save new database version
        if (isEverythingOk) {
            // The second pass repeats the match, so rows whose files reached the movies directory
            // after the first pass also get paths and finish dates.
            deleteObsoleteFilesAndSetPathOfExistingFiles();
            // Saved only when every step succeeded. Otherwise the server's newer version still
            // exceeds the stored one and the sync repeats on the next poll.
            mPreferencesHelper.setMediaDbVersion(playlistInfoDto.getVersion());
        }
    }

    private boolean sendApkVersion() {

        // Counted before the preconditions are checked, so a missing screen id or secret still
        // uses up attempts.
        apkVersionRetry++;
        boolean isSent = false;
        try {
            String screenId = mPreferencesHelper.getScreenId();
            String secret = mPreferencesHelper.getSecret();
            Integer playlistVersion = mPreferencesHelper.getMediaDbVersion();

            // The playlist version must be present even though it is not part of the request body.
            if (screenId != null && secret != null && playlistVersion != null) {
                String authHeader = mUtil.createHeaderForAuth(secret, screenId);
                String uri = "https://dapi.adscreen.example/api/v1/screen/" + screenId + "/apkversion";
                ApkDto apkDto = new ApkDto();
                // Must match the literal compared in checkApk, or the server's version would look
                // like a new apk.
                apkDto.setApkVersion("3.5.6o.20200809");
                GsonBuilder gsonBuilder = new GsonBuilder();
                isSent = mUtil.postJsonObjectToServer(authHeader, uri, apkDto, gsonBuilder);
            }
        } catch (Exception e) {
            // On an exception isSent stays false, and the log line carries the attempt count
            // without the exception.
            mEventLogger.e(TAG, "Exception at sending apk Version: " + apkVersionRetry + "/" + MAX_RETRY_COUNT);
        }

        if (isSent) {
            // Persisting "SENT" lets later runs skip the send through the state check in
            // getValuesFromServerApiToDb.
            mPreferencesHelper.setApkVersionSendState("SENT");
        } else {
            mEventLogger.w(TAG, "Cannot send apk version to server. Try: " + apkVersionRetry + "/" + MAX_RETRY_COUNT);
        }

        return isSent;
    }


    /**
     * Any failure returns null, which makes the caller skip the playlist sync for this poll.
     */
    private Integer getLatestPlaylistVersion(){
        try {
            String secret = mPreferencesHelper.getSecret();
            String screenId = mPreferencesHelper.getScreenId();
            String versionUrl = mPreferencesHelper.getPlaylistUri() + "/" + screenId + "/latest";
            String authHeader = mUtil.createHeaderForAuth(secret, screenId);
            String result = mUtil.getStringFromServer(authHeader, versionUrl);
            return (Integer) mUtil.getJsonObjectFromString(result, Integer.class);
        } catch (Exception ex) {
            mEventLogger.e(TAG, "Error at getting playlist version from server", ex);
            return null;
        }
    }

    private void checkApk() {
        try {
            ApkDto apkInfo = getApkInfo();
            // Any version string that differs from the built-in literal counts as new, including
            // an older one. A null version throws here and is caught below, which also skips the
            // secondary check.
            boolean isNewApkOffered = apkInfo != null && apkInfo.getApkVersion().compareTo("3.5.6o.20200809") != 0;
            //download new apk file if found
            if (isNewApkOffered) {
                // The main apk's checksum is stored before its download is requested.
                mPreferencesHelper.setApkChecksum(apkInfo.getApkFileChecksum());
                mEventLogger.i(TAG, "downloadApkFile started");
                downloadApkFile(apkInfo);
            }

            // The secondary info is fetched on every poll, even when a main apk download was just
            // requested.
            ApkDto apkSecondaryInfo = getSecondaryApkInfo();

            // A newer main apk goes first, so the stored checksum stays the one its download is
            // checked against; a secondary apk whose checksum is stored is already asked for.
            if (apkSecondaryInfo != null && !isNewApkOffered
                    && !apkSecondaryInfo.getApkFileChecksum().equals(mPreferencesHelper.getApkChecksum())) {
                mPreferencesHelper.setApkChecksum(apkSecondaryInfo.getApkFileChecksum());
                mEventLogger.i(TAG, "downloadApkFile started for Secondary Apk");
                downloadApkFile(apkSecondaryInfo);
            }

        }catch (Exception e){
            mEventLogger.e(TAG, "Error at checkApk",e);
        }
    }

    private void downloadApkFile(ApkDto apkInfo) {

        try {
            mEventLogger.i(TAG, "Downloading Apk File");
            // getName keeps only the last path segment, so a version like "a/1.2" gives the file
            // name "1.2.apk".
            String filename = new File(apkInfo.getApkVersion() + ".apk").getName();
            String downloadUrl = apkInfo.getApkDownloadUrl();
            mEventLogger.i(TAG, "url" + downloadUrl);

            // Passes -1 and "APK" where media downloads pass a playlist item id and item name.
            mUtil.downloadFile(-1L, "APK", filename, Environment.DIRECTORY_DOWNLOADS, downloadUrl);
        } catch (Exception e) {
            mEventLogger.e(TAG, "Exception at downloading apk file", e);
        }
    }


    private PlaylistInfoDto pullApiData() {

        try {
            mEventLogger.i(TAG, "Pulling api data");

            String secret = mPreferencesHelper.getSecret();
            String screenId = mPreferencesHelper.getScreenId();
            // Example: playlist uri P, screen S and stored version 11 give P/S/version/11/latest.
            String uri = mPreferencesHelper.getPlaylistUri() + "/" + screenId + "/version/" + mPreferencesHelper.getMediaDbVersion() + "/latest";
            String authHeader = mUtil.createHeaderForAuth(secret, screenId);

            String result = mUtil.getStringFromServer(authHeader, uri);
            return (PlaylistInfoDto) mUtil.getJsonObjectFromString(result, PlaylistInfoDto.class);
        } catch (Exception ex) {
            mEventLogger.e(TAG, "Error at pulling playlist data", ex);
            return null;
        }

    }

    private void updateDatabase(PlaylistInfoDto playlistInfoDto) {
        try {
            mEventLogger.i(TAG, "Updating database");
            ReklamoDatabase reklamoDatabase = ReklamoDatabase.getInstance(mContext);
            // On a failure the flag is cleared and the file pass that follows still works against
            // the old rows.
            reklamoDatabase.mediaDao().deleteOldAndInsertAll(playlistInfoDto.getPlaylistItems());

        } catch (Exception ex) {
            mEventLogger.e(TAG, "Error at changing playlist data at db", ex);
            isEverythingOk = false;
        }
    }

    private void deleteObsoleteFilesAndSetPathOfExistingFiles() {
        //this part handles;
        // -Setting  media item paths at db
        // -Deleting obsolete files
        mEventLogger.i(TAG, "Updating files");
        ReklamoDatabase db = ReklamoDatabase.getInstance(mContext);
        MediaDao mediaDao = db.mediaDao();
        DownloadLogDao downloadLogDao = db.downloadLogDao();

        // One timestamp is shared as the finish date by every row touched in this pass.
        Date dateNow = Calendar.getInstance().getTime();

        // The app-specific external movies directory; it is null when that storage is unavailable,
        // and then no file is checked.
        File fileDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (fileDir != null) {
            for (File f : fileDir.listFiles()) {
                try {
                    String filePath = f.getAbsolutePath();
                    String checksum = mUtil.generateMD5Hash(filePath);
                    // A file matches every media row with the same checksum, so a file that
                    // appears twice in the playlist is stored once and every matching row gets its
                    // path.
                    if (checksum != null && mediaDao.IsMediaChecksumExists(checksum)) {

                        List<MediaEntity> mediaItemList = mediaDao.GetByChecksum(checksum);

                        for (MediaEntity mediaEntity : mediaItemList) {

                            // The log row is found by the media item's download url and given this
                            // pass's finish date.
                            DownloadLogEntity downloadLogEntity = downloadLogDao.getDownloadDataByUrl(mediaEntity.getDownloadUrl());
                            // The log row is gone once it was sent
                            if (downloadLogEntity != null) {
                                downloadLogEntity.setFinishDate(dateNow);
                                downloadLogDao.create(downloadLogEntity);
                            }
                            mediaEntity.setMediaItemPath(filePath);
                            // The path is written through updateAsync, so the write may not be
                            // done when the method returns.
                            mediaDao.updateAsync(mediaEntity);
                        }
                    } else {
                        // A file with a null hash or a hash no row has is deleted; the result of
                        // delete is ignored.
                        f.delete();
                    }

                } catch (Exception ex) {
                    mEventLogger.e(TAG, "Error at processing file:" + f.getAbsolutePath(), ex);
                    // A failure on one file clears the flag, and the loop goes on to the next
                    // file.
                    isEverythingOk = false;
                }
            }
        }
    }

    private void downloadFiles() {
        try {
            mEventLogger.i(TAG, "Downloading files");

            ReklamoDatabase reklamoDatabase = ReklamoDatabase.getInstance(mContext);
            // Distinct checksums give one download per unique file, even when several rows share
            // it.
            List<MediaEntity> mediaItemsNotDownloaded = reklamoDatabase.mediaDao().getNotDownloadedFilesWithDistinctChecksums();
            // The queue is read once; downloads started in this loop are not added to it, so the
            // distinct query is what prevents duplicates here.
            List<String> currentDownloads = mUtil.getFilesInQueue();

            for (MediaEntity mediaItem : mediaItemsNotDownloaded) {
                String filename = getFilename(mediaItem);
                if (filename == null)
                    continue;

                String downloadUrl = mediaItem.getDownloadUrl();

                boolean downloadPending = false;
                Iterator<String> iterator = currentDownloads.iterator();
                while (iterator.hasNext()) {
                    // A substring match on the trimmed entry: any queued entry containing
                    // "abc.mp4" counts as pending for filename "abc.mp4".
                    if (iterator.next().trim().contains(filename)) {
                        downloadPending = true;
                        break;
                    }
                }
                if (!downloadPending) {
                    String downloadTitle = "Lannevex - " + mediaItem.getName() + " (" + filename + ")";
                    //Start downloads
                    DownloadLogDao downloadLogDao = reklamoDatabase.downloadLogDao();
                    String description = "Playlist Item ID:" + mediaItem.getPlaylistItemID();
                    Date startDate = Calendar.getInstance().getTime();
                    long start_download = mUtil.downloadFile(mediaItem.getPlaylistItemID(), mediaItem.getName(), filename, Environment.DIRECTORY_DOWNLOADS, downloadUrl);
                    // The log row stores the download id from mUtil with the start time and a null
                    // finish date, which the file pass fills in later; the field keeps only the
                    // last row created.
                    downloadFile = new DownloadLogEntity(null, start_download, startDate, downloadUrl, downloadTitle, description, mediaItem.getChecksum(), null);
                    downloadLogDao.create(downloadFile);
                }
            }
        } catch (Exception ex) {
            mEventLogger.e(TAG, "Error at sending download requests to android service", ex);
            isEverythingOk = false;
        }
    }

    private String getFilename(MediaEntity mediaItem) {
        String filename = null;
        try {
            String checksum = String.valueOf(mediaItem.getChecksum());

            // Example: checksum "abc" with "image/png" gives "abc.png". Unknown types fall back to
            // ".mp4", and a null type throws, so null is returned and the caller skips that row.
            switch (mediaItem.getContentType()) {
                case ("image/jpeg"):
                    filename = checksum + ".jpg";
                    break;
                case ("image/png"):
                    filename = checksum + ".png";
                    break;
                case ("video/mp4"):
                    filename = checksum + ".mp4";
                    break;
                case ("video/webm"):
                    filename = checksum + ".webm";
                    break;
                case ("video/x-m4v"):
                    filename = checksum + ".m4v";
                    break;
                case ("video/x-flv"):
                    filename = checksum + ".flv";
                    break;
                default:
                    filename = checksum + ".mp4";
                    break;
            }
            // Keeps only the last path segment, so a checksum containing a separator cannot point
            // into a subdirectory.
            filename = new File(filename).getName();

        } catch (Exception ex) {
            mEventLogger.e(TAG, "Error at predicting filename", ex);
            isEverythingOk = false;
        }
        return filename;
    }

    /**
     * Has no catch of its own, so a failure reaches checkApk's handler and skips the secondary
     * check as well.
     */
    private ApkDto getApkInfo() {
        String secret = mPreferencesHelper.getSecret();
        String screenId = mPreferencesHelper.getScreenId();
        String authHeader = mUtil.createHeaderForAuth(secret, screenId);
        String apkurl = "https://dapi.adscreen.example/api/v1/apk";
        String result = mUtil.getStringFromServer(authHeader, apkurl);
        return (ApkDto) mUtil.getJsonObjectFromString(result, ApkDto.class);
    }

    /**
     * Same request as getApkInfo on the secondary endpoint; a failure also ends checkApk through
     * its handler.
     */
    private ApkDto getSecondaryApkInfo() {
        String secret = mPreferencesHelper.getSecret();
        String screenId = mPreferencesHelper.getScreenId();
        String authHeader = mUtil.createHeaderForAuth(secret, screenId);
        String apkurl = "https://dapi.adscreen.example/api/v1/apk/secondary";
        String result = mUtil.getStringFromServer(authHeader, apkurl);
        return (ApkDto) mUtil.getJsonObjectFromString(result, ApkDto.class);
    }

    private String checkYoutubeStream() {
        String secret = mPreferencesHelper.getSecret();
        String screenId = mPreferencesHelper.getScreenId();
        String durl = "https://dapi.adscreen.example/api/v1/checkYoutubeStream/" + screenId;
        String authHeader = mUtil.createHeaderForAuth(secret, screenId);
        String result = mUtil.getStringFromServer(authHeader, durl);

        // A null or empty response becomes "", so callers only need the isEmpty check.
        if(result != null && !result.isEmpty()){
            return result;
        }
        else
            return "";
    }
}
