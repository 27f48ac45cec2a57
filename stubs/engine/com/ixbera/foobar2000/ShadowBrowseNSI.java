package com.ixbera.foobar2000;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Engine stand-in: BrowseNSI's native methods, over Engine.Page.
 */
@Implements(value = BrowseNSI.class, isInAndroidSdk = false)
public class ShadowBrowseNSI {
    @RealObject BrowseNSI real;

    private static Engine.Page page(long obj) { return Engine.get(obj, Engine.Page.class); }
    private Engine.Page page() { return page(ReflectionHelpers.<Long>callInstanceMethod(real, "getNativeObj")); }

    @Implementation protected void initialize(long obj) {
        final Engine.Page p = page(obj);
        if (p != null) p.view = real;
    }
    @Implementation protected void onDisposedN(long obj) { Engine.release(obj); }
    @Implementation protected BrowseItemBase[] makeItems(long obj, boolean canUseObsoleteObjects) {
        final Engine.Page p = page(obj);
        return p == null ? new BrowseItemBase[0] : p.makeItems(canUseObsoleteObjects);
    }
    @Implementation protected long getScrollPosition(long obj) { final Engine.Page p = page(obj); return p == null ? -1 : p.scrollPosition; }
    @Implementation protected void setScrollPosition(long obj, long position) { final Engine.Page p = page(obj); if (p != null) p.scrollPosition = position; }
    @Implementation protected boolean isSimpleListN(long obj) { final Engine.Page p = page(obj); return p != null && p.simpleList; }
    @Implementation protected boolean isToolsRootN(long obj) { final Engine.Page p = page(obj); return p != null && p.toolsRoot; }

    @Implementation protected String[] headerButtonNames() { final Engine.Page p = page(); return p == null ? new String[0] : p.headerButtons; }
    @Implementation protected String[] footerButtonNames() { final Engine.Page p = page(); return p == null ? new String[0] : p.footerButtons; }
    @Implementation protected boolean headerButtonHook(String name, Fb2kMenuContext ctx) { return Engine.headerButton(page(), name, ctx); }
    @Implementation protected boolean footerButtonHook(String name, Fb2kMenuContext ctx) { return Engine.footerButton(page(), name, ctx); }

    @Implementation protected void swapItemsN(long obj, int idx1, int idx2) { final Engine.Page p = page(obj); if (p != null) p.swap(idx1, idx2); }
    @Implementation protected void itemDelete2N(long obj, long caller) {
        final Engine.Page p = page(obj);
        final Engine.Item item = Engine.get(caller, Engine.Item.class);
        if (p != null && item != null && !p.delete(item)) p.newData();
    }

    @Implementation protected boolean itemWillGetIconN(long obj, int position) {
        final Engine.Page p = page(obj);
        return p != null && p.grid && position < p.rows.size() && p.rows.get(position) instanceof Engine.Item
                && ((Engine.Item) p.rows.get(position)).folder != null;
    }
    /** Grid icons are decoded on a worker; the row is told through itemImageChanged. */
    @Implementation protected Bitmap itemGetIconN(long obj, long item, int position, int width, int height) {
        final Engine.Page p = page(obj);
        if (p == null || !itemWillGetIconN(obj, position)) return null;
        synchronized (p.icons) {
            if (p.icons.containsKey(position)) return p.icons.get(position);
        }
        final Engine.Item it = (Engine.Item) p.rows.get(position);
        final BrowseNSI view = real;
        Engine.inWorkerThread(() -> {
            Bitmap b = Engine.thumbnail(it.folder, width, height);
            if (b == null) b = Engine.defaultCover(width, height);
            // rows rebuilt meanwhile: this icon belongs to an old row
            synchronized (p.icons) { if (position < p.rows.size() && p.rows.get(position) == it) p.icons.put(position, b); }
            Engine.main().post(() -> ReflectionHelpers.callInstanceMethod(view, "itemImageChanged", ClassParameter.from(int.class, position)));
        });
        return null;
    }
    @Implementation protected Bitmap itemGetAlbumArtN(long obj, long tracks, int position, int width, int height) {
        final Engine.TrackList list = Engine.get(tracks, Engine.TrackList.class);
        return list == null || list.tracks.isEmpty() ? null : Engine.albumArt(list.tracks.get(0).getParentFile(), width, height);
    }
}
