package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: foobar2000instance's native methods.
 */
@Implements(value = foobar2000instance.class, isInAndroidSdk = false)
public class Shadowfoobar2000instance {
    @Implementation protected void initialize(String dataPath) { Engine.initialize(dataPath); }
    @Implementation protected boolean isLibraryEmpty() { return Engine.tracks().isEmpty(); }
    @Implementation protected void refreshAutoLibraryFolders() { Engine.rescan(); }
    @Implementation protected void initBrowseLibraryN(Fb2kMenuContext ctx) { Engine.showBrowseRoot(ctx); }
    @Implementation protected void inMainThread() { Engine.runMainThreadCall(); }
    @Implementation protected void onAppActive() { Engine.appActive = true; }
    @Implementation protected void onAppInactive() { Engine.appActive = false; }
    @Implementation protected void resume() { Engine.suspended = false; }
    @Implementation protected void suspend() { Engine.suspended = true; }
}
