/*
 * Drives the settings, permissions, UPnP and Now Playing pages through UserSteps helpers on a
 * Robolectric activity, checking both what the screen lists and what lands in the config store.
 * Each test begins at the tools page that tools() opens after adding one track. Dialogs are
 * answered through the latest AlertDialog that was shown. Config reads pass a default, so an
 * assert that equals that default holds whether the value was kept or never written. Engine's
 * handle map is read by reflection to confirm that closing the settings page drops its option
 * list.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Settings, permissions, UPnP; each opened from the tools root. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends UserSteps {
    /**
     * Runs before each test. The added track gives the library content, so start() lands on the
     * browse root rather than the first-run wizard that StartTest expects for an empty profile,
     * and Tools can then be clicked there.
     */
    @Before
    public void tools() throws Exception {
        StartTest.addTrack("Album", "Song.mp3");
        activity = StartTest.start();
        click("Tools");
    }

    /**
     * Robolectric keeps only the most recently shown dialog, so this must be called after the step
     * that opens a dialog and before another one appears.
     */
    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Presses the positive button, then idles so the dialog's result is applied before the next
     * assert reads config or screen text.
     */
    void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Option lists the engine holds for the Java side. */
    static long optionLists() {
        // Reads the private static handles map of Engine by reflection; each value has an obj
        // field with the Java object behind a handle, and only those holding an Engine.OptionList
        // are counted.
        java.util.Map<Long, Object> handles = org.robolectric.util.ReflectionHelpers.getStaticField(Engine.class, "handles");
        return handles.values().stream().filter(r -> org.robolectric.util.ReflectionHelpers.getField(r, "obj") instanceof Engine.OptionList).count();
    }

    @Test
    public void settingsToggleSearchChooseAndEdit() {
        // opened and closed, the page holds no option list
        long lists = optionLists();
        open("Settings");
        activity.onBackPressed();
        idle();
        // The count taken before opening must match the count after back, so a list made for the
        // page does not outlive it.
        assertEquals(lists, optionLists());
        open("Settings");
        assertTrue(shown().contains("Back"));
        // Toggling the row stores the flag as false, read here with true as its default, and the
        // page's own Back buttons disappear at once.
        open("Show back buttons");
        assertFalse(Utility.getConfigBool(NavStackItemLite.cfgShowBackButtons, true));
        assertFalse(shown().toString(), shown().contains("Back"));
        // Search filters rows by text and keeps the group header of a match, while Theme, which
        // does not match, is hidden; clearing the box brings every row back before Theme is
        // opened.
        type(R.id.searchBox, "help");
        assertTrue(shown().toString(), shown().contains("Show help buttons") && shown().contains("Interface") && !shown().contains("Theme"));
        type(R.id.searchBox, "");
        open("Theme");
        // Clicks the second entry of the theme list; the asserts below expect it to store
        // Default:Black.
        dialog().getListView().performItemClick(null, 1, 1);
        ok();
        assertEquals("Default:Black", Utility.getConfigString("UI.skinPath", ""));
        assertTrue(Utility.isThemeBlack());
        // After the theme change the test goes on with whichever activity MainActivity.instance
        // holds.
        activity = MainActivity.instance;
        row("Playback options");
        click("Open");
        open("Seek step");
        // Non-numeric input leaves the seek step at 10, which is also the default of the read.
        findEdit(dialog().getWindow().getDecorView()).setText("ten");
        ok();
        assertEquals(10, Utility.getConfigInt(Engine.cfgSeekStep, 10));
        open("Seek step");
        // An input of 500 is expected to be stored as 60 and shown as 60 s in the row.
        findEdit(dialog().getWindow().getDecorView()).setText("500");
        ok();
        assertEquals(60, Utility.getConfigInt(Engine.cfgSeekStep, 10));
        assertTrue(shown().toString(), shown().contains("60 s"));
        open("Volume when quietened");
        ((SeekBar) dialog().findViewById(R.id.slider)).setProgress(10);
        // Slider progress 10 is expected to be stored as a quieten volume of 50.
        ok();
        assertEquals(50, Utility.getConfigInt(Engine.cfgQuieten, 25));
        // Reset puts the seek step back to the value it had before these edits.
        click("Reset");
        assertEquals(10, Utility.getConfigInt(Engine.cfgSeekStep, 10));
    }

    @Test
    public void filePickerAndTextEditRows() {
        open("Settings");
        open("Choose");
        // Choose starts an activity for result; the test takes that intent and feeds back a
        // content URI as if a picture had been picked.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://com.example.pictures/cover.jpg");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The picked URI is stored as its string form as the default cover and shown on the
        // settings page.
        assertEquals(picked.toString(), Utility.getConfigString(Engine.cfgDefaultCover, ""));
        assertTrue(shown().toString(), shown().contains(picked.toString()));
        row("UPnP servers");
        click("Edit");
        // Edit on the UPnP servers row pushes a text editor page, into which two servers are
        // typed, one per line.
        assertTrue(NavStack.StackMain.mTopItem instanceof PrefsTextEdit);
        type(R.id.textEdit, "http://192.0.2.1:8200\nhttp://192.0.2.2:8200");
        // Two backs leave the editor and then the settings page, returning to the tools root; the
        // UPnP page then lists the second typed server, so the edited text was kept.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        open("UPnP");
        assertTrue(shown().toString(), shown().contains("http://192.0.2.2:8200"));
    }

    @Test
    public void permissionGrantShowsGranted() throws Exception {
        // The file is made under the test host's shared storage root, not the app profile, so
        // finding it in the library after the grant shows the shared Music folder was added.
        File shared = new File(com.ixbera.standin.Host.root(RuntimeEnvironment.getApplication()), "Music/Shared/Tune.mp3");
        shared.getParentFile().mkdirs();
        shared.createNewFile();
        open("Permissions");
        click("Read storage");
        // Read storage must request exactly this permission; the grant is then applied to the
        // shadow application and reported back with request code 1.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(activity.findViewById(R.id.grantReadExternalStorage).isEnabled());
        assertTrue(shown().contains("Granted"));
        // The grant is expected to leave two library folders.
        assertEquals(2, Engine.folders(false).size());
        // the shared storage's Music folder joins the library
        assertTrue(Engine.tracks().contains(shared));
    }

    @Test
    public void allFilesAccessGrantedInSettingsShows() {
        // All-files access starts denied, so the button opens the system settings screen for that
        // permission.
        allFilesAccess(android.app.AppOpsManager.MODE_IGNORED);
        open("Permissions");
        click("All files access");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Access is switched to allowed before the result comes back; the activity then disables
        // the button and the library holds two folders.
        allFilesAccess(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertFalse(activity.findViewById(R.id.grantFullStorageAccess).isEnabled());
        assertEquals(2, Engine.folders(false).size());
    }

    @Test
    public void upnpServersAreKept() {
        open("UPnP");
        // The added server is checked again after leaving and reopening the page; removing it must
        // then leave the stored server list as an empty string.
        type(R.id.editAddServer, "http://192.0.2.7:8200");
        click("Add");
        assertTrue(shown().contains("http://192.0.2.7:8200"));
        activity.onBackPressed();
        idle();
        open("UPnP");
        assertTrue(shown().contains("http://192.0.2.7:8200"));
        click("Remove");
        assertFalse(shown().contains("http://192.0.2.7:8200"));
        assertEquals("", Utility.getConfigString(Engine.cfgUPnP, ""));
    }

    @Test
    public void choicesShownOnTheirOwnSortNowPlaying() throws Exception {
        // The queue starts in B, A order with B playing at index 0; back returns to the tools
        // root, where Now Playing is opened.
        java.io.File b = StartTest.addTrack("Album", "B.mp3"), a = StartTest.addTrack("Album", "A.mp3");
        Engine.rescanNow();
        Engine.play(java.util.Arrays.asList(b, a), 0);
        activity.onBackPressed();
        idle();
        open("Now Playing");
        click("Sort");
        // The first sort choice is expected to reorder the queue to A, B, while B stays the
        // playing track even though its index moves.
        dialog().getListView().performItemClick(null, 0, 0);
        ok();
        assertEquals(java.util.Arrays.asList(a, b), Engine.queue);
        assertEquals(b, Engine.nowPlaying());
    }
}
