/*
 * Checks locations through Engine, probes a location on a worker thread and reports back on the
 * main thread, where a released handle drops the result; credentials are stored per host as user
 * and password joined by a newline, which prefillCredentials splits again.
 */
package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Engine stand-in: the location dialog's checks, its probe, and the credentials kept per host.
 */
@Implements(value = AddURLDialog.class, isInAndroidSdk = false)
public class ShadowAddURLDialog {
    @RealObject AddURLDialog real;

    @Implementation protected static boolean validateURL(String url) { return Engine.validLocation(url); }
    @Implementation protected static boolean allowCredentials(String url) { return Engine.isNetwork(url); }
    /** Probes on a worker; the dialog hears the result, and adds the location when asked to. */
    @Implementation protected long beginProbe(String url, String user, String password, boolean addIfSuccess, boolean allowUPnP, boolean editingCredentials) {
        final Object probe = new Object();
        final long h = Engine.newHandle(probe);
        final String[] login = user != null && !user.isEmpty() ? new String[] {user, password} : null;
        Engine.inWorkerThread(() -> {
            final String error = Engine.probe(url, login);
            Engine.main().post(() -> {
                if (!Engine.alive(h)) return;
                if (error == Engine.LOGIN) ReflectionHelpers.callInstanceMethod(real, "probeAskCredentials");
                else if (error != null) Utility.toastMessage("Can't open " + url + ": " + error, true);
                else if (addIfSuccess) ReflectionHelpers.callInstanceMethod(real, "probeResult", ClassParameter.from(boolean.class, true),
                        ClassParameter.from(String.class, url), ClassParameter.from(String.class, url));
                else Utility.toastMessage("Location works: " + url);
            });
        });
        return h;
    }
    @Implementation protected void showHelp() {
        MessageBoxNSI.start(new Fb2kMenuContext(real), "Locations",
                "A folder path, a document tree, or http, https, ftp, sftp and smb addresses; network shares may need a user name and password.");
    }
    /** Kept for the host; a track of that host that stopped for want of them starts again. */
    @Implementation protected boolean saveCredentials(String url, String user, String password) {
        if (!Engine.isNetwork(url)) return false;
        Engine.setConfig(Engine.credentialsKey(url), user + "\n" + password);
        final java.io.File now = Engine.nowPlaying();
        if (now != null && now.getPath().contains(android.net.Uri.parse(url).getHost())) Engine.startTrack();
        return true;
    }
    @Implementation protected void prefillCredentials(String url) {
        final String saved = Engine.getConfigString(Engine.credentialsKey(url), null);
        if (saved == null) return;
        final int nl = saved.indexOf('\n');
        ReflectionHelpers.callInstanceMethod(real, "prefillCredentialsCallback", ClassParameter.from(String.class, saved.substring(0, nl)),
                ClassParameter.from(String.class, saved.substring(nl + 1)));
    }
}
