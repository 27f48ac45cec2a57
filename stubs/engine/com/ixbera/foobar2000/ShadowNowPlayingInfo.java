package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Engine stand-in: NowPlayingInfo.Init fills the fields from the engine's playback state.
 */
@Implements(value = NowPlayingInfo.class, isInAndroidSdk = false)
public class ShadowNowPlayingInfo {
    @RealObject NowPlayingInfo real;

    @Implementation protected boolean Init() {
        ReflectionHelpers.callInstanceMethod(real, "Set",
                ClassParameter.from(String.class, ""), ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, ""), ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, ""), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 0L), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        return false;
    }
}
