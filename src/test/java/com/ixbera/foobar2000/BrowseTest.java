/*
 * Drives the app the way a user would, through inherited steps such as open, menu, click, type,
 * shown, list and row. It then checks the files on disk, Engine's queue and playing track, and the
 * page on top of NavStack.StackMain. Before each test, three tracks in two albums are added and
 * Blue Album gets a cover picture. Only then is the activity started, so every test begins from
 * the same library.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Browse pages, rename, search, pick tracks, prompts, picture viewer, tools root. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends UserSteps {
    /**
     * The track files made in library(). Tests check whether they exist and compare them with
     * Engine.nowPlaying and Engine.queue.
     */
    File one, two, three;

    @Before
    public void library() throws Exception {
        one = StartTest.addTrack("Blue Album", "One.mp3");
        two = StartTest.addTrack("Blue Album", "Two.mp3");
        three = StartTest.addTrack("Red Album", "Three.flac");
        // An 8 by 8 PNG next to One.mp3 gives Blue Album a picture, while Red Album has none;
        // browsePagesOpenAndPlay depends on that difference.
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(one.getParentFile(), "cover.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The activity starts only after the files and the cover exist, so it sees them on its
        // first scan.
        activity = StartTest.start();
    }

    @Test
    public void browsePagesOpenAndPlay() {
        open("Albums");
        assertTrue(shown().contains("Blue Album"));
        // The test expects the album page to switch to pictures-only from the config change plus
        // an idle, without being reopened.
        Utility.setConfigBool("UI.albumsGridViewImageOnly", true);
        idle();
        // pictures alone: an album with a picture shows no title, one without falls back to its title
        assertTrue(shown().toString(), !shown().contains("Blue Album") && shown().contains("Red Album"));
        Utility.setConfigBool("UI.albumsGridViewImageOnly", false);
        idle();
        open("Blue Album");
        assertTrue(shown().toString(), shown().contains("Unknown artist") && shown().contains("One") && shown().contains("Two"));
        open("Two");
        assertEquals(two, Engine.nowPlaying());
        // Two back presses leave the album pages before All Tracks is opened.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        open("All Tracks");
        assertTrue(shown().toString(), shown().contains("Red Album") && shown().contains("Three"));
    }

    @Test
    public void renameTrack() {
        open("Albums");
        open("Blue Album");
        menu("One", "Rename");
        assertTrue(NavStack.StackMain.mTopItem instanceof RenameItemNSI);
        type(R.id.editText, "Uno");
        click("OK");
        assertTrue(new File(one.getParentFile(), "Uno.mp3").exists());
        assertFalse(one.exists());
        assertTrue(shown().toString(), shown().contains("Uno"));
    }

    @Test
    public void renameToEmptyNameKeepsFile() {
        open("All Tracks");
        menu("One", "Rename");
        // An empty name is expected to be refused, leaving both the file and its row as they were.
        type(R.id.editText, "");
        click("OK");
        assertTrue(one.exists());
        assertTrue(shown().contains("One"));
    }

    @Test
    public void searchFindsAndPlays() {
        click("Search");
        assertTrue(NavStack.StackMain.mTopItem instanceof SearchNSI);
        // Typing alone is expected to filter the results: "thr" matches only Three, which is
        // listed with its album and without One.
        type(R.id.searchBox, "thr");
        assertTrue(shown().toString(), shown().contains("Red Album") && shown().contains("Three") && !shown().contains("One"));
        open("Three");
        assertEquals(three, Engine.nowPlaying());
    }

    @Test
    public void pickTracksAddsTheCheckedOnes() {
        open("Albums");
        menu("Blue Album", "Pick tracks...");
        assertTrue(NavStack.StackMain.mTopItem instanceof PickTracksNSI);
        // With nothing checked, Proceed is disabled. Checking only Two then queues that one file,
        // and the toast reports one track.
        click("Select none");
        assertFalse(activity.findViewById(R.id.proceed).isEnabled());
        open("Two");
        click("Proceed");
        assertEquals(java.util.Collections.singletonList(two), Engine.queue);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Added 1 track"));
    }

    @Test
    public void promptsAnswerTheEngine() {
        // The ? header button opens a MessageBoxNSI page, which back closes before the album menu
        // prompts are tried.
        click("?");
        assertTrue(NavStack.StackMain.mTopItem instanceof MessageBoxNSI);
        activity.onBackPressed();
        idle();
        open("Albums");
        menu("Red Album", "Add to Now Playing...");
        // Red Album holds only Three, so this answer leaves the queue with just that file.
        open("After the current track");
        assertEquals(java.util.Collections.singletonList(three), Engine.queue);
        menu("Red Album", "Properties");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        menu("Red Album", "Copy to new folder...");
        // The folder-name field is found through focus in the dialog's custom view, or else by
        // searching its whole window with findEdit.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.custom).findFocus() != null ? (EditText) d.findViewById(android.R.id.custom).findFocus() : findEdit(d.getWindow().getDecorView())).setText("Green Album");
        // The positive button confirms, and idling runs the posted work before the list is read.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown().toString(), shown().contains("Green Album"));
        menu("Green Album", "Rename folder...");
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(d.getWindow().getDecorView()).setText("Olive Album");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown().toString(), shown().contains("Olive Album") && !shown().contains("Green Album"));
    }

    @Test
    public void pinchOnAlbumHeaderShowsPicture() {
        open("Albums");
        open("Blue Album");
        BrowseNSI page = (BrowseNSI) NavStack.StackMain.mTopItem;
        View header = list().getChildAt(0);
        // A ScaleGestureDetector with a fixed focus and scale acts as the pinch. The focus is 10
        // pixels inside the list's first child, the album header, and the factor 1.5 is outward.
        // The page itself is the detector's listener.
        android.view.ScaleGestureDetector pinch = new android.view.ScaleGestureDetector(activity, page) {
            @Override public float getFocusX() { return header.getLeft() + 10; }
            @Override public float getFocusY() { return header.getTop() + 10; }
            @Override public float getScaleFactor() { return 1.5f; }
        };
        // onScaleBegin must accept the gesture before onScale can open the PictureViewer page.
        assertTrue(page.onScaleBegin(pinch));
        page.onScale(pinch);
        idle();
        assertTrue(NavStack.StackMain.mTopItem instanceof PictureViewer);
    }

    @Test
    public void toolsRootOpensEachScreen() {
        click("Tools");
        BrowseNSI tools = (BrowseNSI) NavStack.StackMain.mTopItem;
        assertTrue(tools.isToolsRoot());
        // row(screen) is called for every tool name, so each one must be listed on the tools root.
        for (String screen : new String[] {"Media Library", "Settings", "DSP Manager", "ReplayGain", "ReplayGain Scanner",
                "Permissions", "UPnP", "FTP Server", "Add URL", "Radio Search", "Downloader", "Decoding Speed Test",
                "TuneFUSION", "Console", "About"}) {
            row(screen);
        }
        open("Console");
        assertTrue(NavStack.StackMain.mTopItem instanceof ConsoleNSI);
        // from a screen above it, the tools root is returned to, not opened again
        Utility.showToolsRoot(new Fb2kMenuContext(NavStack.StackMain.mTopItem));
        idle();
        assertTrue(NavStack.StackMain.mTopItem == tools);
    }

    @Test
    public void nowPlayingReorderAndDelete() {
        open("All Tracks");
        // Playing One from All Tracks fills the queue in list order, One, Two, Three, as the later
        // asserts show.
        open("One");
        activity.onBackPressed();
        idle();
        open("Now Playing");
        open("Three");
        assertEquals(three, Engine.nowPlaying());
        // Only the playing row, Three at child 2, shows its check mark.
        assertEquals(View.VISIBLE, list().getChildAt(2).findViewById(R.id.checkMarkImage).getVisibility());
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.checkMarkImage).getVisibility());
        // Playing One makes the current index 0 before the drag.
        open("One");
        click("Edit");
        ReorderingListView lv = (ReorderingListView) list();
        // Row height h places the touches: y = h/2 falls inside row 0 and y = 1.5h inside row 1.
        int h = lv.getChildAt(0).getHeight();
        long t = android.os.SystemClock.uptimeMillis();
        lv.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, h / 2f, 0));
        // A second of looper time lets the GestureDetector's long-press timeout fire, which starts
        // a drag at row 0.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Moving over row 1 swaps positions 0 and 1, giving Two, One, Three.
        lv.onTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, android.view.MotionEvent.ACTION_MOVE, 20, h * 1.5f, 0));
        lv.onTouchEvent(android.view.MotionEvent.obtain(t, t + 1200, android.view.MotionEvent.ACTION_UP, 20, h * 1.5f, 0));
        idle();
        assertEquals(java.util.Arrays.asList(two, one, three), Engine.queue);
        // Current follows One to position 1. Up on row 2 (Three) then swaps it with One, giving
        // Two, Three, One.
        assertEquals(1, Engine.current);
        ((ViewGroup) lv.getChildAt(2)).findViewById(R.id.btnUp).performClick();
        idle();
        assertEquals(java.util.Arrays.asList(two, three, one), Engine.queue);
        // Delete takes Two out of the queue only; its file stays on disk.
        lv.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(java.util.Arrays.asList(three, one), Engine.queue);
        assertTrue(two.exists());
    }

    @Test
    public void deletingAFileAsksFirst() {
        open("All Tracks");
        menu("Three", "Delete");
        AlertDialog q = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer keeps the file. The test then asks again and confirms with the
        // positive button.
        q.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(three.exists());
        menu("Three", "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(three.exists());
        assertFalse(shown().contains("Three"));
    }
}
