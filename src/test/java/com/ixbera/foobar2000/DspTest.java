/*
 * Exercises the DSP Manager chain, the DSP configuration pages and the ReplayGain pages through
 * the same user steps. Results are read back from Engine's DSP entries, from config and from
 * preset files. Each test starts with two one-second tones in a Tones folder and the Tools page
 * open. Engine settings are read only after later() has advanced the main looper by 300 ms, which
 * gives delayed writes time to land.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The DSP chain, the DSP pages, ReplayGain. */
@RunWith(RobolectricTestRunner.class)
public class DspTest extends UserSteps {
    File low, high;

    @Before
    public void tools() throws Exception {
        low = StartTest.addTone("Tones", "Low.wav", 1);
        high = StartTest.addTone("Tones", "High.wav", 1);
        activity = StartTest.start();
        click("Tools");
    }

    /** A user's drag of a seek bar to a step. */
    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    /**
     * 300 ms of looper time, after which the tests expect pending settings to have been written.
     */
    static void later() { ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); }

    void configure(String dsp) {
        // row(dsp) gives an adapter position; subtracting the first visible position turns it into
        // a child index of the ListView.
        list().getChildAt(row(dsp) - list().getFirstVisiblePosition()).findViewById(R.id.configure).performClick();
        idle();
    }

    void back() {
        activity.onBackPressed();
        idle();
    }

    String label(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /** The picker answers with a file the user chose. */
    void pick(File f) {
        // The page started its file chooser for a result. Answering with RESULT_OK and a file URI
        // is how the save and load steps get their file.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    @Test
    public void chainAddReorderDisable() {
        open("DSP Manager");
        open("Equalizer");
        open("Crossfade");
        // Opening a DSP row switches it on, so Equalizer and Crossfade lead the chain enabled
        // while entry 2 is not.
        assertTrue(Engine.dsp(0).enabled && Engine.dsp(1).enabled && !Engine.dsp(2).enabled);
        // Up on Crossfade moves it above Equalizer, to position 0.
        list().getChildAt(row("Crossfade")).findViewById(R.id.btnUp).performClick();
        idle();
        assertEquals("Crossfade", Engine.dsp(0).name);
        assertEquals("Equalizer", Engine.dsp(1).name);
        // Opening Crossfade again turns it off, and its row's switch follows.
        open("Crossfade");
        assertFalse(Engine.dsp(0).enabled);
        assertFalse(((Switch) list().getChildAt(0).findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void equalizerKeepsBandsAndPresets() throws Exception {
        open("DSP Manager");
        configure("Equalizer");
        // Step 25 stores 5 and step 12 later stores −8, so band steps map to gains as step − 20:
        // 41 steps span −20 to 20.
        drag(((android.view.ViewGroup) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.slider), 25);
        later();
        assertEquals("5", Engine.dsp(0).settings.get("band-0"));
        back();
        configure("Equalizer");
        SeekBar first = ((android.view.ViewGroup) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.slider);
        assertEquals(25, first.getProgress());
        // a band's slider takes the page's width, room for a finger to set 41 steps
        assertTrue(first.getWidth() > activity.findViewById(R.id.list).getRootView().getWidth() / 2);
        File preset = new File(activity.getCacheDir(), "preset.feq");
        click("Save");
        pick(preset);
        // The saved preset's first line holds band 0's value.
        assertEquals("5", Files.readAllLines(preset.toPath()).get(0));
        // A preset is read as ten lines, one per band with band 0 first, so this file sets band 0
        // to −3 and band 9 to 7.
        Files.write(preset.toPath(), "-3\n0\n0\n0\n0\n0\n0\n0\n0\n7\n".getBytes());
        click("Load");
        pick(preset);
        assertEquals("-3", Engine.dsp(0).settings.get("band-0"));
        assertEquals("7", Engine.dsp(0).settings.get("band-9"));
        // a file that is no preset changes nothing
        Files.write(preset.toPath(), "bass boost\n".getBytes());
        click("Load");
        pick(preset);
        assertEquals("Not a foobar2000 equalizer preset file.", ShadowToast.getTextOfLatestToast());
        assertEquals("-3", Engine.dsp(0).settings.get("band-0"));
        click("Reset");
        assertEquals("0", Engine.dsp(0).settings.get("band-0"));
        // a drag just before the page closes is kept
        drag(((android.view.ViewGroup) activity.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.slider), 12);
        back();
        later();
        assertEquals("-8", Engine.dsp(0).settings.get("band-1"));
    }

    @Test
    public void crossfadeAndGenericPagesKeepValues() {
        open("DSP Manager");
        configure("Crossfade");
        // The label is expected to read 2000 ms as soon as the drag ends, while the engine value
        // appears only after later().
        drag(activity.findViewById(R.id.slider), 18);
        assertEquals("2000 ms", label(R.id.label));
        later();
        assertEquals("2000", Engine.dsp(1).settings.get("value"));
        back();
        configure("Crossfade");
        assertEquals("2000 ms", label(R.id.label));
        back();
        configure("Stereo Width");
        assertTrue(shown().contains("DSP : Stereo Width"));
        // Step 30 is expected to store a width of 150. swap is checked after back(), so it must be
        // written by the time the page closes.
        drag(activity.findViewById(R.id.slider), 30);
        ((Switch) activity.findViewById(R.id.toggle)).performClick();
        later();
        assertEquals("150", Engine.dsp(6).settings.get("width"));
        back();
        assertEquals("1", Engine.dsp(6).settings.get("swap"));
        configure("Stereo Width");
        assertTrue(shown().contains("150%"));
        assertTrue(((Switch) activity.findViewById(R.id.toggle)).isChecked());
        back();
        // a rate the resampler page doesn't list stays until the user picks one
        Engine.dsp(3).settings.put("rate", "50000");
        configure("Resampler");
        later();
        assertEquals("50000", Engine.dsp(3).settings.get("rate"));
        ((android.widget.Spinner) activity.findViewById(R.id.spinner)).setSelection(7);
        // Spinner entry 7 is expected to be 48000; choosing it replaces the unlisted rate.
        later();
        assertEquals("48000", Engine.dsp(3).settings.get("rate"));
    }

    @Test
    public void replayGainModesAndPreamp() {
        open("ReplayGain");
        // The source mode button offers a list; picking Album is expected to store 2 in
        // cfgRGSource.
        activity.findViewById(R.id.sourceModeBtn).performClick();
        idle();
        open("Album");
        assertEquals("Album", label(R.id.sourceMode));
        assertEquals(2, Utility.getConfigInt(Engine.cfgRGSource, 0));
        // Preamp step 150 reads +3.0 dB, Engine.preamp returns 3.0 for it, and the bar shows 150
        // again when the page is reopened.
        drag(activity.findViewById(R.id.preamp1), 150);
        assertEquals("+3.0 dB", label(R.id.preampLabel1));
        assertEquals(3.0f, Engine.preamp(Engine.cfgRGPreamp1), 0.01f);
        back();
        open("ReplayGain");
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.preamp1)).getProgress());
    }

    @Test
    public void replayGainScanMeasuresAndCancels() {
        open("ReplayGain Scanner");
        // Cancel pressed straight away leaves items waiting, shows Cancelled and disables the
        // button.
        click("Cancel");
        assertTrue(shown().toString(), shown().contains("Cancelled") && shown().contains("waiting"));
        assertFalse(activity.findViewById(R.id.cancel).isEnabled());
        back();
        open("ReplayGain Scanner");
        // Reopening starts a fresh scan; 1.5 seconds of looper time are enough for both tones to
        // finish, and the gain and peak line is checked.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(shown().toString(), shown().contains("Done") && shown().contains("2 of 2"));
        assertTrue(shown().toString(), shown().contains("gain -2.74 dB, peak 0.244"));
    }
}
