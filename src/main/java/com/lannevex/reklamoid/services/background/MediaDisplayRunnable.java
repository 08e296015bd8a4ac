/*
 * Runs a background playback loop that reads playable media from the local database and tells the
 * player screen what to show by sending Messages through a Messenger. Each round first sends the
 * current subtitle list or a hide request. It then either shows a placeholder and sleeps 10
 * seconds, or plays the whole sorted playlist once. Images are decoded here, sent as drawables and
 * held on screen by sleeping this thread for their duration. Videos are sent, and the thread then
 * waits on a shared monitor until the player side notifies it. An Exception in a round is logged,
 * and the next round starts.
 */
package com.lannevex.reklamoid.services.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.models.dto.LanneVexMediaItemDto;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.SubtitleConfig;
import com.lannevex.reklamoid.utils.YoutubeConfig;
import com.lannevex.reklamoid.view.activity.PlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaDisplayRunnable implements Runnable {

    /**
     * Log tag taken from the runtime class's simple name and passed to every event-logger call
     * here.
     */
    private final String TAG = this.getClass().getSimpleName();
    private final Context mContext;
    /**
     * Channel to the player screen; every display request in this class goes through it, and a
     * failed send is only logged.
     */
    private final Messenger mMessenger;
    private final IEventLogger mEventLogger;
    private final IPreferencesHelper mPreferenceHelper;


    /**
     * Only stores its collaborators; nothing is read or sent until run starts on a worker thread.
     */
    public MediaDisplayRunnable(Context context, Messenger messenger, IEventLogger logger, IPreferencesHelper helper) {
        mContext = context;
        mMessenger = messenger;
        mEventLogger = logger;
        mPreferenceHelper = helper;
    }

    @Override
    public void run() {
        // Lowered priority keeps decoding and waiting here from competing with the UI thread that
        // renders what is sent.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        sendScreenIdToUi();
        // An interrupt ends the loop. One that arrives during the sleeps or the wait below is
        // caught and logged there, and set again for this check.
        while (!Thread.interrupted()) {
            try {

                // Any Exception from a round, such as one from the database query, is caught
                // below, and the next round starts at once with no pause.
                runOperations();

            } catch (Exception e) {
                mEventLogger.e(TAG, "General Exception", e);
            }
        }
    }

    private void sendScreenIdToUi() {
        // Send the screen id to UI once at start; nothing is sent if it is null
        String screenId = mPreferenceHelper.getScreenId();
        if (screenId != null) {
            Message msg = Message.obtain();
            msg.what = PlayerActivity.SHOW_TOAST;
            msg.obj = "Ekran Numaras\u0131: " + screenId;

            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                mEventLogger.e(TAG, "Cannot send screenId to UI", e);
            }
        }
    }

    /**
     * Reads the media database version itself, so the secret reaches the screen only while that
     * version is 0, even when called after runOperations has checked it.
     */
    private void SetSecretText() {
        String secret = mPreferenceHelper.getSecret();
        Integer datacount = mPreferenceHelper.getMediaDbVersion();
        if (datacount == 0) {
            Message screen_secret = Message.obtain();
            screen_secret.what = PlayerActivity.SHOW_SECRET;
            screen_secret.obj = secret;
            try {
                mMessenger.send(screen_secret);
            } catch (RemoteException e) {
                mEventLogger.e(TAG, "Cannot send screenId to UI", e);
            }
        }
    }

    /**
     * One round of the loop in run; it returns after one idle sleep or after one full pass over
     * the playlist.
     */
    private void runOperations() {
        // Subtitles are refreshed at the start of every round, so a changed subtitle setting shows
        // up after at most one playlist pass or one 10-second idle sleep.
        this.Show_Subtitle();


        // Get media entities from database which is Qualified for playing
        final List<MediaEntity> medias = ReklamoDatabase.getInstance(mContext).mediaDao().getMediasQualifiedForPlayingAsync();

        // The media database version read below picks the placeholder: 0 sends the secret text,
        // and any other value sends the default background.
        if (medias.isEmpty()) {
            // If there is no media, show the secret or reklamo background image and sleep

            Integer datacount = mPreferenceHelper.getMediaDbVersion();
            if (datacount == 0) {
                SetSecretText();
            } else {
                mEventLogger.i(TAG, "There is no media in database, sleeping");

                showReklamoBackgroundPicture();
            }
            try {
                // Sleep for 10 seconds before checking again
                Thread.sleep(1000 * 10);
            } catch (InterruptedException e) {
                mEventLogger.e(TAG, "Media display operations interrupted", e);
                // Catching InterruptedException clears the flag, so it is restored here for the
                // while check in run to see.
                Thread.currentThread().interrupt();
            }

        } else {
            playItems(medias);
        }

    }

    private void showReklamoBackgroundPicture() {

        // Sent with the same SHOW_DRAWABLE code that decoded images use, so the screen treats the
        // default background like any other image.
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.bg_default);
        Message msg = Message.obtain();
        msg.what = PlayerActivity.SHOW_DRAWABLE;
        msg.obj = drawable;

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            mEventLogger.e(TAG, "Cannot send message at MediaDisplayRunnable.showReklamoBackgroundPicture", e);
        }

    }

    private void playItems(List<MediaEntity> entities) {
        // A non-empty YouTube URL in the shared config sends the SHOW_YOUTUBE request first; the
        // playlist round still follows it.
        if (YoutubeConfig.getYoutube_URL() != null && !YoutubeConfig.getYoutube_URL().isEmpty()) {
            PlayYoutube();
        }

        // First create medias with unique index, then sort them by that index.
        List<LanneVexMediaItemDto> medias = createMediasWithUniqueIndex(entities);

        // Collections.sort is stable, so items with equal indexes keep their list order. For
        // example, A with indexes [2, 0] followed by B with none gives A@2, A@0, B@0, which sorts
        // to A@0, B@0, A@2.
        Collections.sort(medias, new Comparator<LanneVexMediaItemDto>() {
            @Override
            public int compare(LanneVexMediaItemDto t1, LanneVexMediaItemDto t2) {
                int aIndex = t1.getMediaIndex();
                int bIndex = t2.getMediaIndex();
                return Integer.compare(aIndex, bIndex);
            }
        });

        for (LanneVexMediaItemDto media : medias) {
            // An interrupt ends the round
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            // check if media file exist in file system
            File mediaFile = new File(media.getMediaItemPath());
            // A missing file is skipped with no log entry and no wait.
            if (!mediaFile.exists()) {
                // if media file do not exist continue with next entity
                continue;
            }

            // The content type is matched by substring, so MIME types such as video/mp4 or
            // image/png pick their branch. Types that match neither are passed over.
            if (media.getContentType().contains("video")) {

                // Send the message to UI thread to display video
                Message msg = Message.obtain();
                msg.what = PlayerActivity.SHOW_VIDEO;
                msg.obj = media;

                // SHOW_VIDEO is both the message code and the monitor. The send happens while this
                // thread holds the monitor, and the player's notify needs that same monitor. So
                // the notify cannot run until wait has released it, and a video that ends very
                // quickly cannot have its notification missed.
                synchronized (PlayerActivity.SHOW_VIDEO) {

                    try {
                        mMessenger.send(msg);
                        // Block until the UI notifies that the video has finished
                        PlayerActivity.SHOW_VIDEO.wait();

                    } catch (RemoteException e) {
                        // When the send fails, the wait is skipped and the loop moves on to the
                        // next item at once.
                        mEventLogger.e(TAG, "Cannot send message at MediaDisplayRunnable.playItems", e);
                    } catch (InterruptedException e) {
                        mEventLogger.e(TAG, "Media playing interrupted");
                        Thread.currentThread().interrupt();
                    }
                }

            } else if (media.getContentType().contains("image")) {

                // Play the image
                playImage(media);
            }
        }//end of for

    }

    /**
     * Expands each entity into one item per non-null index, so a media listed at several playlist
     * positions plays once for each. For example, indexes [3, null, 1] give two items, at 3 and at
     * 1. An entity whose index list is null or empty yields a single item at index 0.
     */
    private List<LanneVexMediaItemDto> createMediasWithUniqueIndex(List<MediaEntity> entities) {
        ArrayList<LanneVexMediaItemDto> returnList = new ArrayList<>();

        for (MediaEntity entity : entities) {
            try {
                if (entity.getMediaIndex() == null || entity.getMediaIndex().isEmpty()){
                    LanneVexMediaItemDto newDto = new LanneVexMediaItemDto();
                    newDto.setPlaylistItemID(entity.getPlaylistItemID());
                    newDto.setMediaIndex(0);
                    newDto.setContentType(entity.getContentType());
                    newDto.setDuration(entity.getDuration());
                    newDto.setEndDate(entity.getEndDate());
                    newDto.setMediaItemPath(entity.getMediaItemPath());
                    newDto.setStartDate(entity.getStartDate());
                    returnList.add(newDto);
                } else {
                    for (Integer index : entity.getMediaIndex()) {
                        if (index == null) {
                            continue;
                        }
                        //create media with unique index
                        LanneVexMediaItemDto newDto = new LanneVexMediaItemDto();
                        newDto.setMediaIndex(index);
                        newDto.setPlaylistItemID(entity.getPlaylistItemID());
                        newDto.setContentType(entity.getContentType());
                        newDto.setDuration(entity.getDuration());
                        newDto.setEndDate(entity.getEndDate());
                        newDto.setMediaItemPath(entity.getMediaItemPath());
                        newDto.setStartDate(entity.getStartDate());

                        returnList.add(newDto);
                    }
                }

            } catch (Exception e) {
                // Only the rest of this entity's items are lost; items already added for it stay
                // in the list.
                mEventLogger.e(TAG, "Converting to media with unique index error", e);
            }
        }
        return returnList;
    }

    /**
     * Decodes in two passes: a bounds-only read to learn the size, then a subsampled decode. The
     * bitmap then goes to sendBitmapToUI, which also holds it on screen.
     */
    private void playImage(LanneVexMediaItemDto item) {

        // Stays null when the file cannot be read or decoding fails. A null image makes
        // sendBitmapToUI return at once, so the next item follows with no wait.
        Bitmap image = null;
        try {
            // ----------------------------------------------------------------------------------
            // Get Image Height and Width from File Input Stream without loading it to Memory
            // ----------------------------------------------------------------------------------
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream inputStream = new FileInputStream(item.getMediaItemPath());
            BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();
            int imageHeight = o.outHeight;
            int imageWidth = o.outWidth;


            // ----------------------------------------------------------------------------------
            // Calculate the sample size against a 1920x1080 resolution
            // Load scaled image to memory
            // ----------------------------------------------------------------------------------
            int scalefactor = Math.max(imageWidth / 1920, imageHeight / 1080);


            // The factor uses integer division. Anything at or below 1920x1080 gives 0, which the
            // decoder treats like 1 (full size). 3840x2160 gives max(2, 2) = 2, and 4000x1000
            // gives max(2, 0) = 2. The decoder rounds other values down to a power of two, so 3
            // acts as 2.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scalefactor;
            image = BitmapFactory.decodeFile(item.getMediaItemPath(), o2);

            // The play is logged once decoding gives an image, before the image is sent.
            if (image != null) {
                mEventLogger.p(item.getPlaylistItemID());
            }

        } catch (FileNotFoundException e) {
            mEventLogger.e(TAG, "File not found:" + item.getPlaylistItemID(), e);
        } catch (IOException e) {
            mEventLogger.e(TAG, "I/O Exception:" + item.getPlaylistItemID(), e);
        }

        // ----------------------------------------------------------------------------------
        // Send Bitmap to UI Thread
        // Wait the duration of Image
        // ----------------------------------------------------------------------------------

        sendBitmapToUI(item, image);
    }

    /**
     * Image timing in the playlist comes from the sleep in this method, not from the screen.
     */
    private void sendBitmapToUI(LanneVexMediaItemDto item, Bitmap image) {
        if (item == null || image == null) {
            return;
        }
        Drawable drawable = new BitmapDrawable(mContext.getResources(), image);

        Message msg = Message.obtain();
        msg.what = PlayerActivity.SHOW_DRAWABLE;
        msg.obj = drawable;

        try {
            mMessenger.send(msg);


        } catch (RemoteException e) {
            mEventLogger.e(TAG, "Cannot send message at MediaDisplayRunnable.playImage", e);
        }//end of image show code block


        //Thread will wait duration seconds for showing image, 15 seconds if no duration is set

        long wait_millis = item.getDuration() <= 0 ? 15000L : item.getDuration() * 1000;

        // Duration is in seconds: 8 gives 8000 ms, while 0 or a negative value falls back to 15000
        // ms. The sleep happens even when the send above failed.
        try {
            Thread.sleep(wait_millis);
        } catch (InterruptedException e) {
            mEventLogger.e(TAG, "Thread interrupted", e);
            Thread.currentThread().interrupt();
        }


    }

    /**
     * The request carries no URL or other payload, only the SHOW_YOUTUBE code.
     */
    private void PlayYoutube() {
        String youtubeURL = YoutubeConfig.getYoutube_URL();
        if (youtubeURL != null && !youtubeURL.isEmpty()) {
            Message youtube = Message.obtain();
            youtube.what = PlayerActivity.SHOW_YOUTUBE;
            try {
                mMessenger.send(youtube);
            } catch (RemoteException e) {
                mEventLogger.e(TAG, "Cannot send message at MediaDisplayRunnable.playImage", e);
            }

        }

    }


    /**
     * Parses the subtitle setting as a bracketed list of quoted strings and sends the result. When
     * the setting is null or exactly "[]", it asks the screen to hide subtitles instead.
     */
    private void Show_Subtitle() {

        List<String> subtitles_list = new ArrayList<>();

        String list_text = SubtitleConfig.getSubtitleArray();
        Log.i(TAG, "SUBTITLES=" + list_text);

        if (list_text != null && !list_text.equals("[]")) {

            // Example: ["Hi","Sale today"] loses its brackets and splits on the quote-comma pair
            // into "Hi and "Sale today". The quote removal below then leaves Hi and Sale today.
            // Brackets and quotes inside a subtitle are removed as well.
            String[] array_list = list_text.replace("[", "").replace("]", "").split("\",");

            for (String s : array_list) {
                String subtitle_text = s.replace("\"", "");
                int j = 65;
                //Check Length

                if (subtitle_text.length() > j) {
                    // Split at the first space after the limit; without a space the text is skipped
                    for (; j < subtitle_text.length(); j++) {
                        // With a 70-character text whose first space at or after index 65 is at
                        // 67, part one is the first 67 characters plus "...". Part two is the last
                        // 3 characters, beginning with that space.
                        if (subtitle_text.charAt(j) == ' ') {
                            String subtitle_text_1 = subtitle_text.substring(0, j) + "...";
                            String subtitle_text_2 = subtitle_text.substring(j);

                            subtitles_list.add(subtitle_text_1);
                            subtitles_list.add(subtitle_text_2);
                            break;
                        }
                    }
                } else {
                    subtitles_list.add(subtitle_text);
                }

            }

            // The list is sent even when every entry was skipped, so the screen can receive an
            // empty list.
            Message msg = Message.obtain();
            msg.what = PlayerActivity.SHOW_SUBTITLE;
            msg.obj = subtitles_list;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                mEventLogger.e(TAG, "Cannot send message at MediaDisplayRunnable.Show_Subtitle", e);
            }

        }
        else {
            Message msg = Message.obtain();
            msg.what = PlayerActivity.HIDE_SUBTITLE;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                mEventLogger.e(TAG, "Cannot send message at MediaDisplayRunnable.Show_Subtitle", e);
            }
        }//else

    }//end of Subtitle Method



}//end of Runnable
