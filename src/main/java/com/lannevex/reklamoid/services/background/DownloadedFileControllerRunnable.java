/*
 * Handles a finished DownloadManager download on a background thread: it resolves the download's
 * local file, hashes it, and routes it by checksum. If the hash matches the APK checksum kept in
 * preferences, updateNormalApk records the install state and runs a generated shell script under
 * su to move, install and launch the package. Otherwise the file is treated as media: it is moved
 * into the app's movies directory and every MediaEntity with a matching checksum is pointed at the
 * new path. Errors are caught and logged, so a failure leaves the download where it is.
 */
package com.lannevex.reklamoid.services.background;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;

import com.lannevex.reklamoid.models.dto.ApkVersionSendStateDto;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class DownloadedFileControllerRunnable implements Runnable {
    private final Intent mIntent;
    private final Context mContext;
    /**
     * run declares a local logger with the same name that shadows this field, while
     * updateNormalApk and saveMedia log through this field.
     */
    private final IEventLogger logger;
    private final Util mUtil;
    private final IPreferencesHelper mPreferenceHelper;
    private final String TAG = getClass().getSimpleName();


    public DownloadedFileControllerRunnable(Intent intent, Context context, IEventLogger logger, Util util, IPreferencesHelper preferenceHelper) {
        this.mIntent = intent;
        this.mContext = context;
        this.logger = logger;
        this.mUtil = util;
        this.mPreferenceHelper = preferenceHelper;
    }

    @Override
    public void run() {
        // Background priority makes hashing and moving large files compete less with foreground
        // work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        IEventLogger logger = new EventLogger(mContext);
        try {
            String action = mIntent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Returns -1 if the intent carries no download id extra.
                long extraDownloadId = mIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                String filePath = getFileName(extraDownloadId, mContext);
                String checkSum = mUtil.generateMD5Hash(filePath);

                // The path and its hash are checked together; a null from either one stops
                // processing with an info log.
                if (filePath == null || checkSum == null) {
                    logger.i(TAG, "checksum or path is nullpath :" + filePath + " checksum :" + checkSum);
                    return;
                }

                String apkChecksum = mPreferenceHelper.getApkChecksum();

                // Both sides are upper-cased, so a hash stored in lowercase hex still matches. A
                // null stored checksum never matches and sends the file down the media path.
                if (apkChecksum != null && checkSum.toUpperCase().equals(apkChecksum.toUpperCase())) {
                    logger.i(TAG, "update normal apk passed");
                    updateNormalApk(filePath, mContext);
                } else {
                    ReklamoDatabase database = ReklamoDatabase.getInstance(mContext);
                    // Several media rows can share one checksum, which is why all of them are
                    // repointed at the same moved file.
                    List<MediaEntity> mediaEntities = database.mediaDao().GetByChecksum(checkSum);
                    // getExternalFilesDir returns null when external storage is unavailable; in
                    // that case, or when no media rows match, the file stays where the download
                    // put it.
                    File mediaDirectory = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

                    if (mediaEntities.size() == 0 || mediaDirectory == null) {
                        return;
                    }

                    saveMedia(filePath, mediaEntities, mediaDirectory);
                }
            } else {
                logger.i(TAG, "Download not yet completed");
            }
        } catch (Exception ex) {
            logger.i(TAG, "Error at processing downloads" + ex.toString());
        }
    }

    /**
     * Queries DownloadManager for the download id and returns its local file name column, or null
     * when no row matches; the finally block closes the cursor even if reading throws.
     */
    private String getFileName(long id, Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = dm.query(query);
        try {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            }
        } finally {
            c.close();
        }
        return null;
    }


    private void updateNormalApk(String filePath, Context context) {
        Handler uiHandler = new Handler(context.getMainLooper());
        // Both install states are written before the file is checked, so they stay set even if the
        // file is missing or the script fails.
        mPreferenceHelper.setApkDownloadState("installing");
        mPreferenceHelper.setApkVersionSendState(ApkVersionSendStateDto.INSTALLING);

        logger.i(TAG, "updating apk to newer version");
        try {
            File file = new File(filePath);

            if (file.exists()) {
                String runTargetName = "\"com.lannevex.reklamoid/com.lannevex.reklamoid.view.activity.SplashActivity\"";
                String oldPackage = "com.lannevex.reklamoid";

                Process su = null;
                DataOutputStream os;
                // A timestamp at minute resolution names the script, so two installs in the same
                // minute write to the same script path.
                String discrimator = new SimpleDateFormat("yyyyMMddHHmm").format(Calendar.getInstance().getTime());

                logger.i(TAG, "commandstarted");
                // Text after the last slash, e.g. "/a/b/3x.apk" gives "3x.apk"; its prefix picks
                // the package to replace and the activity to launch below.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                // The file name prefix tells which application package the APK belongs to
                if (fileName.startsWith("3")) {
                    runTargetName = "\"com.lannevex.reklamoid/com.lannevex.reklamoid.view.activity.SplashActivity\"";
                    oldPackage = "com.lannevex.reklamoid";
                } else if (fileName.startsWith("2")) {
                    runTargetName = "\"com.lannevex.hareketlidurak/com.lannevex.hareketlidurak.view.activity.SplashActivity\"";
                    oldPackage = "com.lannevex.hareketlidurak";
                } else if (fileName.startsWith("app")) {
                    runTargetName = "\"com.lannevex.rce/com.lannevex.rce.MainActivity\"";
                    oldPackage = "com.lannevex.rce";
                }

                // Moves the APK into the public Downloads directory first, because the install
                // commands that follow refer to it there by file name.
                String customCommand =
                        "mv " + filePath + " " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "\n";
                String command;

                // Prefix 3 always uninstalls the package before installing. Other prefixes
                // uninstall it only if checkIfInstalled finds it, and otherwise install straight
                // away. Each branch then sleeps one second and starts the chosen activity with a
                // launcher intent.
                command = fileName.startsWith("3") ?
                        "pm uninstall " + oldPackage + "  && pm install -r " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName + " && sleep " + 1 + " && am start -n " + runTargetName + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER" :
                        (checkIfInstalled(oldPackage) ?
                                ("pm uninstall " + oldPackage + "  && pm install -r " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName + " && sleep " + 1 + " && am start -n " + runTargetName + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER")
                                : ("pm install -r " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName + " && sleep " + 1 + " && am start -n " + runTargetName + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER"))
                                + "&& pm uninstall com.lannevex.reklamoid";

                // The script directory is fixed here, and the sh command further down rebuilds the
                // same path by hand, so both must change together.
                String fileToExecute = "/mnt/internal_sd/download" + File.separator + discrimator + ".sh";
                File shFile = new File(fileToExecute);
                // createNewFile returns false when the file already exists; the exists check still
                // passes, and the stream then overwrites the earlier contents.
                shFile.createNewFile();

                if (shFile.exists()) {

                    FileOutputStream out = new FileOutputStream(shFile.getPath());
                    logger.i(TAG, shFile.getPath());

                    out.write(("#!/bin/bash\n").getBytes());
                    out.write(((customCommand + command) + "\n done").getBytes());
                    out.close();

                }
                // Starts a root shell and writes it the sh command followed by exit; waitFor
                // blocks this background thread until that shell ends.
                su = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(su.getOutputStream());
                os.writeBytes("sh " + "/mnt/internal_sd/download/" + discrimator + ".sh" + "\n");
                logger.i(TAG, "sh " + "/mnt/internal_sd/download/" + discrimator + ".sh");
                os.writeBytes("exit\n");
                su.waitFor();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the file into the media directory with Util.moveFile and stores the returned path on
     * each matching MediaEntity through the media DAO.
     */
    private void saveMedia(String filePath, List<MediaEntity> mediaEntities, File mediaDirectory) {
        ReklamoDatabase database = ReklamoDatabase.getInstance(mContext);

        String newMediaPath = mUtil.moveFile(new File(filePath), mediaDirectory.getAbsolutePath());

        for (MediaEntity mediaEntity :
                mediaEntities) {
            mediaEntity.setMediaItemPath(newMediaPath);
            database.mediaDao().updateAsync(mediaEntity);
        }
        logger.i(TAG, "saved media:" + newMediaPath);
    }


    /**
     * Reports whether the package manager knows the package; a NameNotFoundException means it is
     * not installed. The returned package info is discarded, so the GET_ACTIVITIES flag does not
     * affect the result.
     */
    private boolean checkIfInstalled(String oldPackage) {
        boolean res;
        PackageManager pm = mContext.getPackageManager();

        try {
            pm.getPackageInfo(oldPackage, PackageManager.GET_ACTIVITIES);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            res = false;
        }
        return res;
    }

}
