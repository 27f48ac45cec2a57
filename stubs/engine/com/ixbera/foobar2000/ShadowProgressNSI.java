package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: Cancel on the progress page stops the task (0 is a finished task).
 */
@Implements(value = ProgressNSI.class, isInAndroidSdk = false)
public class ShadowProgressNSI {
    @Implementation protected void cancelN(long ptr) {
        final Engine.Task t = Engine.get(ptr, Engine.Task.class);
        if (t != null) t.cancelled = true;
    }
}
