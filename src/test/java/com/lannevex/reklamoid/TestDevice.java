/*
 * Helpers shared by the Robolectric tests. Each call builds fresh helper objects over the one
 * shared application and its database. Database work goes through background because the test body
 * runs on the main thread. register must follow server, since it posts to the server that call
 * starts. await drives the main looper, so receivers and activities keep making progress while a
 * test waits.
 */
package com.lannevex.reklamoid;

import android.app.Application;
import android.os.Looper;

import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.reklamoid.utils.Util;
import com.lannevex.reklamoid.view.activity.PlayerActivity;
import com.lannevex.stub.SignageServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server on a copy of the sample operator folder, a screen
 * registered with it, the database off the main thread and waiting with the main looper running.
 */
public final class TestDevice {
    /**
     * register sends this value, and the tests start the server with the same one.
     */
    public static final String PASSPHRASE = "passphrase";

    private TestDevice() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ReklamoDatabase database() {
        return ReklamoDatabase.getInstance(context());
    }

    public static DbPreferenceHelper settings() {
        return new DbPreferenceHelper(context());
    }

    public static Util util() {
        return new Util(context(), new EventLogger(context()), settings());
    }

    /**
     * Nothing stored: the tests of a class share the app's database and its cached settings.
     */
    public static void wipe() throws Exception {
        // The lambda returns nothing, so this call resolves to the Runnable overload.
        background(() -> {
            // The tables are cleared first, then the three settings that register fills in.
            database().clearAllTables();
            DbPreferenceHelper settings = settings();
            settings.setScreenId(null);
            settings.setSecret(null);
            settings.setPlaylistUri(null);
        });
    }

    /**
     * Runs on a thread of its own: Room refuses the main thread, which is the test's.
     */
    public static <T> T background(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        // Starts a new thread on each call. get waits at most 30 s and throws TimeoutException
        // after that; any exception from the work arrives wrapped in ExecutionException.
        new Thread(task).start();
        return task.get(30, TimeUnit.SECONDS);
    }

    public static void background(Runnable work) throws Exception {
        background(() -> {
            // Adapts the Runnable so that both overloads share the same timeout and error
            // handling.
            work.run();
            return null;
        });
    }

    /**
     * Waits until the condition holds, for up to the given seconds, with the main looper running.
     * The condition is checked before each message the main thread handles, so a state that one
     * message shows and the next replaces is not missed on a slow machine.
     */
    public static void await(int seconds, Callable<Boolean> condition) throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The condition is checked once per pass, before the loop either runs a task or sleeps.
        for (int waited = 0; !condition.call(); ) {
            if (!mainLooper.isIdle()) {
                // Runs only one queued message, so the condition gets checked between messages.
                mainLooper.runOneTask();
            } else if (waited < seconds * 1000) {
                // Time moves only while the looper is idle. Advancing the shadow clock by 100 ms
                // lets delayed messages come due, and the real sleep gives other threads time.
                // waited counts only these idle steps, so with seconds = 20 there are at most 200
                // of them, however many tasks run in between.
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                Thread.sleep(100);
                waited += 100;
            } else {
                // fail throws AssertionError, which ends the loop.
                fail("not reached in " + seconds + " s");
            }
        }
    }

    /**
     * The stand-in server on a fresh copy of the sample operator folder.
     */
    public static SignageServer server(File folder, String passphrase) throws Exception {
        // This is a relative path, so the tests must run with the project folder as the working
        // directory; otherwise listFiles returns null and the loop throws NullPointerException.
        // Only top-level entries are copied.
        File[] sample = new File("stubs/server/sample").listFiles();
        for (File file : sample) {
            // REPLACE_EXISTING lets a folder that already holds the sample files be reused.
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SignageServer server = new SignageServer(folder, passphrase);
        // The server is started before it is returned, so register can run right after this call.
        server.start();
        return server;
    }

    /**
     * Registers a screen with the server and stores what LoginActivity stores.
     */
    public static void register() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.signage.example/api/v1/registry").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // "test-device" goes where a MAC address would. The passphrase must match the one the
            // server was started with.
            out.write(new JSONObject().put("macAddress", "test-device").put("passphrase", PASSPHRASE).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request. A status of 400 or above makes
        // getInputStream throw IOException, which fails the test.
        JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        background(() -> {
            DbPreferenceHelper settings = settings();
            settings.setScreenId(reply.getString("screenId"));
            settings.setSecret(reply.getString("secret"));
            settings.setPlaylistUri(reply.getString("playListUri"));
            settings.setMediaDbVersion(0);
            return null;
        });
    }

    /**
     * The player as the app opens it. Its restart on an uncaught exception exits the process, so
     * that handler is taken back for the test JVM.
     */
    public static PlayerActivity startPlayer() {
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        return player;
    }
}
