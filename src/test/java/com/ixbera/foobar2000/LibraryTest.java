/*
 * Drives the media library's preferences page through UserSteps as a user would, over the storage
 * root Host reports, holding Music/Mine with a one-second tone and an empty Other.mp3. The @Before
 * method builds that tree, turns off the permission prompt and first-run flow, starts the activity
 * and opens Tools then Media Library, so every test begins on that page. Folders are added through
 * the system picker, whose result is answered with a LocalDocumentsProvider tree URI, or through
 * the engine's own picker. scanned() waits out the engine's background scan before results are
 * checked. The last two tests call FileSystem and the Now Playing save flow directly against the
 * same provider.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Switch;

import com.ixbera.standin.Host;
import com.ixbera.standin.LocalDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The media library's folders, and files through the document provider. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends UserSteps {
    /**
     * storage is the root Host reports for the application; mine is the Music/Mine folder under it
     * that holds the test tracks.
     */
    File storage, mine;

    @Before
    public void host() throws Exception {
        storage = Host.root(RuntimeEnvironment.getApplication());
        mine = new File(storage, "Music/Mine");
        mine.mkdirs();
        // addTone writes the tone elsewhere and the rename moves it into Mine as Tone.wav; its
        // length argument of 1 gives the 1000 ms duration checked after the system picker adds it.
        StartTest.addTone("x", "x.wav", 1).renameTo(new File(mine, "Tone.wav"));
        // Other.mp3 is empty but still counts as a track: two tracks are expected once Music is
        // scanned.
        new File(mine, "Other.mp3").createNewFile();
        // Both flags are set before start(), so the activity neither asks for permissions nor
        // shows its first-run flow.
        Utility.setConfigBool(Utility.cfgPromptForPermissions, false);
        Utility.setConfigBool("Android.firstRunDone", true);
        activity = StartTest.start();
        click("Tools");
        open("Media Library");
    }

    /**
     * ShadowDialog keeps the latest dialog shown, and each call reads it again, so after a button
     * opens a follow-up dialog this returns the new one.
     */
    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    void scanned() throws Exception {
        // Polls Engine.scanning every 10 ms, idling so results posted to the main thread are
        // delivered, and stops after 5 seconds without failing; a scan still running then shows up
        // as a failed assertion in the caller.
        long until = System.currentTimeMillis() + 5000;
        do { Thread.sleep(10); idle(); } while (Engine.scanning && System.currentTimeMillis() < until);
        // One more idle runs work posted as the scan ended.
        idle();
    }

    @Test
    public void systemPickerAddsADocumentTree() throws Exception {
        open("Add Folder");
        // answer() returns this intent as the picker's result; its data is the tree URI
        // LocalDocumentsProvider builds for storage/Music.
        answer(new Intent().setData(LocalDocumentsProvider.treeUri(new File(storage, "Music"))));
        scanned();
        // a tree on the device's storage is read as its folder there
        assertTrue(shown().toString(), shown().contains("Internal storage : Music"));
        // Tracks are compared as File paths under storage, not as document URIs, because a tree on
        // the device's storage is resolved to its folder.
        assertTrue(Engine.tracks().contains(new File(mine, "Tone.wav")));
        // Two back presses leave the Media Library and Tools pages, reaching the page that offers
        // All Tracks.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        open("All Tracks");
        assertTrue(shown().toString(), shown().contains("Mine") && shown().contains("Tone") && shown().contains("Other"));
        open("Tone");
        // Opening Tone plays it; 1000 ms is the one-second tone written in setup.
        assertEquals(1000, Engine.duration());
    }

    @Test
    public void treeWithoutAllFilesAccessIsReadThroughFileSystem() throws Exception {
        // A second tree outside Music, so its track is found only through this folder.
        File jazz = new File(storage, "Sessions/Jazz Night");
        jazz.mkdirs();
        StartTest.addTone("x", "x.wav", 1).renameTo(new File(jazz, "Solo.wav"));
        // With MODE_IGNORED the app lacks all-files access, so the tree can't be read as a plain
        // folder and its tracks carry /documents/ paths instead of storage paths, as the next
        // check expects.
        allFilesAccess(android.app.AppOpsManager.MODE_IGNORED);
        open("Add Folder");
        answer(new Intent().setData(LocalDocumentsProvider.treeUri(new File(storage, "Sessions"))));
        scanned();
        assertTrue(shown().toString(), shown().contains("Sessions"));
        assertTrue(Engine.tracks().toString(), Engine.tracks().contains(new File("/documents/Sessions/Jazz Night/Solo.wav")));
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        open("Albums");
        // Renaming from Albums goes through the same document path; the check after the rescan
        // looks at the real folder on storage and expects only the new name in the list.
        menu("Jazz Night", "Rename folder...");
        AlertDialog d = dialog();
        findEdit(d.getWindow().getDecorView()).setText("Late Jazz");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        scanned();
        assertTrue(new File(storage, "Sessions/Late Jazz/Solo.wav").isFile());
        assertTrue(shown().toString(), shown().contains("Late Jazz") && !shown().contains("Jazz Night"));
    }

    /** With the system picker off, the engine's picker adds storage's Music folder. */
    void addMusicWithEnginePicker() throws Exception {
        // Set before Add Folder is opened, so the engine's picker appears instead of the system
        // one.
        Utility.setConfigBool("Android.useSystemFolderPicker", false);
        open("Add Folder");
        open("Internal storage");
        assertTrue(shown().toString(), shown().contains("Internal storage"));
        open("Music");
        open("Use this folder");
        scanned();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void enginePickerAddsDisablesAndForgets() throws Exception {
        addMusicWithEnginePicker();
        // After Use this folder the navigation stack is back on the library preferences page.
        assertTrue(NavStack.StackMain.mTopItem instanceof PrefsLibraryNSI);
        assertTrue(shown().toString(), shown().contains("Internal storage : Music"));
        assertEquals(2, Engine.tracks().size());
        // each row shows the engine's stock image of its kind
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) list().getChildAt(row("Internal storage : Music")
                - list().getFirstVisiblePosition()).findViewById(R.id.imageView)).getDrawable()).getBitmap());
        // The folder's dialog holds the indexing switch; turning it off and dismissing drops the
        // folder's two tracks while the folder stays listed.
        open("Internal storage : Music");
        Switch indexing = dialog().findViewById(R.id.switch_indexing);
        indexing.performClick();
        dialog().dismiss();
        scanned();
        assertEquals(0, Engine.tracks().size());
        open("Internal storage : Music");
        dialog().findViewById(R.id.switch_indexing).performClick();
        // Switching indexing back on and pressing the neutral button rescans, bringing back both
        // tracks.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        scanned();
        assertEquals(2, Engine.tracks().size());
        open("Internal storage : Music");
        // The negative button asks again in a second dialog, whose positive button forgets the
        // folder and its tracks.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        scanned();
        assertFalse(shown().contains("Internal storage : Music"));
        assertEquals(0, Engine.tracks().size());
        // the engine's own folder stays
        open("foobar2000 music folder");
        // For this folder the negative button is GONE rather than disabled.
        assertEquals(android.view.View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void unreadableFolderGoesToTheErrorLog() throws Exception {
        addMusicWithEnginePicker();
        // File.delete removes only empty folders, so files go first, then Mine, then Music,
        // leaving the added folder pointing at a missing path.
        for (File f : mine.listFiles()) f.delete();
        mine.delete();
        new File(storage, "Music").delete();
        open("Rescan All");
        scanned();
        // The rescan's summary counts folders it couldn't read; the error log names the folder as
        // listed and the path it failed on.
        assertTrue(shown().toString(), shown().toString().contains("1 folder could not be read"));
        open("Show Error Log");
        assertTrue(shown().toString(), shown().contains("Internal storage : Music: can't read " + new File(storage, "Music").getPath()));
    }

    @Test
    public void documentsThroughFileSystem() throws Exception {
        Uri tree = LocalDocumentsProvider.treeUri(new File(storage, "Music"));
        // findItem takes the string form of the document URI for the tree's root; later calls pass
        // an Engine handle where this passes 0.
        Object music = FileSystem.findItem(DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)).toString(), 0);
        Object[] children = FileSystem.listContents(music, FileSystem.flagAll, 0);
        // Mine is Music's only entry at this point, so it is children[0].
        assertEquals("Mine", FileSystem.getName(children[0]));
        assertTrue(FileSystem.isFolder(children[0]));
        Object folder = FileSystem.createFolder(music, "New", false, 0);
        Object file = FileSystem.createFile(folder, "notes.txt", "text/plain", false, 0);
        assertTrue(new File(storage, "Music/New/notes.txt").isFile());
        // a name taken already, not to be overwritten: no file
        assertNull(FileSystem.createFile(folder, "notes.txt", "application/binary", false, 0));
        // The refused create left nothing behind, so New holds just notes.txt.
        assertEquals(1, new File(storage, "Music/New").list().length);
        // Opening with "w" yields a ParcelFileDescriptor; the five bytes of hello are written and
        // it is closed before the size is read.
        android.os.ParcelFileDescriptor w = (android.os.ParcelFileDescriptor) FileSystem.open(file, "w", 0);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(w.getFileDescriptor())) { out.write("hello".getBytes()); }
        w.close();
        assertEquals(5, FileSystem.getStats_size(FileSystem.getStats(file, 0)));
        assertTrue(FileSystem.rename(file, "read-me.txt", 0));
        assertTrue(new File(storage, "Music/New/read-me.txt").isFile());
        // The same item, now read-me.txt, moves from New into Mine.
        assertTrue(FileSystem.moveTo(file, folder, children[0], "read-me.txt", 1, 0));
        assertTrue(new File(mine, "read-me.txt").isFile());
        // Errors from FileSystem calls made with handle h land in sink, whose message holds the
        // latest one.
        Engine.ErrorSink sink = new Engine.ErrorSink();
        long h = Engine.newHandle(sink);
        // Mine still holds files, so removing it fails with directory not empty, while the
        // now-empty New goes.
        assertFalse(FileSystem.remove(children[0], true, h));
        assertEquals("directory not empty", sink.message);
        assertTrue(FileSystem.remove(folder, true, h));
        assertNull(FileSystem.findItem(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music/New").toString(), h));
        assertEquals("file not found", sink.message);
        // detectStorage reports one volume.
        assertEquals(1, Utility.detectStorage().length);
    }

    @Test
    public void playlistSavedThroughSaveAs() throws Exception {
        Engine.play(java.util.Arrays.asList(new File(mine, "Tone.wav")), 0);
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        open("Now Playing");
        click("Save");
        // The test makes the target document itself in storage's Music folder through the resolver
        // and returns it as the save picker's result; the written playlist must name Tone's full
        // path.
        Uri made = DocumentsContract.createDocument(activity.getContentResolver(),
                DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:Music"), "audio/x-mpegurl", "mine.m3u8");
        answer(new Intent().setData(made));
        String saved = new String(Files.readAllBytes(new File(storage, "Music/mine.m3u8").toPath()));
        assertTrue(saved, saved.contains(new File(mine, "Tone.wav").getPath()));
    }
}
