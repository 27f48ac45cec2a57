package com.ixbera.foobar2000;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Engine stand-in: the library search behind SearchNSI.
 */
@Implements(value = SearchNSI.class, isInAndroidSdk = false)
public class ShadowSearchNSI {
    @RealObject SearchNSI real;

    private Engine.Search search() { return Engine.get(real.getNativeObj(), Engine.Search.class); }
    private Object row(int idx) {
        final Engine.Search s = search();
        return s == null || idx < 0 || idx >= s.rows.size() ? null : s.rows.get(idx);
    }

    @Implementation protected static boolean CanSearch() { return true; }
    @Implementation protected long initNativeObj() { return Engine.newHandle(new Engine.Search()); }
    @Implementation protected void disposeNativeObj(long obj) { Engine.release(obj); }
    @Implementation protected void beginSearch(String text) {
        final Engine.Search s = search();
        if (s == null) return;
        s.begin(text);
        real.reloadData();
    }
    @Implementation protected int itemCount() { final Engine.Search s = search(); return s == null ? 0 : s.rows.size(); }
    @Implementation protected String itemText2(int idx) {
        final Object r = row(idx);
        return r instanceof File ? Engine.title((File) r) : (String) r;
    }
    @Implementation protected boolean itemIsSectionHeader(int idx) { return row(idx) instanceof String; }
    @Implementation protected boolean itemIsFolder(int idx) { return false; }
    @Implementation protected Bitmap itemImage(int idx, float wantWidth, float wantHeight) { return null; }
    @Implementation protected void itemClicked(int idx, Object parent) {
        final Object r = row(idx);
        if (!(r instanceof File)) return;
        final List<File> found = search().found();
        Engine.play(found, found.indexOf(r));
    }
    @Implementation protected long itemTracks(int idx) {
        final Object r = row(idx);
        return Engine.newHandle(new Engine.TrackList(r instanceof File ? Collections.singletonList((File) r) : Collections.emptyList()));
    }
}
