/*
 * Checks that subtitles served from the temporary folder appear in the player's MarqueeView, one
 * TextView child per line. A line longer than 66 characters is split into its first 66 characters
 * plus "..." and then the rest. Emptying the file must hide the marquee again. The server is
 * started on the folder, the device is registered and the player is started, in that order.
 */
package com.lannevex.reklamoid.view.activity;

import android.view.View;
import android.widget.TextView;

import com.lannevex.reklamoid.R;
import com.sunfusheng.marqueeview.MarqueeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lannevex.reklamoid.TestDevice.PASSPHRASE;
import static com.lannevex.reklamoid.TestDevice.await;
import static com.lannevex.reklamoid.TestDevice.context;
import static com.lannevex.reklamoid.TestDevice.register;
import static com.lannevex.reklamoid.TestDevice.server;
import static com.lannevex.reklamoid.TestDevice.startPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the ticker's lines from its TextView children, in child order.
     */
    private static List<String> lines(MarqueeView marquee) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < marquee.getChildCount(); i++) {
            lines.add(((TextView) marquee.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    @Test
    public void showsThePolledSubtitlesSplittingLongLinesAndHidesThemWhenNoneAreLeft() throws Exception {
        server(folder.getRoot(), PASSPHRASE);
        // No playlist: a video would hold the display loop until the device ends it.
        Files.delete(new File(folder.getRoot(), "playlist.txt").toPath());
        // The string has 82 characters, so the expected lines are its first 66 characters, ending
        // in "a line", with "..." added, and then the 16 characters left.
        String longLine = "This subtitle line is longer than the sixty-five characters a line takes on screen";
        Files.write(new File(folder.getRoot(), "subtitles.txt").toPath(), ("Short line\n" + longLine + "\n").getBytes());
        register();
        MarqueeView marquee = startPlayer().findViewById(R.id.marqueeView);
        // Before any subtitle poll has answered, the marquee is hidden.
        assertEquals(View.GONE, marquee.getVisibility());

        // Waits up to 40 s for a poll to fill the marquee and show it.
        await(40, () -> marquee.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Short line", longLine.substring(0, 66) + "...", longLine.substring(66)), lines(marquee));

        // For an empty file the server answers an empty JSON list, because blank lines are
        // skipped, and that must hide the marquee.
        Files.write(new File(folder.getRoot(), "subtitles.txt").toPath(), new byte[0]);
        await(40, () -> marquee.getVisibility() == View.GONE);
        // The same polls found no stream: the server's empty answer opens no YouTube screen.
        assertNull(shadowOf(context()).getNextStartedActivity());
    }
}
