/*
 * Tests for the Tools page's screens: the console's menu, logging and clearing, the About text,
 * the decoding speed test, and a library rescan that is cancelled and then run to its end. Before
 * each test, two tones go into the album Tones, the app starts and Tools is tapped. Timed engine
 * work runs only as far as `later` moves the paused main looper, so each wait is sized to the
 * ticks that step needs.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Console, about, speed test, progress. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends UserSteps {
    @Before
    public void tools() throws Exception {
        StartTest.addTone("Tones", "Low.wav", 2);
        StartTest.addTone("Tones", "High.wav", 2);
        activity = StartTest.start();
        click("Tools");
    }

    /**
     * Gives all texts on screen as one string (the list's `toString`), so `contains` finds a line
     * among them.
     */
    String consoleText() { return shown().toString(); }

    /** Long-press a console line and pick from its menu. */
    void consoleMenu(String command) {
        ListView lines = activity.findViewById(R.id.listViewConsole);
        // Long-presses the first row on screen, which needs at least one console line showing.
        menu(lines, lines.getChildAt(0), command);
    }

    /**
     * Advances the paused main looper by `ms`, running the delayed posts that fall due within it,
     * such as engine timer ticks.
     */
    static void later(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    @Test
    public void consoleShowsLinesStampsClearsCopiesSaves() throws Exception {
        open("Console");
        assertTrue(consoleText(), consoleText().contains("Library scan: 2 tracks"));
        Utility.consoleOutput("a line written now");
        // `Engine.consoleOutput` posts new lines to open console pages, so they show only after
        // the looper runs.
        idle();
        assertTrue(consoleText(), consoleText().contains("a line written now"));
        consoleMenu("Show timestamps");
        assertTrue(consoleText(), consoleText().matches(".*\\[\\d\\d:\\d\\d:\\d\\d\\] a line written now.*"));
        consoleMenu("Copy all");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("a line written now"));
        // The first Save turns logging on, so the next line is appended to `console.log`; the
        // second Save turns it off, so the line after it never reaches the file.
        click("Save");
        Utility.consoleOutput("logged line");
        File log = new File(Engine.profilePath(), "console.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("logged line"));
        click("Save");
        Utility.consoleOutput("not logged");
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("not logged"));
        click("Clear");
        assertFalse(consoleText(), consoleText().contains("a line written now"));
    }

    @Test
    public void aboutShowsTheVersion() {
        open("About");
        assertTrue(shown().toString(), shown().contains("Version " + BuildConfig.VERSION_NAME));
        assertTrue(shown().contains("Wiki"));
    }

    @Test
    public void speedTestOfTwoTracks() {
        open("Decoding Speed Test");
        assertTrue(shown().toString(), shown().contains("Passes: 1"));
        // `row` gives an adapter position; minus the first visible position, it is the index of
        // the row's child view, whose plus button raises Passes to 2.
        list().getChildAt(row("Passes: 1") - list().getFirstVisiblePosition()).findViewById(R.id.plus).performClick();
        assertTrue(shown().contains("Passes: 2"));
        // A list has child views only for rows on screen, so Start is scrolled in before `click`
        // looks for it.
        row("Start");
        click("Start");
        assertTrue(NavStack.StackMain.mTopItem instanceof ProgressNSI);
        // With one thread, the two tracks make two batches, so two passes are four steps at one
        // per 500 ms tick. A fifth tick finishes, making 2500 ms, inside the 3000 ms waited.
        later(3000);
        assertFalse(NavStack.StackMain.mTopItem instanceof ProgressNSI);
        String result = String.join("\n", Engine.consoleLines());
        // 2 tracks times 2 passes times 2 s each gives the 8.0 s of audio.
        java.util.regex.Matcher speed = java.util.regex.Pattern.compile("Decoding speed test: 2 tracks, 2 passes, 8.0 s of audio, ([0-9.]+)x realtime").matcher(result);
        assertTrue(result, speed.find());
        // the ratio comes from the time the work took, not from the floor of 1e-6 s
        assertTrue(result, Double.parseDouble(speed.group(1)) < 8.0 / 1e-6);
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void progressCompletesOrIsCancelled() {
        // A second, empty media folder makes the rescan two steps, so after the first tick the bar
        // stands at 1 * 100 / 2 = 50.
        new File(Engine.profileMusicPath(), "More").mkdirs();
        Engine.addFolder(new File(Engine.profileMusicPath(), "More").getPath(), null, false);
        open("Rescan Library");
        ProgressNSI page = (ProgressNSI) NavStack.StackMain.mTopItem;
        later(600);
        assertEquals(50, page.mProgress);
        // `click` first idles 300 ms, then taps Cancel. The next tick sees the flag, logs the
        // cancellation and skips committing the scan.
        click("Cancel");
        later(600);
        assertFalse(NavStack.StackMain.mTopItem instanceof ProgressNSI);
        assertTrue(String.join("\n", Engine.consoleLines()).contains("Rescanning the library: cancelled"));
        open("Rescan Library");
        // Two steps plus the finishing tick take 1500 ms. The empty folder adds no tracks and no
        // error, so the scan's count is the last console line.
        later(1600);
        assertFalse(NavStack.StackMain.mTopItem instanceof ProgressNSI);
        assertTrue(String.join("\n", Engine.consoleLines()).endsWith("Library scan: 2 tracks"));
    }
}
