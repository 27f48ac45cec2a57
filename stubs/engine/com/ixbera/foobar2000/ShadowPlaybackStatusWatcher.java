package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: PlaybackStatusWatcher's native methods, over Engine.Watcher.
 */
@Implements(value = PlaybackStatusWatcher.class, isInAndroidSdk = false)
public class ShadowPlaybackStatusWatcher {
    @RealObject PlaybackStatusWatcher real;

    private Engine.Watcher watcher() {
        return Engine.get(org.robolectric.util.ReflectionHelpers.<Long>callInstanceMethod(real, "getNativeObj"), Engine.Watcher.class);
    }

    @Implementation protected long initN() {
        final Engine.Watcher w = new Engine.Watcher(real);
        Engine.watchers.add(w);
        return Engine.newHandle(w);
    }
    @Implementation protected void cleanupN(long h) { Engine.release(h); }
    @Implementation protected void toggleWatching(boolean status) {
        final Engine.Watcher w = watcher();
        if (w == null) return;
        if (status) w.start(); else w.watching = false;
    }
    @Implementation protected void startWatchingNoStatus() { final Engine.Watcher w = watcher(); if (w != null) w.start(); }
    @Implementation protected void addImageSize(int cx, int cy) {}
    @Implementation protected void forgetImageSizes() {}
    @Implementation protected boolean isPlaying() { return Engine.playing && !Engine.paused; }
    @Implementation protected boolean isPaused() { return Engine.playing && Engine.paused; }
    @Implementation protected long positionMS() { return Engine.position(); }
    @Implementation protected long currentImage(int cx, int cy) { return Engine.currentImage(cx, cy); }
    @Implementation protected String getImageType() { return Engine.imageType; }
    @Implementation protected void setImageType(String type) { Engine.imageType = type; Engine.fireWatchers(Engine.Watcher::onInfoChange); }
}
