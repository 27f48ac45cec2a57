package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Engine stand-in: the location the user entered is played, added to Now Playing, or made the
 * new Now Playing. A folder is read on a worker while the page shows its spinner.
 */
@Implements(value = PlayLocationNSI.class, isInAndroidSdk = false)
public class ShadowPlayLocationNSI {
    @RealObject PlayLocationNSI real;

    @Implementation protected String getLastValue() { return Engine.lastLocation; }
    @Implementation protected void playLocation(String url) {
        Engine.lastLocation = url;
        Engine.openLocation(url);
    }
    @Implementation protected void addToPlaylist(String url) { resolve(url, list -> Engine.enqueue(list, false)); }
    @Implementation protected void createPlaylist(String url) {
        resolve(url, list -> {
            Engine.queue.clear();
            Engine.current = -1;
            Engine.stop();
            Engine.enqueue(list, false);
        });
    }
    private void resolve(String url, java.util.function.Consumer<List<File>> then) {
        Engine.lastLocation = url;
        ReflectionHelpers.callInstanceMethod(real, "asyncStart");
        Engine.inWorkerThread(() -> {
            final List<File> list = Engine.resolveLocation(url);
            Engine.main().post(() -> {
                ReflectionHelpers.callInstanceMethod(real, "asyncStop");
                if (list.isEmpty()) {
                    Utility.toastMessage("Nothing to play at " + url);
                    return;
                }
                then.accept(list);
                ReflectionHelpers.callInstanceMethod(real, "asyncDone");
            });
        });
    }
}
