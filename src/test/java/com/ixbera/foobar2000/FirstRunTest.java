/*
 * Walks the first-run wizard and the TuneFUSION pages as a user would, checking which NavStack
 * page is on top after each step and what ends up in config and on disk. peer() prepares a folder
 * with two tones and writes the peer's name, pass code and folder to config before the app starts,
 * so discovery and pairing have something to find. done() checks that the last wizard page leads
 * to the browse root with two pager pages and records the first run as finished.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.ixbera.foobar2000.FirstRun.FirstRunChooseFolders;
import com.ixbera.foobar2000.FirstRun.FirstRunDone;
import com.ixbera.foobar2000.FirstRun.FirstRunMusic;
import com.ixbera.foobar2000.TuneFUSION.DiscoveryView;
import com.ixbera.foobar2000.TuneFUSION.MainView;
import com.ixbera.foobar2000.TuneFUSION.PairingView;
import com.ixbera.foobar2000.TuneFUSION.UnpairView;
import com.ixbera.standin.Host;
import com.ixbera.standin.LocalDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The first-run wizard and TuneFUSION. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends UserSteps {
    /**
     * Turns seconds into milliseconds of looper time; 1.1 becomes 1100 ms.
     */
    static void later(double seconds) { ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS); }

    /** The stand-in peer: a computer that sends two tracks. */
    static File peer() throws Exception {
        // The tones are made in folder x and moved into pc/Album under the cache directory.
        // cfgPeerFolder gets the parent, pc, so the peer offers the Album folder.
        File from = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pc/Album");
        from.mkdirs();
        StartTest.addTone("x", "One.wav", 1).renameTo(new File(from, "One.wav"));
        StartTest.addTone("x", "Two.wav", 1).renameTo(new File(from, "Two.wav"));
        Utility.setConfigString(Engine.cfgPeerName, "Studio PC");
        Utility.setConfigString(Engine.cfgPeerPassCode, "1234");
        Utility.setConfigString(Engine.cfgPeerFolder, from.getParent());
        return from;
    }

    void done() {
        assertTrue(NavStack.StackMain.mTopItem instanceof FirstRunDone);
        click("Next");
        assertTrue(NavStack.StackMain.mTopItem instanceof BrowseNSI);
        assertTrue(shown().contains("Library"));
        // The browse root's ViewPager is expected to hold two pages.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(Utility.getConfigBool("Android.firstRunDone", false));
    }

    @Test
    public void themeThenSkip() {
        activity = StartTest.start();
        click("Dark");
        // The field is read again from MainActivity.instance after the theme choice, so later
        // clicks reach the current activity.
        assertTrue(Utility.isThemeBlack());
        activity = MainActivity.instance;
        click("Next");
        assertTrue(NavStack.StackMain.mTopItem instanceof FirstRunMusic);
        click("Skip");
        click("Next");
        assertTrue(NavStack.StackMain.mTopItem instanceof BrowseNSI);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // the next start goes straight to the browse root
        activity.finish();
        activity = StartTest.start();
        assertTrue(NavStack.StackMain.mTopItem instanceof BrowseNSI);
    }

    @Test
    public void musicOnDevice() {
        activity = StartTest.start();
        // From the theme page, Next leads to the music choice, and Next again with the default
        // choice leads to the library folder settings.
        click("Next");
        click("Next");
        assertTrue(NavStack.StackMain.mTopItem instanceof PrefsLibraryNSI);
        assertTrue(shown().contains("Add Folder"));
        click("Next");
        done();
    }

    @Test
    public void transferByFtp() {
        activity = StartTest.start();
        click("Next");
        click("Transfer music from a computer");
        click("Next");
        click("FTP server");
        click("Next");
        assertTrue(NavStack.StackMain.mTopItem instanceof FirstRunChooseFolders);
        assertTrue(shown().contains("foobar2000 music folder"));
        click("Next");
        assertTrue(NavStack.StackMain.mTopItem instanceof FTPServerPage);
        click("Next");
        // The line right after All set must explain how to reach the FTP Server.
        assertTrue(shown().toString(), shown().get(shown().indexOf("All set") + 1).startsWith("You can access the FTP Server"));
        done();
    }

    @Test
    public void transferByTuneFusion() throws Exception {
        peer();
        activity = StartTest.start();
        click("Next");
        click("Transfer music from a computer");
        click("Next");
        click("Next");
        assertTrue(NavStack.StackMain.mTopItem instanceof DiscoveryView);
        // 1.1 seconds of looper time are expected to let discovery find the peer and move on to a
        // PairingView that shows its name.
        later(1.1);
        assertTrue(NavStack.StackMain.mTopItem instanceof PairingView);
        assertTrue(shown().contains("Studio PC"));
        click("Pair");
        assertTrue(NavStack.StackMain.mTopItem instanceof MainView);
        click("Next");
        done();
    }

    @Test
    public void tuneFusionPassCodeSyncAndUnpair() throws Exception {
        peer();
        StartTest.addTrack("Mine", "Mine.mp3");
        activity = StartTest.start();
        click("Tools");
        open("TuneFUSION");
        click("Use pass code");
        assertTrue(NavStack.StackMain.mTopItem instanceof PairingView);
        type(R.id.editPasscode, "9999");
        // A wrong pass code keeps Pair disabled; the code peer() stored, 1234, enables it.
        assertFalse(activity.findViewById(R.id.passCodePair).isEnabled());
        type(R.id.editPasscode, "1234");
        assertTrue(activity.findViewById(R.id.passCodePair).isEnabled());
        // the files go into a folder picked through the system picker
        File chosen = new File(Host.root(RuntimeEnvironment.getApplication()), "Music/From PC");
        chosen.mkdirs();
        // With the permission prompt off, Choose folder is expected to go straight to the picker,
        // which answer() replies to with a tree URI for Music/From PC.
        Utility.setConfigBool(Utility.cfgPromptForPermissions, false);
        click("Choose folder");
        answer(new android.content.Intent().setData(LocalDocumentsProvider.treeUri(chosen)));
        assertTrue(shown().toString(), shown().contains("Selected folder: Internal storage : Music/From PC"));
        click("Pair");
        assertTrue(NavStack.StackMain.mTopItem instanceof MainView);
        assertTrue(shown().contains("Studio PC"));
        // The sync gets 1.6 seconds, after which the peer's Album folder must be copied under the
        // chosen folder.
        later(1.6);
        File dest = new File(chosen, "Album");
        assertTrue(new File(dest, "One.wav").isFile() && new File(dest, "Two.wav").isFile());
        assertTrue(shown().toString(), shown().contains("Up to date with Studio PC"));
        click("Remove pairing");
        assertTrue(NavStack.StackMain.mTopItem instanceof UnpairView);
        ((Switch) activity.findViewById(R.id.switchClearFolder)).setChecked(true);
        // With the clear-folder switch on, this removal also deletes the synced files.
        click("Remove pairing");
        // Polls in real time for up to five seconds, sleeping and idling each round, for work that
        // idling alone does not finish.
        long end = System.currentTimeMillis() + 5000;
        while (!shown().contains("Pairing has been removed.") && System.currentTimeMillis() < end) { Thread.sleep(10); idle(); }
        assertTrue(shown().toString(), shown().contains("Pairing has been removed.") && shown().contains("Deleted."));
        // After another 1.6 seconds the page is expected to return to MainView, now showing not
        // paired.
        later(1.6);
        assertTrue(NavStack.StackMain.mTopItem instanceof MainView);
        assertTrue(shown().contains("<not paired>"));
        assertFalse(shown().toString(), shown().contains("Up to date with Studio PC"));
        assertFalse(new File(dest, "One.wav").exists());
    }
}
