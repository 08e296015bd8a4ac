/*
 * Runs the full-screen playback screen, starting background workers and routing their display
 * requests to views on the UI thread. onCreate puts a download-complete receiver on its own
 * HandlerThread and starts four worker threads. It also starts a thread that polls the server
 * every 10 s for a YouTube stream URL and subtitle text. The display worker posts coded messages
 * to UIPlayerMessageHandler, and the video end and error listeners wake threads waiting on
 * SHOW_VIDEO. On destroy, or on any uncaught exception, the app schedules its own restart 10 s
 * ahead and exits.
 */
package com.lannevex.reklamoid.view.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.models.dto.LanneVexMediaItemDto;
import com.lannevex.reklamoid.services.background.DownloadLogApiRunnable;
import com.lannevex.reklamoid.services.background.DownloadReceiver;
import com.lannevex.reklamoid.services.background.LogApiRunnable;
import com.lannevex.reklamoid.services.background.MediaApiRunnable;
import com.lannevex.reklamoid.services.background.MediaDisplayRunnable;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.SubtitleConfig;
import com.lannevex.reklamoid.utils.Util;
import com.lannevex.reklamoid.utils.YoutubeConfig;
import com.sunfusheng.marqueeview.MarqueeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayerActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Message codes compared with msg.what. The Integer objects also serve as monitors: SHOW_VIDEO
     * is the one the video listeners notify.
     */
    public static final Integer SHOW_DRAWABLE;
    public static final Integer SHOW_VIDEO;
    public static final Integer SHOW_TOAST;
    public static final Integer SHOW_YOUTUBE;
    public static final Integer HIDE_SUBTITLE;
    public static final Integer SHOW_SUBTITLE;
    public static final Integer SHOW_SECRET;
    private final String TAG = getClass().getSimpleName();
    MarqueeView marqueeView;
    private Thread mMediaApiServiceThread;
    private Thread mMediaPlayerServiceThread;
    private Thread mDownloadLoggerThread;
    private Thread mLoggerThread;
    private IEventLogger mLogger;
    private Util mUtil;
    private IPreferencesHelper mPreferencesHelper;
    /**
     * Set the first time the polling thread opens YouTubeActivity; nothing in this class clears
     * it, so that thread launches YouTube at most once per process.
     */
    private boolean Youtubecalled = false;

    // Message codes are drawn at random when the class is loaded
    static {
        // New values are drawn on each class load, so the codes hold only within one process, and
        // senders must read these fields rather than use fixed numbers.
        Random random = new Random();
        SHOW_DRAWABLE = random.nextInt();
        SHOW_VIDEO = random.nextInt();
        SHOW_TOAST = random.nextInt();
        SHOW_YOUTUBE = random.nextInt();
        HIDE_SUBTITLE = random.nextInt();
        SHOW_SUBTITLE = random.nextInt();
        SHOW_SECRET = random.nextInt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mPreferencesHelper = new DbPreferenceHelper(PlayerActivity.this);
        // Runs on its own thread before the logger and Util exist, since it needs only the
        // preferences helper.
        setApkVersionSendState(mPreferencesHelper);

        mLogger = new EventLogger(PlayerActivity.this);
        mUtil = new Util(this, mLogger, mPreferencesHelper);

        // Created on the main thread, so it is bound to the main looper and its handleMessage runs
        // where views may be changed.
        UIPlayerMessageHandler uiPlayerHandler = new UIPlayerMessageHandler(this, mLogger);

        // From this point an uncaught exception on any thread schedules a restart and exits the
        // process instead of crashing.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionOccuredEvent());

        View decorView = findViewById(R.id.activity_player);

        // Hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Touches on the root view become clicks and the click handler is empty, so taps have no
        // effect.
        decorView.setOnClickListener(this);
        decorView.setOnTouchListener(this);

        VideoView videoView = findViewById(R.id.reklamoVideo);

        prepareVideoListeners(videoView, mLogger);

        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Download-complete broadcasts are handled on this HandlerThread's looper rather than on
        // the main thread.
        HandlerThread handlerThread = new HandlerThread("ht");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        DownloadReceiver downloadReceiver = new DownloadReceiver(mUtil, mLogger, mPreferencesHelper);

        registerReceiver(downloadReceiver, filter, null, handler);

        // Only the display worker gets a Messenger to the UI handler; the other three workers
        // receive the activity and helpers.
        mMediaApiServiceThread = new Thread(new MediaApiRunnable(PlayerActivity.this, mLogger, mUtil, mPreferencesHelper));

        mMediaPlayerServiceThread = new Thread(new MediaDisplayRunnable(
                PlayerActivity.this, new Messenger(uiPlayerHandler), mLogger, mPreferencesHelper
        ));

        mDownloadLoggerThread = new Thread(new DownloadLogApiRunnable(PlayerActivity.this, mLogger, mUtil, mPreferencesHelper));

        mLoggerThread = new Thread(new LogApiRunnable(PlayerActivity.this, mLogger, mUtil, mPreferencesHelper));

        mMediaApiServiceThread.start();

        mMediaPlayerServiceThread.start();

        mDownloadLoggerThread.start();

        mLoggerThread.start();

        marqueeView = findViewById(R.id.marqueeView);

        // The marquee stays hidden until a SHOW_SUBTITLE message arrives.
        marqueeView.setVisibility(View.GONE);

        // YouTube canlı yayın check
        new Thread(new Runnable() {
            public void run() {
                // Each round sleeps 10 s, then asks for a stream URL and subtitle text; an
                // interrupt during the sleep ends the loop.
                while (true) {
                    try {
                        Thread.sleep(10000);

                        String YoutubeUrl = checkYoutubeStream();
                        String Subtitle = CheckSubtitle();

                        // A non-empty subtitle response replaces the configured subtitle array; an
                        // empty one keeps the previous array.
                        if (Subtitle != null && !Subtitle.equals("")) {
                            SubtitleConfig.setSubtitleArray(Subtitle);
                        }

                        // The first non-empty URL is stored and opens YouTubeActivity; any later
                        // non-empty URL clears the stored URL instead. Example: polls returning U,
                        // U, then empty store U and launch, then store "", then change nothing.
                        if (YoutubeUrl != null && !YoutubeUrl.isEmpty() && Youtubecalled == false) {
                            YoutubeConfig.setYoutube_URL(YoutubeUrl);
                            Youtubecalled = true;
                            PlayYoutube();
                        } else if (YoutubeUrl != null && !YoutubeUrl.isEmpty() && Youtubecalled == true) {
                            YoutubeConfig.setYoutube_URL("");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Moves a stored INSTALLING state to NOT_SEND; any other value, null included, is left alone.
     */
    private void setApkVersionSendState(IPreferencesHelper preferencesHelper) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apkVersionSendState = preferencesHelper.getApkVersionSendState();

                if (apkVersionSendState != null && apkVersionSendState.equals("INSTALLING")) {
                    preferencesHelper.setApkVersionSendState("NOT_SEND");
                }
            }
        }).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the activity without acting on it.
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        // Only these two workers are interrupted before the restart is scheduled and the process
        // exits.
        mMediaApiServiceThread.interrupt();
        mMediaPlayerServiceThread.interrupt();
        this.sendRestartAppIntent();
        super.onDestroy();
    }

    private void sendRestartAppIntent() {
        Intent mStartActivity = new Intent(this, SplashActivity.class);

        // The intent's hash code serves as the PendingIntent request code, and FLAG_CANCEL_CURRENT
        // replaces any matching pending intent.
        int mPendingIntentId = mStartActivity.hashCode();

        PendingIntent mPendingIntent = PendingIntent.getActivity(
                this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // A wall-clock RTC alarm relaunches SplashActivity 10000 ms from now; RTC alarms do not
        // wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, mPendingIntent);

        // Ends the process at once; the alarm set above is what brings the app back.
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // For request code 1, exactly one granted result counts as success, and any other outcome
        // shows the warning toast.
        if (requestCode == 1) {

            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "Teşekkürler", Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(this, "Uygulama düzgün çalışmayacaktır", Toast.LENGTH_SHORT).show();
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.performClick();
        return true;
    }

    public void PlayYoutube() {
        Intent intent = new Intent(this, YouTubeActivity.class);
        // If YouTubeActivity is already in the task, CLEAR_TOP closes the activities above it
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void prepareVideoListeners(final VideoView videoView, final IEventLogger logger) {
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true below marks the error as handled, so the completion listener is
                // not also called; SHOW_VIDEO is notified here instead.
                mediaPlayer.reset();

                String errorDescription = "";
                // The extra code picks the text. For example, MEDIA_ERROR_IO is logged as "Media
                // I/O ErrorMedia ID:" followed by the content description.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        errorDescription = "Media I/O Error";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        errorDescription = "Malformed Media File";
                        break;
                    case MediaPlayer.MEDIA_ERROR_SYSTEM:
                        errorDescription = "Media Player Low Level System Error";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        errorDescription = "Unsupported Media File";
                        break;
                    default:
                        errorDescription = "Media Player General Error";
                }

                // reset() has already stopped it: stop() is illegal in the Idle state it leaves.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                logger.e(TAG, errorDescription + "Media ID:" + videoView.getContentDescription());

                // Wakes any thread waiting on SHOW_VIDEO, so playback can move on after a failed
                // video.
                synchronized (SHOW_VIDEO) {
                    SHOW_VIDEO.notifyAll();
                }
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.stop();

                Long playListItemId;
                try {
                    // The content description holds the playlist item id set by SHOW_VIDEO; a
                    // missing or non-numeric value becomes null, and then no play event is logged.
                    playListItemId = Long.valueOf(videoView.getContentDescription().toString());
                } catch (Exception ex) {
                    playListItemId = null;
                }

                if (playListItemId != null)
                    logger.p(playListItemId);

                // Same wake-up as in the error listener, sent once the video has played through.
                synchronized (SHOW_VIDEO) {
                    SHOW_VIDEO.notifyAll();
                }
            }
        });
    }

    private String checkYoutubeStream() {

        String secret = mPreferencesHelper.getSecret();
        String screenId = mPreferencesHelper.getScreenId();
        // The request goes to this base plus the stored screen id (id 17 gives a path ending in
        // /17), with an auth header built from the secret and screen id.
        String YOUTUBE_API_URL = "https://api.signage.example/api/v1/checkYoutubeStream/";

        String API_URL = YOUTUBE_API_URL + screenId;

        String auth = mUtil.createHeaderForAuth(secret, screenId);

        String res = mUtil.getStringFromServer(auth, API_URL);

        // Null or empty responses become "", which the polling loop treats as no stream.
        if (res != null && !res.isEmpty()) {
            return res;
        }
        return "";
    }

    private String CheckSubtitle() {

        String secret = mPreferencesHelper.getSecret();
        String screenId = mPreferencesHelper.getScreenId();
        String SUBTITLE_API_URL = "https://api.signage.example/api/v1/subtitle/";

        // Same scheme as the stream check: the base path plus the screen id, with the same auth
        // header.
        String API_URL = SUBTITLE_API_URL + screenId;

        String auth = mUtil.createHeaderForAuth(secret, screenId);

        String res = mUtil.getStringFromServer(auth, API_URL);

        if (res != null && !res.isEmpty()) {
            return res;
        }
        return "";
    }

    public void createMarquee(final List<String> labelList) {
        // An empty list is ignored; otherwise scrolling starts with the bottom-in and top-out
        // animations.
        if (labelList.size() > 0 && labelList.get(0) != "") {
            marqueeView.startWithList(labelList, R.anim.anim_bottom_in, R.anim.anim_top_out);
        }
    }

    private class ExceptionOccuredEvent implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Every uncaught exception, on any thread, leads to a scheduled restart and process
            // exit.
            sendRestartAppIntent();
        }
    }

    private static class UIPlayerMessageHandler extends Handler {
        private final String TAG = getClass().getSimpleName();
        /**
         * A weak reference, so queued messages do not keep a destroyed activity alive.
         */
        private final WeakReference<PlayerActivity> mActivity;
        private final IEventLogger mLogger;

        public UIPlayerMessageHandler(PlayerActivity activity, IEventLogger logger) {
            mActivity = new WeakReference<PlayerActivity>(activity);
            mLogger = logger;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // msg.what is compared with the unboxed random codes. Each branch casts msg.obj to
                // the type its sender must supply: a Drawable, a LanneVexMediaItemDto, a String,
                // or an ArrayList of strings.
                if (msg.what == SHOW_DRAWABLE) {
                    PlayerActivity activity = mActivity.get();
                    if (activity != null) {
                        ImageView reklamoImageView = activity.findViewById(R.id.reklamoResim);

                        VideoView reklamoVideo = activity.findViewById(R.id.reklamoVideo);

                        Drawable drawable = (Drawable) msg.obj;

                        reklamoImageView.setImageDrawable(drawable);

                        // The image and video views are swapped so that only the image shows.
                        reklamoImageView.setVisibility(View.VISIBLE);
                        reklamoVideo.setVisibility(View.GONE);
                    }
                } else if (msg.what == SHOW_VIDEO) {
                    PlayerActivity activity = mActivity.get();

                    LanneVexMediaItemDto mediaItem = (LanneVexMediaItemDto) msg.obj;

                    if (activity != null && mediaItem != null) {
                        ImageView reklamoImageView = activity.findViewById(R.id.reklamoResim);

                        VideoView reklamoVideoView = activity.findViewById(R.id.reklamoVideo);

                        reklamoVideoView.setVideoPath(mediaItem.getMediaItemPath());

                        // The playlist item id is kept in the content description so that the
                        // completion and error listeners can log it.
                        reklamoVideoView.setContentDescription(String.valueOf(mediaItem.getPlaylistItemID()));

                        reklamoImageView.setImageDrawable(null);

                        reklamoVideoView.setVisibility(View.VISIBLE);

                        reklamoImageView.setVisibility(View.GONE);

                        // The video listeners notify SHOW_VIDEO when this playback ends or fails.
                        reklamoVideoView.start();
                    }
                } else if (msg.what == SHOW_TOAST) {
                    String content = (String) msg.obj;

                    if (content != null) {
                        Toast.makeText(mActivity.get(), content, Toast.LENGTH_LONG).show();
                    }
                } else if (msg.what == SHOW_YOUTUBE) {
                    PlayerActivity activity = mActivity.get();

                    ImageView reklamoImageView = activity.findViewById(R.id.reklamoResim);

                    VideoView reklamoVideoView = activity.findViewById(R.id.reklamoVideo);

                    // Hides both the image and the video view.
                    reklamoVideoView.setVisibility(View.GONE);

                    reklamoImageView.setVisibility(View.GONE);
                } else if (msg.what == SHOW_SUBTITLE) {

                    // Marquee işleri
                    PlayerActivity activity = mActivity.get();

                    MarqueeView marqueeView = activity.findViewById(R.id.marqueeView);

                    Log.i(TAG, "handleMessage: SHOW_SUBTITLE");

                    marqueeView.setVisibility(View.VISIBLE);
                    // msg.obj must be an ArrayList of strings for this cast to succeed.
                    marqueeView.startWithList((ArrayList<String>) msg.obj, R.anim.anim_bottom_in, R.anim.anim_top_out);

                } else if (msg.what == HIDE_SUBTITLE) {
                    // Marquee gizleme işleri
                    PlayerActivity activity = mActivity.get();

                    MarqueeView marqueeView = activity.findViewById(R.id.marqueeView);

                    ImageView reklamoImageView = activity.findViewById(R.id.reklamoResim);

                    VideoView reklamoVideoView = activity.findViewById(R.id.reklamoVideo);

                    // Reassigning the unchanged layout params requests a fresh layout of both
                    // media views as the marquee is hidden.
                    ViewGroup.LayoutParams imageLayoutParams = reklamoImageView.getLayoutParams();
                    ViewGroup.LayoutParams videoLayoutParams = reklamoVideoView.getLayoutParams();

                    reklamoImageView.setLayoutParams(imageLayoutParams);
                    reklamoVideoView.setLayoutParams(videoLayoutParams);

                    marqueeView.setVisibility(View.GONE);
                } else if (msg.what == SHOW_SECRET) {
                    String content = (String) msg.obj;

                    if (content != null) {
                        final Toast inactiveToast = Toast.makeText(mActivity.get(), content, Toast.LENGTH_LONG);

                        inactiveToast.show();
                        // The 1000000 ms interval is longer than the 9000 ms span, so there is at
                        // most one tick; onFinish shows the toast again after about 9 s, keeping
                        // it up longer.
                        new CountDownTimer(9000, 1000000) {
                            @Override
                            public void onTick(long l) {
                                inactiveToast.show();
                            }

                            @Override
                            public void onFinish() {
                                inactiveToast.show();
                            }
                        }.start();
                    }
                } else if (msg.what == SHOW_SECRET) {
                    TextView inactiveText = mActivity.get().findViewById(R.id.secretText);
                    inactiveText.setText(msg.obj.toString());
                    inactiveText.setTypeface(null, Typeface.BOLD);
                    inactiveText.setTextColor(Color.WHITE);
                    inactiveText.setTextSize(35);
                    inactiveText.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                // Any exception while updating views, such as a failed cast of msg.obj, is logged
                // and the message is dropped.
                mLogger.e(TAG, "Handling message from background thread failed", ex);
            }
        }
    }
}
