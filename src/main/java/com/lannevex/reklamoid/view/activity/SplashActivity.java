/*
 * Decides where the app goes at launch. It shows a full-screen splash that swallows touches, asks
 * for external-storage write permission when storage is mounted and the permission is missing, and
 * routes on a background thread. onCreate either starts the permission request or opens the latch
 * at once, and onRequestPermissionsResult opens it when any answer arrives. The waiting thread
 * then opens the player when a screen id and secret are stored, or login when they are not, and
 * finishes the splash.
 */
package com.lannevex.reklamoid.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.IPreferencesHelper;

import java.util.concurrent.CountDownLatch;

public class SplashActivity extends Activity {
    private IPreferencesHelper mPreferenceHelper;
    /**
     * Open once the user has answered the storage permission request, or at once when none is made.
     */
    private final CountDownLatch mPermissionAnswered = new CountDownLatch(1);

    /**
     * The context must be an Activity, since it is cast to one. When the system says a rationale
     * is due, a dialog is shown first and the permission is requested only from its button;
     * otherwise it is requested at once with request code 1.
     */
    private static void requestPermission(final Context context){
        AlertDialog.Builder dialog;
        Activity activity = (Activity) context;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            dialog = new AlertDialog.Builder(context).setMessage("Harici depolama için izin vermeniz gerekiyor");
            dialog.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });

            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceHelper = new DbPreferenceHelper(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With unmounted storage, or the permission already held, no request is made and the latch
        // opens at once, so routing never waits.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(this);
        } else {
            mPermissionAnswered.countDown();
        }

        // Routing runs on a new thread, once the user has answered the permission request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this thread, not the UI thread; an interrupt ends it without routing
                    // or finishing.
                    mPermissionAnswered.await();
                } catch (InterruptedException e) {
                    return;
                }
                if (isLoggedIn()) {
                    // Runs before the player starts, so the player already sees the updated
                    // download state.
                    checkFirstRun();
                    startPlayerActivity();
                } else {
                    startLoginActivity();
                }
                finish();
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Opens the latch for any request code and any result, granted or denied, so routing goes
        // ahead either way.
        mPermissionAnswered.countDown();
    }

    private boolean isLoggedIn() {
        String screenId = mPreferenceHelper.getScreenId();
        String secret = mPreferenceHelper.getSecret();
        // Both values must be non-null and non-empty; for example, a stored screen id with an
        // empty secret counts as logged out.
        return screenId != null && !screenId.isEmpty() &&
                secret != null && !secret.isEmpty();
    }

    private void checkFirstRun() {
        if (isFirstRunAfterInstall()) {
            mPreferenceHelper.setApkDownloadState("installed");
        }
    }

    private boolean isFirstRunAfterInstall() {
        String apkDownloadState = mPreferenceHelper.getApkDownloadState();
        // Only the exact value "installing" counts; null or any other state leaves the stored
        // state unchanged.
        return (apkDownloadState != null && apkDownloadState.equals("installing"));
    }

    private void startPlayerActivity() {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Empty, with no super call, so nothing is saved into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so taps on the splash do nothing.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {}
}
