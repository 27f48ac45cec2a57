package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: PlaybackStatusWatcher's native methods.
 */
@Implements(value = PlaybackStatusWatcher.class, isInAndroidSdk = false)
public class ShadowPlaybackStatusWatcher {
    @RealObject PlaybackStatusWatcher real;

    @Implementation protected long initN() { return Engine.newHandle(real); }
    @Implementation protected void cleanupN(long h) { Engine.release(h); }
    @Implementation protected boolean isPlaying() { return false; }
    @Implementation protected boolean isPaused() { return false; }
    @Implementation protected long positionMS() { return 0; }
}
