/*
 * Reads the item's texts and flags from the Engine.Item behind its handle, giving empty text or
 * false when the handle or field is missing. Delete works on a file or queue entry; rename only on
 * a file, asking Engine to rename it.
 */
package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: BrowseItem's native methods, over Engine.Item.
 */
@Implements(value = BrowseItem.class, isInAndroidSdk = false)
public class ShadowBrowseItem {
    @RealObject BrowseItem real;

    private static Engine.Item item(long obj) { return Engine.get(obj, Engine.Item.class); }
    private Engine.Item item() { return item(real.getNativeObj()); }
    private static String text(String s) { return s == null ? "" : s; }

    @Implementation protected String getTitleN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.title); }
    @Implementation protected String getSubTitleN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.subTitle); }
    @Implementation protected String getDetailN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.detail); }
    @Implementation protected String getTitlePrefixN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.prefix); }
    @Implementation protected String getRenameValN(long obj) { return getTitleN(obj); }
    @Implementation protected boolean isDisclosureN(long obj) { final Engine.Item i = item(obj); return i != null && i.disclosure; }
    @Implementation protected boolean isCheckedN(long obj) { final Engine.Item i = item(obj); return i != null && i.checked; }
    @Implementation protected void openN(long obj, Fb2kMenuContext ctx) {
        final Engine.Item i = item(obj);
        if (i != null && i.open != null) i.open.accept(ctx);
    }
    @Implementation protected boolean haveAlbumPicture() { final Engine.Item i = item(); return i != null && Engine.albumPicture(i.folder) != null; }

    @Implementation protected boolean canDeleteN() { final Engine.Item i = item(); return i != null && (i.file != null || i.queueIndex >= 0); }
    /** A library file is deleted from disk after a question; a queue entry goes at once. */
    @Implementation protected String deletePrompt() {
        final Engine.Item i = item();
        return i != null && i.file != null ? "Delete \"" + i.file.getName() + "\" from disk?" : "";
    }
    @Implementation protected boolean performDelete() {
        final Engine.Item i = item();
        if (i == null) return false;
        return i.file != null ? Engine.deleteFile(i.file) : i.queueIndex >= 0;
    }
    @Implementation protected String getRenamePromptN(long obj) { return "new name"; }
    @Implementation protected String getRenameEditClassN(long obj) { return "noAutoCorrect"; }
    @Implementation protected boolean performRename(String newVal) {
        final Engine.Item i = item();
        return i != null && i.file != null && Engine.renameFile(i.file, newVal);
    }
}
