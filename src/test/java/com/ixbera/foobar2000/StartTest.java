/*
 * Holds helpers shared by the other tests and two start-up tests. start() prepares host storage
 * and brings MainActivity through setup, addTrack and addTone make files under the app's profile
 * music folder, and texts() collects the visible text. An empty profile is expected to open the
 * first-run wizard and start MainService, while a profile with one track opens the browse root and
 * records that first run is done.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixbera.foobar2000.FirstRun.FirstRunMain;
import com.ixbera.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The last start's activity, for its lifecycle steps. */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * Host storage is prepared before the activity is built; setup() runs create, start and
     * resume, then the looper is idled so posted start-up work finishes before tests look at the
     * screen.
     */
    static MainActivity start() {
        Host.storage(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped along with all its
     * children, so hidden rows never count as shown.
     */
    static List<String> texts(View v) {
        List<String> rv = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return rv;
        if (v instanceof TextView) rv.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rv.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return rv;
    }

    /**
     * Creates an empty file under dataDir/profile/music/album, making the folders as needed; a
     * file that already exists is left as it is.
     */
    static File addTrack(String album, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getApplicationInfo().dataDir + "/profile/music/" + album);
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    /** A PCM .wav file: a 440 Hz tone, 8000 Hz mono 16-bit. */
    static File addTone(String album, String name, int seconds) throws Exception { return addTone(album, name, seconds, 8000); }
    /**
     * Writes the 44-byte RIFF/WAVE header and then the samples: RIFF size is 36 plus the data
     * bytes, format 1 is PCM, with 1 channel, byte rate rate*2, block align 2 and 16 bits. For 2
     * seconds at 8000 Hz that gives 16000 samples, 32000 data bytes and a 32044-byte file.
     */
    static File addTone(String album, String name, int seconds, int rate) throws Exception {
        File f = addTrack(album, name);
        int samples = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        // An amplitude of 8000 stays well inside the signed 16-bit range.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        java.nio.file.Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void newProfileShowsFirstRunWizard() {
        MainActivity activity = start();
        assertTrue(NavStack.StackMain.mTopItem instanceof FirstRunMain);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Choose a theme:"));
        // Starting the activity is also expected to start MainService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void libraryShowsBrowseRoot() throws Exception {
        addTrack("Blue Album", "Song One.mp3");
        MainActivity activity = start();
        // On failure the message shows the top item and the engine's console lines.
        assertTrue(String.valueOf(NavStack.StackMain.mTopItem) + java.util.Arrays.toString(Engine.consoleLines()), NavStack.StackMain.mTopItem instanceof BrowseNSI);
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Library") && shown.contains("Albums"));
        assertTrue(Utility.getConfigBool("Android.firstRunDone", false));
    }
}
