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
    /** The log, and for a network folder that wants a login, the dialog that takes it. */
    @Implementation protected void showErrorLog() {
        MessageBoxNSI.start(new Fb2kMenuContext(real), "Error Log", String.join("\n", Engine.errorLog));
        for (Engine.Folder f : Engine.folders(false)) {
            if (!Engine.errorLog.contains(f.title + ": " + Engine.LOGIN)) continue;
            final long h = Engine.newHandle((java.util.function.IntConsumer) saved -> Engine.rescan());
            AddURLDialog.startEditCredentials(foobar2000instance.browseTopContext(), h, f.location);
            Engine.release(h);
        }
    }
    @Implementation protected void onHelp() {
        MessageBoxNSI.start(new Fb2kMenuContext(real), "Media Library",
                "The library holds the audio files under its media folders. Tap a folder to index it or not, rescan it, edit or forget it.");
    }
}
