package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the media library page's status, rescan and error log.
 */
@Implements(value = PrefsLibraryNSI.class, isInAndroidSdk = false)
public class ShadowPrefsLibraryNSI {
    @RealObject PrefsLibraryNSI real;

    @Implementation protected long initN() {
        return Engine.viewHandle(real);
    }
    @Implementation protected void cleanupN(long inst) { Engine.release(inst); }
    @Implementation protected String[] getStatusLines() { return Engine.statusLines(); }
    @Implementation protected void rescanAllNow() { Engine.rescan(); }
    @Implementation protected boolean haveErrorLog() { return !Engine.errorLog.isEmpty(); }
    @Implementation protected void showErrorLog() {
        MessageBoxNSI.start(new Fb2kMenuContext(real), "Error Log", String.join("\n", Engine.errorLog));
    }
    @Implementation protected void onHelp() {
        MessageBoxNSI.start(new Fb2kMenuContext(real), "Media Library",
                "The library holds the audio files under its media folders. Tap a folder to index it or not, rescan it, edit or forget it.");
    }
}
