/*
 * Plays a YouTube stream on a YouTubePlayerView and follows the stream the server picks for this
 * screen. A background thread polls every 10 seconds. A non-empty answer either re-triggers
 * initialisation or cues the new id, both posted to the UI thread through the shared Handler, and
 * an empty answer restarts the app. CurrentStream, StreamID and player are shared between that
 * thread and the UI thread. Initialisation passes the player to onInitializedListener, which loads
 * CurrentStream and installs the state listener whose end and error events also restart the app.
 */
package com.lannevex.reklamoid.view.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;
import com.lannevex.reklamoid.utils.YoutubeConfig;

public class YouTubeActivity extends YouTubeBaseActivity {
    private IEventLogger mLogger;
    private IPreferencesHelper mPreferencesHelper;
    private Util mUtil;
    private String StreamID;
    /**
     * Starts from the value held in YoutubeConfig; sendRestartAppIntent empties that value before
     * the process exits.
     */
    private String CurrentStream = YoutubeConfig.getYoutube_URL();
    private YouTubePlayerView playerView;
    private YouTubePlayer player;
    private Handler handler;
    private Thread StreamChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mLogger = new EventLogger(this);
        mPreferencesHelper = new DbPreferenceHelper(this);
        mUtil = new Util(this, mLogger, mPreferencesHelper);
        setContentView(R.layout.activity_you_tube);
        playerView = findViewById(R.id.youtubeView);

        // Created on the UI thread in onCreate, so every runnable posted to it runs there.
        handler = new Handler();
        // Polls the server every 10 seconds for the stream to show; restarts the app when none is set
        StreamChecker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true){
                        // The sleep comes first, so the first check happens 10 s after onCreate;
                        // an interrupt during it ends the loop.
                        Thread.sleep(10000);
                        // This network call runs on the worker thread; CheckStream turns a null
                        // reply into an empty string.
                        StreamID = CheckStream();
                        Log.i("RUNNABLE", "run: " + StreamID+"CurrentStream:"+CurrentStream );
                        if(StreamID != null && !StreamID.isEmpty()) {
                            // The same id re-initializes the player when none came of the last try.
                            // A different id is cued first and only then stored, so the next poll
                            // sees it as current.
                            if (CurrentStream.equals(StreamID)) {
                                startYoutubeVideo();
                            } else if (!StreamID.equals(CurrentStream)) {
                                NextVideo(StreamID);
                                CurrentStream = StreamID;
                            }
                        }else{
                            // An empty reply, including a failed request, restarts the app.
                            sendRestartAppIntent();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        StreamChecker.start();

        onChangedListener = new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(String s) {
            }

            @Override
            public void onAdStarted() {

            }

            @Override
            public void onVideoStarted() {

            }

            @Override
            public void onVideoEnded() {
                // A stream that ends brings the app back through the splash screen.
                playerView.setVisibility(View.GONE);
                sendRestartAppIntent();
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                sendRestartAppIntent();
            }
        };

        onInitializedListener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                // The listener is set before the load, so the load's state changes reach it.
                youTubePlayer.setPlayerStateChangeListener(onChangedListener);
                player = youTubePlayer;
                // Loads whatever CurrentStream holds at this moment, which the poller may have
                // changed since onCreate.
                player.loadVideo(CurrentStream);
                player.play();
            }
            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        };
        // Called only after both listeners are assigned, since initialize hands
        // onInitializedListener to the view.
        startYoutubeVideo();
    }

    @Override
    protected void onDestroy() {
        // Stops the poller only if it is sleeping when interrupted; an interrupt during the server
        // call is noticed at the next sleep.
        StreamChecker.interrupt();
        super.onDestroy();
    }

    /**
     * On the UI thread; a player that plays is left as it is, so its stream is not reloaded.
     */
    public void startYoutubeVideo(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Initialises only while no player exists; once one is set, further calls do
                // nothing.
                if (player == null) {
                    playerView.initialize(YoutubeConfig.getApiKey(), onInitializedListener);
                }
            }
        });
    }

    private void sendRestartAppIntent() {
        finish();
        YoutubeConfig.setYoutube_URL("");
        Intent mStartActivity = new Intent(this, SplashActivity.class);
        // The request code is the intent's hashCode, and FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with that code.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mStartActivity.hashCode(), mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm 10000 ms ahead relaunches the splash 10 s after the exit below; RTC does
        // not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, mPendingIntent);
        // Killing the process means the relaunch starts with fresh static state, including the
        // emptied YoutubeConfig value.
        System.exit(0);
    }
    YouTubePlayer.PlayerStateChangeListener onChangedListener;
    YouTubePlayer.OnInitializedListener onInitializedListener;

    private String CheckStream() {
        String secret = mPreferencesHelper.getSecret();
        String screenId = mPreferencesHelper.getScreenId();
        String url = "https://dapi.signage.example/api/v1/checkYoutubeStream/" + screenId;
        // The auth header is built from the same secret and screen id that name the request path.
        String header = mUtil.createHeaderForAuth(secret, screenId);
        String stringFromServer = mUtil.getStringFromServer(header, url);
        if (stringFromServer!=null&& !stringFromServer.isEmpty()) {
            return stringFromServer;
        } else {
            return "";
        }
    }

    /**
     * On the UI thread. Before the player is initialised, its initialisation loads the stream,
     * which is current by then.
     */
    private void NextVideo(final String streamId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Before initialisation the cue is skipped.
                if (player != null) {
                    // cueVideo only prepares the video without playing it; the play call that
                    // follows starts it.
                    player.cueVideo(streamId);
                    player.play();
                }
            }
        });
    }


}
