package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the ReplayGain scanner's page over the running or last scan (Engine.RGScan).
 */
@Implements(value = PrefsReplayGainData.class, isInAndroidSdk = false)
public class ShadowPrefsReplayGainData {
    @RealObject PrefsReplayGainData real;

    private Engine.RGScan scan() { return Engine.get(real.getNativeObj(), Engine.RGScan.class); }
    private Engine.RGResult row(int position) {
        final Engine.RGScan s = scan();
        return s == null || position < 0 || position >= s.rows.size() ? null : s.rows.get(position);
    }

    @Implementation protected long initN() {
        final Engine.RGScan s = Engine.rgScan;
        if (s == null) return 0;
        s.page = real;
        Engine.main().post(() -> s.report(s.running ? "Scanning" : s.cancelled ? "Cancelled" : "Done"));
        return Engine.newHandle(s);
    }
    @Implementation protected void cleanupN(long ptr) {
        final Engine.RGScan s = Engine.get(ptr, Engine.RGScan.class);
        if (s != null) s.page = null;
        Engine.release(ptr);
    }
    @Implementation protected int getRowCount() { final Engine.RGScan s = scan(); return s == null ? 0 : s.rows.size(); }
    @Implementation protected String getRowTitle(int position) { final Engine.RGResult r = row(position); return r == null ? "" : Engine.title(r.track); }
    @Implementation protected String getRowSubTitle(int position) { final Engine.RGResult r = row(position); return r == null ? "" : r.result; }
    @Implementation protected boolean isRowEnabled(int position) { final Engine.RGResult r = row(position); return r != null && r.done; }
    @Implementation protected void itemClicked(int position, Fb2kMenuContext ctx) {
        final Engine.RGResult r = row(position);
        if (r != null && r.done) MessageBoxNSI.start(ctx, Engine.title(r.track), r.track.getPath() + "\n" + r.result);
    }
    @Implementation protected void cancel() { final Engine.RGScan s = scan(); if (s != null) s.cancel(); }
    @Implementation protected boolean cancelEnabled() { final Engine.RGScan s = scan(); return s != null && s.running; }
}
