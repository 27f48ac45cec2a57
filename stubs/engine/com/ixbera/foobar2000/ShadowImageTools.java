package com.ixbera.foobar2000;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: ImageTools' native method, the engine's stock images.
 */
@Implements(value = ImageTools.class, isInAndroidSdk = false)
public class ShadowImageTools {
    @Implementation protected static long loadImageNamed2(String name, int width, int height) {
        final Bitmap b = Engine.stockImage(name, width, height);
        return b == null ? 0 : Engine.newHandle(b);
    }
}
