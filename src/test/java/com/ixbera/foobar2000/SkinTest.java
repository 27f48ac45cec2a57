/*
 * Renders the skinned and dim playback pages into bitmaps and checks pixels, drives them with
 * synthetic touches and long-click menus, and exercises image loading, resizing and caching.
 * playing() writes two 2-second tones, stores the theme and page flags before start(), queues High
 * then Low and switches to playback, so each page test begins with High playing. Skin geometry
 * comes from the last entry of Engine.skins, and the tests read it after draw() has laid the view
 * out at 480 by 800. Image tests poll the main looper with short sleeps for up to 5 seconds,
 * because pictures arrive later.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The skinned and dim playback pages, and images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinTest {
    /**
     * The two tones made by playing(); High is queued first, so it is the track playing when each
     * test begins.
     */
    File low, high;

    /**
     * Config is written before start(), so the activity is created with the theme and page choices
     * already stored.
     */
    MainActivity playing(boolean skinned, boolean dim) throws Exception {
        low = StartTest.addTone("Tones", "Low.wav", 2);
        high = StartTest.addTone("Tones", "High.wav", 2);
        // the dim page on the phone's default theme, the skinned one on black
        Utility.setConfigString("UI.skinPath", dim ? "Default:White" : "Default:Black");
        Utility.setConfigBool(MainActivity.keyUseSkinnedScreen, skinned);
        Utility.setConfigBool(MainActivity.keyUseDimScreen, dim);
        MainActivity a = StartTest.start();
        Engine.play(Arrays.asList(high, low), 0);
        // The main looper is idled so the playback page is built before the test looks for it.
        a.switchToPlayback();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Measures with EXACTLY specs and lays the view out at 480 by 800, the same size as the bitmap
     * it draws into, so view coordinates read as pixel positions. A PNG copy is written under
     * target, which must already exist relative to the working directory.
     */
    static Bitmap draw(View v, String png) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/" + png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return b;
    }

    /**
     * Down time and event time are both now, with meta state 0; each call sends one event, so a
     * tap needs a DOWN followed by an UP.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void skinnedPageDrawsAndTapsPause() throws Exception {
        MainActivity a = playing(true, false);
        PlaybackViewSkinned view = PlaybackViewSkinned.instance();
        Bitmap b = draw(view, "skinned.png");
        Engine.Skin skin = Engine.skins.get(Engine.skins.size() - 1);
        // The corner pixel is background, black under Default:Black; the pixel just inside the
        // slider's left edge is expected to be the knob colour, since playback has only just
        // begun.
        assertEquals(Color.BLACK, b.getPixel(2, 2));
        int knob = b.getPixel(skin.slider.left + 1, skin.slider.centerY());
        assertEquals(Color.rgb(0x33, 0x99, 0xFF), knob);
        // Any non-black pixel in the first 60 columns between titleY and textY counts as drawn
        // title text.
        boolean title = false;
        for (int x = skin.slider.left; x < skin.slider.left + 60; x++) {
            for (int y = skin.titleY; y < skin.textY; y++) if (b.getPixel(x, y) != Color.BLACK) title = true;
        }
        assertTrue("the title is drawn", title);
        // A full down and up on controls[1] is expected to pause playback.
        touch(view, MotionEvent.ACTION_DOWN, skin.controls[1].centerX(), skin.controls[1].centerY());
        touch(view, MotionEvent.ACTION_UP, skin.controls[1].centerX(), skin.controls[1].centerY());
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.paused);
    }

    @Test
    public void sliderDragSeeksAndNextControl() throws Exception {
        playing(true, false);
        PlaybackViewSkinned view = PlaybackViewSkinned.instance();
        draw(view, "skinned.png");
        Engine.Skin skin = Engine.skins.get(Engine.skins.size() - 1);
        touch(view, MotionEvent.ACTION_DOWN, skin.slider.left + 1, skin.slider.centerY());
        // Dragging from the slider's left edge to half its width seeks to half of the 2-second
        // track, 1000 ms, which the assert allows within 50 ms.
        touch(view, MotionEvent.ACTION_MOVE, skin.slider.left + skin.slider.width() / 2f, skin.slider.centerY());
        touch(view, MotionEvent.ACTION_UP, skin.slider.left + skin.slider.width() / 2f, skin.slider.centerY());
        assertTrue("" + Engine.position(), Math.abs(Engine.position() - 1000) < 50);
        // sliderHitTest is checked directly at the slider centre, in the view's coordinates.
        assertTrue(view.sliderHitTest(skin.slider.centerX(), skin.slider.centerY()));
        touch(view, MotionEvent.ACTION_DOWN, skin.controls[2].centerX(), skin.controls[2].centerY());
        // released off the control: nothing runs
        touch(view, MotionEvent.ACTION_UP, skin.controls[1].centerX(), skin.controls[1].centerY());
        assertEquals(high, Engine.nowPlaying());
        // A press that starts and ends on controls[2] moves on to the next queued track, Low.
        touch(view, MotionEvent.ACTION_DOWN, skin.controls[2].centerX(), skin.controls[2].centerY());
        touch(view, MotionEvent.ACTION_UP, skin.controls[2].centerX(), skin.controls[2].centerY());
        assertEquals(low, Engine.nowPlaying());
    }

    @Test
    public void dimPageShowsTextAndItsMenuActs() throws Exception {
        MainActivity a = playing(false, true);
        // The dim page's text view shows the playing track's title, High for High.wav.
        assertEquals("High", ((TextView) a.findViewById(R.id.now_playing)).getText().toString());
        Bitmap b = draw((View) a.findViewById(R.id.now_playing).getParent(), "dim.png");
        // Counts pixels whose luminance is above 0.5; more than 100 is taken as a visible clock
        // and title.
        int lit = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) if (Color.luminance(b.getPixel(x, y)) > 0.5f) lit++;
        }
        assertTrue("the clock and the title show on the black page", lit > 100);
        // Each long click opens a fresh menu whose first item toggles, Pause while playing and
        // then Resume once paused, so after the loop playback runs again.
        String[] expected = {"Pause", "Resume"};
        for (String item : expected) {
            a.findViewById(R.id.now_playing).getRootView().findViewById(R.id.systemtime);
            View root = (View) a.findViewById(R.id.now_playing).getParent();
            root.performLongClick();
            ShadowLooper.idleMainLooper();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(item, String.valueOf(menu.getItemAtPosition(0)));
            menu.performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(Engine.playing && !Engine.paused);
        // The fragment is kept before it is closed so its fields can still be checked once its
        // view is gone.
        DimScreenFragment dim = (DimScreenFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DimScreenFragment).findFirst().get();
        View root = (View) a.findViewById(R.id.now_playing).getParent();
        root.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second menu item leaves the dim page: now_playing is no longer found, and either the
        // plain or the skinned playback page is shown instead.
        menu.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(null, a.findViewById(R.id.now_playing));
        // the dim page's view is gone, and with it its watcher and clock
        assertTrue(dim.m_statusWatcher == null && dim.m_timer == null);
        assertTrue(a.findViewById(R.id.labelTitle) != null || PlaybackViewSkinned.instance() != null);
    }

    @Test
    public void albumPictureLoadedResizedAndKept() throws Exception {
        // A 300 by 200 red JPEG is written as cover.jpg beside the first album's track.
        File one = StartTest.addTrack("Blue Album", "One.mp3");
        Bitmap cover = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(one.getParentFile(), "cover.jpg"))) {
            cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // an album without a picture shows the default cover picture chosen in the settings
        StartTest.addTrack("Green Album", "Two.mp3");
        // The same bitmap, now green, is saved as a PNG in the cache folder and set by file URI as
        // the default cover, for the second album, which has no picture of its own.
        File chosen = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "chosen.png");
        cover.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Utility.setConfigString(Engine.cfgDefaultCover, android.net.Uri.fromFile(chosen).toString());
        MainActivity a = StartTest.start();
        UserSteps steps = new UserSteps() { };
        steps.activity = a;
        steps.open("Albums");
        // Polls for up to 5 seconds, sleeping 10 ms and idling the main looper each round, until
        // both grid cells have an image view with a drawable.
        long end = System.currentTimeMillis() + 5000;
        android.widget.ImageView icon;
        do {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            icon = steps.list().getChildAt(0).findViewById(R.id.imageView);
        } while ((icon.getDrawable() == null || steps.list().getChildAt(1).findViewById(R.id.imageView) == null
                || ((android.widget.ImageView) steps.list().getChildAt(1).findViewById(R.id.imageView)).getDrawable() == null) && System.currentTimeMillis() < end);
        // The first cell's bitmap is expected to match the cell width, so its middle is at half
        // the cell; the red check uses ranges because JPEG does not keep colours exactly.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap();
        // a grid icon is as wide as its cell
        int cell = steps.list().getChildAt(0).getLayoutParams().width;
        assertEquals(cell, shown.getWidth());
        int middle = shown.getPixel(cell / 2, cell / 2);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60);
        Bitmap other = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) steps.list().getChildAt(1).findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // The second album shows the chosen default picture, and its PNG keeps the green exactly.
        assertEquals(Color.GREEN, other.getPixel(cell / 2, cell / 2));
        // After both albums are shown, exactly one file is expected in the profile's thumbs
        // folder.
        assertEquals(1, new File(Engine.profilePath(), "thumbs").listFiles().length);
    }

    @Test
    public void imageToolsDecodeResizeSave() throws Exception {
        StartTest.start();
        File pic = new File(Engine.profilePath(), "pic.png");
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Saves a blank 300 by 200 bitmap to a path in the profile, which exists once start() has
        // run.
        assertTrue(ImageTools.saveImage(source, pic.getPath(), -1));
        ImageLoadArgs args = ImageLoadArgs.createWithSize(64, 64);
        // Decoding with a 64 by 64 request still reports the source size, 300 by 200, back through
        // args.
        Bitmap decoded = ImageTools.bitmapFromPath(pic.getPath(), args);
        assertEquals(300, args.getWidth());
        assertEquals(200, args.getHeight());
        long id = GlobalRefManager.add(decoded);
        // Resizing registers the result under a new handle, not the input's id, and the resolved
        // bitmap is 32 wide.
        long resized = ImageTools.resizeBitmap2(id, 32, 16);
        assertNotEquals(id, resized);
        assertEquals(32, ((Bitmap) GlobalRefManager.resolve(resized)).getWidth());
        // For a 4000 by 3000 source and a 500 by 500 target, the expected sample size is 6.
        assertEquals(6, ImageTools.calcSampleSize(4000, 3000, 500, 500));
        // An unknown stock name gives handle 0, while a known one gives a nonzero handle.
        assertEquals(0, ImageTools.loadImageNamed2("no-such-picture", 16, 16));
        assertNotEquals(0, ImageTools.loadImageNamed2("album-art-stub", 16, 16));
        // the playback page's stock art comes through LoadBitmapAsync
        Bitmap[] stub = new Bitmap[1];
        Utility.LoadBitmapAsync("stockimage://album-art-stub", 16, 16, bmp -> stub[0] = bmp);
        // Polls up to 5 seconds for the callback, sleeping 10 ms and idling the main looper each
        // round.
        for (long until = System.currentTimeMillis() + 5000; stub[0] == null && System.currentTimeMillis() < until; ShadowLooper.idleMainLooper()) Thread.sleep(10);
        assertEquals(16, stub[0].getWidth());
        // the notification's and widgets' picture: while a track plays, none once stopped
        Engine.play(Arrays.asList(StartTest.addTrack("Art", "One.mp3")), 0);
        // currentImage returns a handle, released once checked; after userStop the same call
        // returns 0.
        long art = MainNotification.InfoWatcher(RuntimeEnvironment.getApplication()).currentImage(64);
        assertNotEquals(0, art);
        Utility.release(art);
        foobar2000instance.instance.userStop();
        assertEquals(0, MainNotification.InfoWatcher(RuntimeEnvironment.getApplication()).currentImage(64));
    }
}
