package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the document trees the user granted become roots the engine reads.
 */
@Implements(value = FileSystem.class, isInAndroidSdk = false)
public class ShadowFileSystem {
    @Implementation protected static void addTreeRoot(String uri) {
        if (!Engine.treeRoots.contains(uri)) Engine.treeRoots.add(uri);
    }
}
