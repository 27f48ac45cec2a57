package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/**
 * Engine stand-in: NowPlayingInfo.Init fills the fields from the engine's playback state.
 */
@Implements(value = NowPlayingInfo.class, isInAndroidSdk = false)
public class ShadowNowPlayingInfo {
    @RealObject NowPlayingInfo real;

    @Implementation protected boolean Init() {
        final File f = Engine.playing ? Engine.nowPlaying() : null;
        final long duration = f == null ? 0 : Engine.durationMS(f);
        ReflectionHelpers.callInstanceMethod(real, "Set",
                ClassParameter.from(String.class, f == null ? "" : "Unknown artist"),
                ClassParameter.from(String.class, f == null ? "" : Engine.formatTitle(f)),
                ClassParameter.from(String.class, f == null ? "" : Engine.album(f)),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, f == null ? "" : Engine.indexInAlbum(f)),
                ClassParameter.from(long.class, duration),
                ClassParameter.from(long.class, f == null ? 0L : Engine.position()),
                ClassParameter.from(boolean.class, f != null),
                ClassParameter.from(boolean.class, f == null || Engine.paused),
                ClassParameter.from(boolean.class, duration > 0));
        return f != null;
    }
}
