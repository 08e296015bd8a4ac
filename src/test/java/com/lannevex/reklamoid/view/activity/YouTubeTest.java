/*
 * Follows the YouTube path from player to screen. With stream.txt naming an id, the player's poll
 * starts YouTubeActivity, which the test builds itself from the captured intent; its
 * YouTubePlayerView then shows "YouTube: <id> (playing)". The test then checks that polls naming
 * the same id leave the view's text untouched and that a changed id is shown playing. It also
 * checks that destroying the activity ends every thread that runs code of YouTubeActivity's nested
 * classes. pass waits with the looper running, and polling spots the poll thread.
 */
package com.lannevex.reklamoid.view.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.youtube.player.YouTubePlayerView;
import com.lannevex.reklamoid.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lannevex.reklamoid.TestDevice.PASSPHRASE;
import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.register;
import static com.lannevex.reklamoid.TestDevice.server;
import static com.lannevex.reklamoid.TestDevice.startPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server keeps naming a stream to the end: with none the app restarts itself by exiting the
 * process.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the main looper for the given seconds.
     */
    private static void pass(int seconds) throws Exception {
        // end is fixed before awaiting, and the condition turns true only once that wall-clock
        // moment has passed. The extra 5 s keeps await's own limit from running out first.
        long end = System.currentTimeMillis() + seconds * 1000L;
        await(seconds + 5, () -> System.currentTimeMillis() >= end);
    }

    /**
     * Whether a thread runs the screen's stream poll.
     */
    private static boolean polling() {
        // Scans every live thread's stack for a frame of a class nested in YouTubeActivity, that
        // is a name beginning "YouTubeActivity$". Frames of YouTubeActivity itself do not match
        // the prefix.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(YouTubeActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void thePlayerKeepsPlayingTheNamedStreamAndANewStreamIsCuedUntilTheScreenIsGone() throws Exception {
        server(folder.getRoot(), PASSPHRASE);
        File stream = new File(folder.getRoot(), "stream.txt");
        // The server answers checkYoutubeStream with this file's trimmed text.
        Files.write(stream.toPath(), "firstStream".getBytes());
        register();
        startPlayer();

        Intent[] started = new Intent[1];
        // Robolectric records startActivity calls without running the activity, so the intent is
        // captured here and YouTubeActivity is built from it.
        await(30, () -> (started[0] = shadowOf(context()).getNextStartedActivity()) != null);
        assertEquals(YouTubeActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<YouTubeActivity> youTube = Robolectric.buildActivity(YouTubeActivity.class, started[0]).setup();
        YouTubePlayerView view = youTube.get().findViewById(R.id.youtubeView);
        // The view's text changes only through posted runnables, so it is awaited rather than read
        // at once.
        await(5, () -> view.getText().toString().equals("YouTube: firstStream (playing)"));

        // Two polls name the same stream again: the player plays on, nothing is reloaded.
        List<String> shown = new ArrayList<>();
        // The watcher is added only after the first stream is showing, so it records only changes
        // made by later polls; any reload or cue would add an entry.
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
            }
        });
        // TextView.setText tells its watchers even when the text is unchanged, so an empty list
        // means setText was not called at all.
        pass(21);
        assertEquals(Collections.emptyList(), shown);

        // A new id in the file must reach the view, shown as playing, within 20 s.
        Files.write(stream.toPath(), "nextStream".getBytes());
        await(20, () -> view.getText().toString().equals("YouTube: nextStream (playing)"));

        // The screen is gone: it polls no more.
        assertTrue(polling());
        // The controller goes through pause, stop and destroy in lifecycle order.
        youTube.pause().stop().destroy();
        await(5, () -> !polling());
    }
}
