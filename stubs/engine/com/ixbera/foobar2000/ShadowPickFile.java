package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the file the user picked reaches the engine object that asked for it.
 */
@Implements(value = PickFile.class, isInAndroidSdk = false)
public class ShadowPickFile {
    @SuppressWarnings("unchecked")
    @Implementation protected static void deliverPickedFile(long nativeObj, Object psiFile) {
        final Object o = Engine.get(nativeObj);
        if (o instanceof java.util.function.Consumer) ((java.util.function.Consumer<Object>) o).accept(psiFile);
    }
}
