/*
 * Polls the server for a YouTube stream for this screen and asks the player screen to show it.
 * Each loop pass sleeps 10 seconds, checks, then sleeps 5 more, so a check runs about every 15
 * seconds plus request time. A non-empty answer is announced once; the URL is stored in
 * YoutubeConfig and then cleared again at the end of that same check. An empty answer rearms the
 * announcement.
 */
package com.lannevex.reklamoid.services.background;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;
import com.lannevex.reklamoid.utils.YoutubeConfig;
import com.lannevex.reklamoid.view.activity.PlayerActivity;

public class YouTubeCheckerRunnable implements Runnable {

    private final String TAG = this.getClass().getSimpleName();
    private final Messenger mMessenger;
    private final Context mContext;
    private final IEventLogger mEventLogger;
    private final Util mUtil;
    private final IPreferencesHelper mPreferencesHelper;
    /**
     * Set before the send, so a failed send still counts as announced; only an empty server answer
     * clears it.
     */
    private boolean YoutubeCalled = false;

    public YouTubeCheckerRunnable(Context context, IEventLogger eventLogger, Messenger messenger, Util util, IPreferencesHelper preferencesHelper) {
        mContext = context;
        mEventLogger = eventLogger;
        mUtil = util;
        mPreferencesHelper = preferencesHelper;
        mMessenger = messenger;
    }

    @Override
    public void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (!Thread.interrupted()) {
            try {
                // An InterruptedException from either sleep ends the loop.
                try {
                    // Sleep for 10 second
                    Thread.sleep(10000);

                    //Check for Youtube Stream
                    CheckYoutube();

                } catch (InterruptedException e) {
                    // Rethrown so the catch-all below does not swallow it; the outer handler then
                    // logs it and breaks the loop.
                    throw e;
                } catch (Exception e) {
                    // catch any general exception
                    mEventLogger.e(TAG, "General Exception", e);
                }
                //call again after 5 sec
                Thread.sleep(5000);

            } catch (InterruptedException e) {
                mEventLogger.e(TAG, "YouTubeChecker thread interrupted. Probably app is closing", e);
                break;
            }
        }
    }

    /**
     * Example: answers "abc", "abc", "" and "abc" send the request on the first and fourth checks
     * only. The second check is blocked by the flag, and the third check clears it.
     */
    private void CheckYoutube() {
        String youtube_stream = checkYoutubeStream();
        if (youtube_stream != null && !youtube_stream.isEmpty() && youtube_stream != YoutubeConfig.getYoutube_URL() && !YoutubeCalled) {

            YoutubeConfig.setYoutube_URL(youtube_stream.replace("\"", ""));

            Message youtube = Message.obtain();
            youtube.what = PlayerActivity.SHOW_YOUTUBE;
            try {
                YoutubeCalled = true;
                mMessenger.send(youtube);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (youtube_stream == null || youtube_stream.isEmpty()) {
            YoutubeCalled = false;
        }//End of Youtube Stream Check

        // Runs on every check, so the URL is empty again once this method returns, even right
        // after it was set above.
        YoutubeConfig.setYoutube_URL("");
    }

    /**
     * Calls the stream-check endpoint with an auth header built from the stored secret and screen
     * id. A null or empty response becomes "", which the caller treats as no stream.
     */
    private String checkYoutubeStream() {

        String secret = mPreferencesHelper.getSecret();
        String screenId = mPreferencesHelper.getScreenId();

        String checkServerAdress = "https://dapi.signage.example/api/v1/checkYoutubeStream/" + screenId;

        String authHeaderValue = mUtil.createHeaderForAuth(secret, screenId);

        String response = mUtil.getStringFromServer(authHeaderValue, checkServerAdress);

        if (response != null && !response.isEmpty()) {
            return response;
        } else{
            return "";
        }



    }//end of Youtube Stream Check

}//end of Runnable
