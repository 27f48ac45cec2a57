/*
 * Checks playback across the playback page, MainService's media session and notification, the
 * open-with activity, audio output and the engine's user commands. Each test calls start(), which
 * writes two two-second tones in Tones and an mp3 in Songs, turns off the skinned screen and
 * starts the activity; service() brings MainService up by hand. The main looper is paused, so
 * tests move time with advance or idle the looper after each action before checking. The session's
 * state, metadata and callback are reached through ReflectionHelpers reads of the compat library's
 * private fields.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Playback. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Filled by start(): low and high last 2 s each, while song's length is unknown to the engine,
     * as the later checks show.
     */
    File low, high, song;

    MainActivity start() throws Exception {
        low = StartTest.addTone("Tones", "Low.wav", 2);
        high = StartTest.addTone("Tones", "High.wav", 2);
        song = StartTest.addTrack("Songs", "Song.mp3");
        // Set before start() so the plain playback page with these labels and buttons is built.
        Utility.setConfigBool(MainActivity.keyUseSkinnedScreen, false);
        return StartTest.start();
    }

    /**
     * Moves the paused main looper's clock ahead by ms and runs tasks due by then.
     */
    static void advance(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static MainService service() {
        // Robolectric creates the service; it is then started by hand and the looper idled so its
        // setup posts run.
        MainService s = Robolectric.buildService(MainService.class, new Intent("com.ixbera.service.start")).create().get();
        s.onStartCommand(new Intent("com.ixbera.service.start"), 0, 1);
        ShadowLooper.idleMainLooper();
        return s;
    }

    /** What the service's media session holds, and the callback the system calls. */
    static Object sessionImpl(MainService s) {
        // mMediaSession is MainService's field and mImpl the compat session's implementation,
        // which holds state, metadata and callback.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(s, "mMediaSession"), "mImpl");
    }
    static MediaSessionCompat.Callback sessionCallback(MainService s) {
        return ReflectionHelpers.callInstanceMethod(sessionImpl(s), "getCallback");
    }
    static PlaybackStateCompat sessionState(MainService s) { return ReflectionHelpers.getField(sessionImpl(s), "mPlaybackState"); }

    @Test
    public void playbackPageShowsAndControlsTrack() throws Exception {
        MainActivity a = start();
        Engine.play(Arrays.asList(high, low), 0);
        a.switchToPlayback();
        ShadowLooper.idleMainLooper();
        assertEquals("High", text(a, R.id.labelTitle));
        assertEquals("Tones", text(a, R.id.labelAlbum));
        // 1100 ms so the update at one second has surely run.
        advance(1100);
        assertEquals(Utility.formatPlaybackTime(1000), text(a, R.id.timeElapsed));
        a.findViewById(R.id.buttonPlay).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.paused);
        PlaybackFragment page = (PlaybackFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaybackFragment).findFirst().get();
        SeekBar bar = a.findViewById(R.id.seekBar);
        // The listener is called directly with fromUser true; progress 50 lands at 500 ms here.
        page.onProgressChanged(bar, 50, true);
        ShadowLooper.idleMainLooper();
        assertEquals(500, Engine.position());
        assertEquals(Utility.formatPlaybackTime(500), text(a, R.id.timeElapsed));
        // Next moves to Low and plays it, which clears the pause.
        a.findViewById(R.id.buttonNext).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Low", text(a, R.id.labelTitle));
        assertFalse(Engine.paused);
        // the menu's seek commands say the step they take
        Utility.setConfigInt(Engine.cfgSeekStep, 3);
        // The menu key opens the menu as an AlertDialog list.
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last item's label carries the 3-second seek step set above.
        assertEquals("Fast forward 3 s", String.valueOf(menu.getItemAtPosition(menu.getCount() - 1)));
        ShadowDialog.getLatestDialog().dismiss();
        // away and back, with a layout pass while away
        StartTest.controller.pause().stop();
        a.findViewById(R.id.artwork).getViewTreeObserver().dispatchOnGlobalLayout();
        StartTest.controller.start().resume();
        // a track of unknown length: the time runs on, the remaining time shows "-"
        Engine.play(Arrays.asList(song), 0);
        advance(1100);
        assertEquals("Song", text(a, R.id.labelTitle));
        assertEquals(Utility.formatPlaybackTime(1000), text(a, R.id.timeElapsed));
        assertEquals("-", text(a, R.id.timeRemaining));
    }

    @Test
    public void navigationBackMenuAndShowPlaying() throws Exception {
        MainActivity a = start();
        // The showplaying intent switches to the playback page and stores page index 1.
        a.onNewIntent(new Intent("com.ixbera.showplaying"));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isPlaybackPageActive());
        assertEquals(1, Utility.getConfigInt("UI.mainPageIndex", 0));
        // Done twice to show Play stays the first item after a stop.
        for (int i = 0; i < 2; i++) {
            a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            ShadowLooper.idleMainLooper();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Play", String.valueOf(menu.getItemAtPosition(0)));
            menu.performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
            assertTrue(Engine.playing);
            foobar2000instance.instance.userStop();
        }
        // Back from playback goes to browse; back there asks once more before finishing.
        a.onBackPressed();
        assertTrue(a.isBrowsePageActive());
        a.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void serviceSessionAndNoisy() throws Exception {
        start();
        MainService s = service();
        Engine.play(Arrays.asList(low), 0);
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(s).isForegroundStopped());
        // Playing puts the service in the foreground under the notification's ID.
        assertEquals(MainNotification.NOTIFY_ID, shadowOf(s).getLastForegroundNotificationId());
        MediaMetadataCompat meta = ReflectionHelpers.getField(sessionImpl(s), "mMetadata");
        assertEquals("Low", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(2000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState(s).getState());
        // Callbacks are called as the system would; each idle lets the engine's state reach the
        // session.
        sessionCallback(s).onPause();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.paused);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState(s).getState());
        sessionCallback(s).onPlay();
        sessionCallback(s).onSeekTo(1500);
        ShadowLooper.idleMainLooper();
        // Some play time may pass between the seek to 1500 and the check, hence the 100 ms window.
        assertTrue("" + Engine.position(), Engine.position() >= 1500 && Engine.position() < 1600);
        // The noisy broadcast pauses but leaves the track resumable.
        s.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.paused);
        assertTrue(foobar2000instance.instance.canResume());
        // the service goes while a track plays: its session and wake lock go with it
        sessionCallback(s).onPlay();
        ShadowLooper.idleMainLooper();
        Object session = sessionImpl(s);
        s.onDestroy();
        // The impl saved before onDestroy is checked, along with the latest wake lock.
        assertTrue(ReflectionHelpers.<Boolean>getField(session, "mDestroyed"));
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationShowsTrackAndActs() throws Exception {
        start();
        MainService s = service();
        Engine.play(Arrays.asList(high, low), 0);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(MainNotification.NOTIFY_ID);
        assertEquals("High", n.extras.getString(NotificationCompat.EXTRA_TITLE));
        // The tones have no artist, so the text joins Unknown artist and the album.
        assertEquals("Unknown artist - Tones", n.extras.getString(NotificationCompat.EXTRA_TEXT));
        // Action 1 reads Pause while playing; sending action 2 is expected to produce a next key
        // event.
        assertEquals("Pause", n.actions[1].title.toString());
        n.actions[2].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Started services are read until the one with ACTION_MEDIA_BUTTON, skipping others such
        // as the start command.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (sent != null && !Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, ((KeyEvent) sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        // the system hands the button to the service's session
        ((android.media.session.MediaSession.Callback) ReflectionHelpers.getField(sessionCallback(s), "mCallbackFwk")).onMediaButtonEvent(sent);
        ShadowLooper.idleMainLooper();
        assertEquals(low, Engine.nowPlaying());
        n = shadowOf(nm).getNotification(MainNotification.NOTIFY_ID);
        assertEquals("Low", n.extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    @Test
    public void openWithPlaysTheFile() throws Exception {
        start();
        // A file URI hands the track to OpenFilesActivity, which plays it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(low));
        Robolectric.buildActivity(OpenFilesActivity.class, view).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(low, Engine.nowPlaying());
        assertTrue(Engine.playing);
        // a file manager hands over a document's content URI
        File shared = new File(com.ixbera.standin.Host.root(RuntimeEnvironment.getApplication()), "Tone.wav");
        java.nio.file.Files.copy(low.toPath(), shared.toPath());
        // A content URI from the provider: the title comes from the document's name and the 2000
        // ms duration from its data.
        view = new Intent(Intent.ACTION_VIEW, com.ixbera.standin.LocalDocumentsProvider.documentUri(shared));
        Robolectric.buildActivity(OpenFilesActivity.class, view).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Tone", Engine.title(Engine.nowPlaying()));
        assertEquals(2000, Engine.duration());
    }

    @Test
    public void wavSamplesReachTheAudioTrack() throws Exception {
        start();
        // Counts bytes the shadow AudioTrack receives across all writes.
        AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            Engine.play(Arrays.asList(low), 0);
            // the writer has begun before the clock moves on
            long until = System.currentTimeMillis() + 5000;
            while (bytes.get() == 0 && System.currentTimeMillis() < until) Thread.sleep(10);
            advance(1000);
            until = System.currentTimeMillis() + 5000;
            while (bytes.get() < 16000 * 1 && System.currentTimeMillis() < until) Thread.sleep(10);
            int atOneSecond = bytes.get();
            // a quarter second ahead of the clock, no more
            assertTrue("" + atOneSecond, atOneSecond >= 16000 && atOneSecond <= 16000 * 5 / 4 + 1000);
            // After pausing, another second of clock must not push the count past that bound.
            foobar2000instance.instance.userPause();
            advance(1000);
            Thread.sleep(100);
            assertTrue(bytes.get() <= 16000 * 5 / 4 + 1000);
            // a rate whose half second is an odd number of frames plays too
            int before = bytes.get();
            // At 11025 Hz half a second is 5512.5 frames.
            Engine.play(Arrays.asList(StartTest.addTone("Tones", "Odd.wav", 1, 11025)), 0);
            advance(500);
            until = System.currentTimeMillis() + 5000;
            while (bytes.get() == before && System.currentTimeMillis() < until) Thread.sleep(10);
            assertTrue(bytes.get() > before);
        } finally {
            // The listener is registered statically, so it is removed in finally or it would keep
            // counting in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void playLocationAddsAFolder() throws Exception {
        MainActivity a = start();
        Fb2kMenuContext top = foobar2000instance.browseTopContext();
        // Pushes the play-location page from the browse context.
        PlayLocationNSI.start(top);
        ShadowLooper.idleMainLooper();
        ((TextView) a.findViewById(R.id.editText)).setText(low.getParent());
        a.findViewById(R.id.add).performClick();
        long until = System.currentTimeMillis() + 5000;
        while (Engine.queue.isEmpty() && System.currentTimeMillis() < until) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        // Add queues the folder's tracks, High then Low, and leaves the page.
        assertEquals(Arrays.asList(high, low), Engine.queue);
        assertFalse(NavStack.StackMain.mTopItem instanceof PlayLocationNSI);
        PlayLocationNSI.start(top);
        ShadowLooper.idleMainLooper();
        // Reopening the page shows the last location.
        assertEquals(low.getParent(), ((TextView) a.findViewById(R.id.editText)).getText().toString());
        ((TextView) a.findViewById(R.id.editText)).setText(song.getPath());
        // Play with a file path plays that file at once.
        a.findViewById(R.id.play).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(song, Engine.nowPlaying());
    }

    @Test
    public void playPauseToggleSeekBoundsAndQueueEnd() throws Exception {
        start();
        foobar2000instance e = foobar2000instance.instance;
        // userPlay toggles: from stopped it starts, then pauses, then resumes.
        e.userPlay();
        assertTrue(Engine.playing && !Engine.paused);
        e.userPlay();
        assertTrue(Engine.paused);
        e.userPlay();
        assertFalse(Engine.paused);
        Engine.play(Arrays.asList(high, low), 1);
        // Seeking past the end stops at the 2000 ms length, and below zero at 0.
        e.userPlaySeek(5000);
        assertEquals(2000, Engine.position());
        e.userPlaySeek(-10);
        assertEquals(0, Engine.position());
        e.userNext();
        assertEquals(low, Engine.nowPlaying());
        // 2100 ms lets Low's two seconds run out; with nothing after it, playback stops.
        advance(2100);
        assertFalse(Engine.playing);
        // a track whose length is unknown can't be sought
        Engine.play(Arrays.asList(song), 0);
        e.userPlaySeek(1000);
        assertEquals(0, Engine.position());
    }
}
