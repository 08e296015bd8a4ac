/*
 * The device for the README's start: runs the app under Robolectric from its launcher activity,
 * against the stand-in server on an operator's folder (-Drun.folder), for -Drun.seconds seconds.
 * It does only what a device does: it brings each activity the app starts to the front, keeps
 * the main looper running, answers the permission dialog with "allow", and plays each video for
 * the length its file gives (Robolectric's VideoView never completes). It prints what a viewer
 * would see as it changes. The app's own System.exit ends the run, as it ends the process on a
 * device.
 */
package com.lannevex.device;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import dalvik.system.CloseGuard;

import com.google.android.youtube.player.YouTubePlayerView;
import com.lannevex.reklamoid.R;
import com.lannevex.stub.SignageServer;
import com.sunfusheng.marqueeview.MarqueeView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    private static final int TICK_MILLIS = 100;

    private final File folder = new File(System.getProperty("run.folder"));
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private Application app;
    private ActivityController<? extends Activity> front;
    private long now;
    private long videoEnd = -1;
    private int toasts;
    private Drawable shownImage;
    private String shownImageText;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(DeviceRun.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SignageServer server = new SignageServer(folder, "passphrase");
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("[device] the process ended")));
        app = RuntimeEnvironment.getApplication();
        CloseGuard.setEnabled(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every run reports this same ANDROID_ID, whereas each real device has its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long end = Long.getLong("run.seconds", 180) * 1000;
        // Time here is the loop counter. Each tick sleeps 100 ms and moves the main looper's clock
        // on by 100 ms, so now follows the looper rather than a device's real clock.
        for (now = 0; now < end; now += TICK_MILLIS) {
            Thread.sleep(TICK_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MILLIS));
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    allow(started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                } else {
                    launch(started);
                }
            }
            for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
                if (activity.get().isFinishing()) {
                    activities.remove(activity);
                    activity.pause().stop().destroy();
                }
            }
            playVideo();
            report();
        }
        System.out.println("[device] " + end / 1000 + " s are over");
        server.stop();
    }

    private void launch(Intent intent) throws Exception {
        if (front != null) {
            front.pause().stop();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        front = Robolectric.buildActivity(type, intent).setup();
        activities.add(front);
        say("in front: " + type.getSimpleName());
    }

    /**
     * The system's permission dialog, where the user taps "allow"; the answer goes to the activity
     * that asked.
     */
    private void allow(String[] permissions) {
        say("permission dialog: " + String.join(", ", permissions) + "; the user allows it");
        shadowOf(app).grantPermissions(permissions);
        for (ActivityController<? extends Activity> activity : activities) {
            var asked = shadowOf(activity.get()).getLastRequestedPermission();
            if (asked != null && Arrays.equals(asked.requestedPermissions, permissions)) {
                // An all-zero array reads as PERMISSION_GRANTED for every name. Every activity
                // whose last recorded request has the same names gets this answer, including one
                // already answered, whereas a device answers only the request just made.
                activity.get().onRequestPermissionsResult(asked.requestCode, permissions, new int[permissions.length]);
            }
        }
    }

    /**
     * Does the device's part for a video: it ends after its length.
     */
    private void playVideo() throws Exception {
        VideoView video = front.get().findViewById(R.id.reklamoVideo);
        if (video == null) {
            return;
        }
        ShadowVideoView player = shadowOf(video);
        if (videoEnd < 0 && player.getCurrentVideoState() == ShadowVideoView.START) {
            long length = clipMillis(new File(player.getVideoPath()));
            videoEnd = now + length;
            say("video: " + nameOf(player.getVideoPath()) + " (playlist item " + video.getContentDescription()
                    + ") for " + length / 1000.0 + " s");
        } else if (videoEnd >= 0 && now >= videoEnd) {
            videoEnd = -1;
            video.stopPlayback();
            // The listener gets a new, unused MediaPlayer, not the player that played the clip as
            // on a device.
            player.getOnCompletionListener().onCompletion(new MediaPlayer());
        }
    }

    private void report() {
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            say("toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
        }
        Activity activity = front.get();
        ImageView image = activity.findViewById(R.id.reklamoResim);
        Drawable drawable = image == null || image.getVisibility() != View.VISIBLE ? null : image.getDrawable();
        if (drawable != shownImage) {
            // Named once per image shown: naming compares it with each file in the folder.
            shownImage = drawable;
            shownImageText = drawable == null ? null : "image: " + describe(drawable);
        }
        show(0, shownImageText);
        MarqueeView marquee = activity.findViewById(R.id.marqueeView);
        show(1, marquee == null ? null : marquee.getVisibility() != View.VISIBLE ? "marquee hidden" : "marquee: " + lines(marquee));
        if (activity.findViewById(R.id.youtubeView) != null) {
            show(2, ((YouTubePlayerView) activity.findViewById(R.id.youtubeView)).getText().toString());
        }
    }

    private void show(int place, String text) {
        while (shown.size() <= place) {
            shown.add(null);
        }
        if (text != null && !text.isEmpty() && !Objects.equals(shown.get(place), text)) {
            say(text);
        }
        shown.set(place, text);
    }

    private String describe(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return String.valueOf(drawable);
        }
        var bitmap = shadowOf(((BitmapDrawable) drawable).getBitmap());
        return bitmap.getCreatedFromPath() != null ? nameOf(bitmap.getCreatedFromPath())
                : bitmap.getCreatedFromResId() == R.drawable.bg_default ? "default background" : bitmap.getDescription();
    }

    private static String lines(ViewGroup marquee) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < marquee.getChildCount(); i++) {
            lines.add(((TextView) marquee.getChildAt(i)).getText().toString());
        }
        return String.join(" | ", lines);
    }

    /**
     * The operator's file with the same content as the downloaded one.
     */
    private String nameOf(String path) {
        try {
            byte[] content = Files.readAllBytes(new File(path).toPath());
            for (File file : Objects.requireNonNull(folder.listFiles())) {
                if (file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), content)) {
                    return file.getName();
                }
            }
        } catch (Exception e) {
            // the path alone then
        }
        return path;
    }

    /**
     * The length an MP4 file's movie header gives, or 10 s for a file without one.
     */
    static long clipMillis(File clip) throws Exception {
        byte[] data = Files.readAllBytes(clip.toPath());
        for (int i = 4; i + 32 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                ByteBuffer header = ByteBuffer.wrap(data, i + 4, data.length - i - 4);
                int version = header.get();
                header.position(header.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = header.getInt() & 0xffffffffL;
                long duration = version == 1 ? header.getLong() : header.getInt() & 0xffffffffL;
                return duration * 1000 / timescale;
            }
        }
        // A clip without an mvhd box, such as a WebM file, plays for this fixed 10 s here,
        // whatever its real length.
        return 10000;
    }

    private static void say(String what) {
        System.out.println("[screen] " + what);
    }
}
