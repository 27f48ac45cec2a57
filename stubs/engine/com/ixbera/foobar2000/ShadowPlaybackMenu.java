package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: the playback page's context menu, the playback actions that the state allows.
 */
@Implements(value = PlaybackMenu.class, isInAndroidSdk = false)
public class ShadowPlaybackMenu {
    private static final List<String> labels = new ArrayList<>();
    private static final List<Runnable> actions = new ArrayList<>();
    private static int cookie;

    private static void add(String label, Runnable action) {
        labels.add(label);
        actions.add(action);
    }

    @Implementation protected static void prepare(int flags) {
        labels.clear();
        actions.clear();
        cookie++;
        final foobar2000instance e = foobar2000instance.instance;
        if (!Engine.playing) {
            add("Play", e::userPlay);
        } else {
            add(Engine.paused ? "Resume" : "Pause", e::userTogglePause);
            add("Stop", e::userStop);
            if (Engine.current > 0 || Engine.position() > 3000) add("Previous", e::userPrev);
            if (Engine.current + 1 < Engine.queue.size()) add("Next", e::userNext);
            if (Engine.duration() > 0) {
                final int step = Engine.getConfigInt(Engine.cfgSeekStep, 10);
                add("Rewind " + step + " s", e::userRewind);
                add("Fast forward " + step + " s", e::userFastForward);
            }
        }
    }
    @Implementation protected static int count() { return labels.size(); }
    @Implementation protected static String label(int idx) { return labels.get(idx); }
    @Implementation protected static int cookie() { return cookie; }
    /** A command of an older menu than the last one prepared does nothing. */
    @Implementation protected static void command(int idx, int menuCookie) {
        if (menuCookie == cookie && idx >= 0 && idx < actions.size()) actions.get(idx).run();
    }
    @Implementation protected static String[] getAvailableAA() { return Engine.availableArt(); }
}
