package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;

/**
 * Engine stand-in: the library's media or playlist folders behind PrefsLibraryAdapter.
 */
@Implements(value = PrefsLibraryAdapter.class, isInAndroidSdk = false)
public class ShadowPrefsLibraryAdapter extends org.robolectric.shadows.ShadowBaseAdapter {
    @RealObject PrefsLibraryAdapter real;

    private List<Engine.Folder> list() { return Engine.folders(real.isPlaylists()); }
    private Engine.Folder folder(int idx) {
        final List<Engine.Folder> l = list();
        return idx >= 0 && idx < l.size() ? l.get(idx) : null;
    }

    @Implementation protected long initNative(boolean playlists) {
        return Engine.viewHandle(real);
    }
    @Implementation protected boolean addFolderNative(String folder, String title) { return Engine.addFolder(folder, title, real.isPlaylists()); }
    @Implementation protected boolean performEditNative(int idx, String newLocation, boolean readAhead) {
        final Engine.Folder f = folder(idx);
        if (f == null || f.own || newLocation == null || newLocation.isEmpty()) return false;
        f.location = newLocation;
        f.title = Engine.folderTitle(newLocation);
        Engine.foldersChanged();
        if (!f.playlists) Engine.rescan();
        return true;
    }
    @Implementation protected void toggleFolderNative(int idx, boolean state) {
        final Engine.Folder f = folder(idx);
        if (f == null || f.enabled == state) return;
        f.enabled = state;
        Engine.rescan();
    }
    @Implementation protected boolean folderEnabled(int idx) { final Engine.Folder f = folder(idx); return f != null && f.enabled; }
    @Implementation protected int numFolders() { return list().size(); }
    @Implementation protected boolean canEditFolder(int idx) { final Engine.Folder f = folder(idx); return f != null && !f.own; }
    @Implementation protected boolean canRemoveFolder(int idx) { final Engine.Folder f = folder(idx); return f != null && !f.own; }
    @Implementation protected void removeFolderNative(int idx) {
        final Engine.Folder f = folder(idx);
        if (f == null || f.own) return;
        Engine.folders.remove(f);
        Engine.foldersChanged();
        if (!f.playlists) Engine.rescan();
    }
    @Implementation protected String folderName(int idx) { final Engine.Folder f = folder(idx); return f == null ? "" : f.title; }
    @Implementation protected String folderEditURL(int idx) { final Engine.Folder f = folder(idx); return f == null || f.own ? null : f.location; }
    @Implementation protected boolean rescanFolder(int idx) {
        if (folder(idx) == null) return false;
        Engine.rescan();
        return true;
    }
}
