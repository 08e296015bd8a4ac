/*
 * Plays media through PlayerActivity and MediaDisplayRunnable, with the test doing the device's
 * part: it watches which view shows which file, ends videos and raises player errors. Media rows
 * are made valid for today and point at sample files copied into the app's movies folder. The
 * tests check the play order by playlist index, the matching play log, that a player error is
 * handled only once, and that an interrupt stops the display thread.
 */
package com.lannevex.reklamoid.view.activity;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.models.entity.PlayLogEntity;
import com.lannevex.reklamoid.services.background.MediaDisplayRunnable;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.EventLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.background;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.database;
import static com.lannevex.reklamoid.TestDevice.settings;
import static com.lannevex.reklamoid.TestDevice.startPlayer;
import static com.lannevex.reklamoid.TestDevice.wipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Copies a sample into the app's movies folder and returns the absolute path, which the media
     * rows then store.
     */
    private static String onDevice(String file) throws Exception {
        File copy = new File(context().getExternalFilesDir(Environment.DIRECTORY_MOVIES), file);
        Files.copy(new File("stubs/server/sample", file).toPath(), copy.toPath());
        return copy.getAbsolutePath();
    }

    /**
     * A row valid from one day ago to one day ahead (24*3600*1000 ms each way), so it is always
     * current. Its first value is what the play log later reports as the playlist item id, and
     * indexes are its positions in the play order.
     */
    private static MediaEntity media(long id, String path, String type, List<Integer> indexes) {
        long day = 24 * 3600 * 1000L;
        return new MediaEntity(id, path, "https://api.signage.example/media/" + id, path, "checksum" + id, type,
                new Date(System.currentTimeMillis() - day), new Date(System.currentTimeMillis() + day), 1, indexes);
    }

    @Test
    public void playsThePlayableMediaInIndexOrderAndLogsEachPlay() throws Exception {
        String red = onDevice("red.png");
        String clip = onDevice("clip.mp4");
        String green = onDevice("green.jpg");
        DbPreferenceHelper settings = settings();
        background(() -> {
            settings.setScreenId("1");
            settings.setSecret("secret");
            settings.setMediaDbVersion(1);
            // Green has no index, red has 3 and 1, and the clip has 2. The expected round green,
            // red, clip, red shows the unindexed item first, then one showing per index in
            // ascending order.
            database().mediaDao().insertAllAsync(Arrays.asList(
                    media(1, red, "image/png", Arrays.asList(3, 1)),
                    media(2, clip, "video/mp4", Collections.singletonList(2)),
                    media(3, green, "image/jpeg", null)));
        });
        PlayerActivity player = startPlayer();
        ImageView image = player.findViewById(R.id.reklamoResim);
        VideoView video = player.findViewById(R.id.reklamoVideo);
        ShadowVideoView videoPlayer = shadowOf(video);

        List<String> shown = new ArrayList<>();
        // Each poll records what is on screen, adding it only when it differs from the last entry,
        // so a file seen on several polls counts once.
        await(30, () -> {
            String now = null;
            // A started video is recorded by its path and then ended at once so playback moves on.
            if (video.getVisibility() == View.VISIBLE && videoPlayer.getCurrentVideoState() == ShadowVideoView.START) {
                now = videoPlayer.getVideoPath();
                // The device's part: the clip ends.
                video.stopPlayback();
                videoPlayer.getOnCompletionListener().onCompletion(new MediaPlayer());
            } else if (image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable) {
                // An image is recorded by the path its bitmap was decoded from.
                now = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
            }
            if (now != null && (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1)))) {
                shown.add(now);
            }
            // A slow start may have shown the first image before the test looks: a round from green.
            return shown.indexOf(green) >= 0 && shown.size() - shown.indexOf(green) >= 4;
        });
        int round = shown.indexOf(green);
        // One full round, starting at green.
        assertEquals(Arrays.asList(green, red, clip, red), shown.subList(round, round + 4));

        // Each showing writes a play log row; the first four rows carry the item ids in play
        // order, 3, 1, 2, 1.
        await(10, () -> background(() -> database().playLogDao().getPlayLogsForApi()).size() >= 4);
        List<Long> played = new ArrayList<>();
        for (PlayLogEntity play : background(() -> database().playLogDao().getPlayLogsForApi())) {
            played.add(play.getPlaylistItemID());
        }
        assertEquals(Arrays.asList(3L, 1L, 2L, 1L), played.subList(0, 4));
    }

    @Test
    public void aFailedVideoIsHandledOnce() throws Exception {
        VideoView video = startPlayer().findViewById(R.id.reklamoVideo);
        // The activity's own error listener, taken from its video view.
        MediaPlayer.OnErrorListener player = shadowOf(video).getOnErrorListener();
        // The device's part: a player that answers a call illegal in its state with a new error.
        MediaPlayer failed = new MediaPlayer();
        // EMULATE makes a call that is illegal in the player's state raise an error, so a handler
        // that keeps using the failed player would reach the listener again.
        shadowOf(failed).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A one-element array, so the lambda can change the count.
        int[] errors = {0};
        MediaPlayer.OnErrorListener device = (mediaPlayer, what, extra) -> {
            errors[0]++;
            return player.onError(mediaPlayer, what, extra);
        };
        failed.setOnErrorListener(device);

        // One error is raised. At most 20 main-looper tasks then run, enough for follow-up work
        // without looping forever if each error posts more tasks.
        device.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        // Only the first error reached the listener, so handling it caused no new one.
        assertEquals(1, errors[0]);
    }

    @Test
    public void anInterruptEndsTheDisplayLoop() throws Exception {
        wipe();
        // A stored version with no media rows leaves the runnable nothing to play.
        background(() -> settings().setMediaDbVersion(1));
        Thread display = new Thread(new MediaDisplayRunnable(context(), new Messenger(new Handler(Looper.getMainLooper())),
                new EventLogger(context()), settings()));
        display.start();
        // It shows the default background and sleeps.
        Thread.sleep(2000);
        // The interrupt lands during that sleep, and the thread has to end within 5 seconds.
        display.interrupt();
        display.join(5000);
        assertFalse(display.isAlive());
    }
}
