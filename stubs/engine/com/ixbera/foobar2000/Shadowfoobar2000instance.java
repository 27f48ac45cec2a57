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
    @Implementation protected void refreshAutoLibraryFolders() { Engine.refreshAutoFolders(); }
    @Implementation protected void initBrowseLibraryN(Fb2kMenuContext ctx) { Engine.showBrowseRoot(ctx); }
    @Implementation protected void inMainThread() { Engine.runMainThreadCall(); }
    @Implementation protected void onAppActive() { Engine.appActive = true; }
    @Implementation protected void onAppInactive() { Engine.appActive = false; }
    @Implementation protected void resume() { Engine.suspended = false; }
    @Implementation protected void suspend() { Engine.suspended = true; }

    @Implementation protected void openURL(String url, Fb2kMenuContext ctx) { Engine.openLocation(url); }
    @Implementation protected boolean isPlaying() { return Engine.playing && !Engine.paused; }
    @Implementation protected void userPlay() { Engine.userPlay(); }
    @Implementation protected void userStop() { Engine.userEvent(); Engine.stop(); }
    @Implementation protected void userPause() { Engine.userEvent(); Engine.setPaused(true); }
    @Implementation protected void userResume() { Engine.userEvent(); Engine.setPaused(false); }
    @Implementation protected void userTogglePause() { Engine.userEvent(); Engine.setPaused(!Engine.paused); }
    @Implementation protected void userPlaySeek(long ms) { Engine.userEvent(); Engine.seek(ms); }
    @Implementation protected void userNext() { Engine.userEvent(); Engine.next(); }
    @Implementation protected void userPrev() { Engine.userEvent(); Engine.prev(); }
    @Implementation protected void userRewind() { Engine.userEvent(); Engine.seek(Engine.position() - Engine.getConfigInt(Engine.cfgSeekStep, 10) * 1000L); }
    @Implementation protected void userFastForward() { Engine.userEvent(); Engine.seek(Engine.position() + Engine.getConfigInt(Engine.cfgSeekStep, 10) * 1000L); }
    @Implementation protected void nonUserPause() { Engine.setPaused(true); }
    @Implementation protected void nonUserResume() { Engine.setPaused(false); }
    @Implementation protected boolean canResume() { return Engine.playing && Engine.paused; }
    @Implementation protected double timeSinceLastUserEvent() {
        return Engine.lastUserEvent < 0 ? Double.MAX_VALUE : (Engine.clock() - Engine.lastUserEvent) / 1000.0;
    }
    @Implementation protected void volumeToggleQuieten(boolean active) { Engine.quieten = active; }
}
