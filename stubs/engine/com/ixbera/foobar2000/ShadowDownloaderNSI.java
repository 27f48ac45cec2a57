package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the downloader page over an Engine.Download.
 */
@Implements(value = DownloaderNSI.class, isInAndroidSdk = false)
public class ShadowDownloaderNSI {
    @RealObject DownloaderNSI real;

    private Engine.Download download() { return Engine.get(real.getNativeObj(), Engine.Download.class); }

    @Implementation protected long initN(long obj) {
        final Engine.Download d = Engine.get(obj, Engine.Download.class);
        if (d == null) return 0;
        d.page = real;
        if (d.path == null) d.path = Engine.profileMusicPath();
        Engine.addRef(obj);
        Engine.discover(d);
        return obj;
    }
    @Implementation protected void cleanupN() { Engine.release(real.getNativeObj()); }
    @Implementation protected void onStartDownload(int selection) { final Engine.Download d = download(); if (d != null) Engine.startDownload(d, selection); }
    @Implementation protected void onCancelDownload() { final Engine.Download d = download(); if (d != null) d.cancelled = true; }
    @Implementation protected boolean isReady() { final Engine.Download d = download(); return d != null && d.ready; }
    @Implementation protected boolean isDownloading() { final Engine.Download d = download(); return d != null && d.downloading; }
    @Implementation protected String[] getDownloadOptions() { final Engine.Download d = download(); return d == null ? null : d.options; }
    @Implementation protected String getDownloadPath() { final Engine.Download d = download(); return d == null || d.path == null ? "" : d.path; }
    @Implementation protected String getDownloadPathLabel() {
        final String path = getDownloadPath();
        return path.equals(Engine.profileMusicPath()) ? "the app's music folder" : Engine.folderTitle(path);
    }
    @Implementation protected void setDownloadPath(String path) { final Engine.Download d = download(); if (d != null && path != null) d.path = path; }
    @Implementation protected String getHeaderText() { final Engine.Download d = download(); return d == null ? "" : d.state + d.url; }
}
