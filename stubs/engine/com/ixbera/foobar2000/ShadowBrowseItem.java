package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: BrowseItem's native methods, over Engine.Item.
 */
@Implements(value = BrowseItem.class, isInAndroidSdk = false)
public class ShadowBrowseItem {
    private static Engine.Item item(long obj) { return Engine.get(obj, Engine.Item.class); }
    private static String text(String s) { return s == null ? "" : s; }

    @Implementation protected String getTitleN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.title); }
    @Implementation protected String getSubTitleN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.subTitle); }
    @Implementation protected String getDetailN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.detail); }
    @Implementation protected String getTitlePrefixN(long obj) { final Engine.Item i = item(obj); return i == null ? "" : text(i.prefix); }
    @Implementation protected String getRenameValN(long obj) { return getTitleN(obj); }
    @Implementation protected boolean isDisclosureN(long obj) { final Engine.Item i = item(obj); return i != null && i.disclosure; }
    @Implementation protected void openN(long obj, Fb2kMenuContext ctx) {
        final Engine.Item i = item(obj);
        if (i != null && i.open != null) i.open.accept(ctx);
    }
    @Implementation protected String deletePrompt() { return ""; }
    @Implementation protected String getRenamePromptN(long obj) { return "name"; }
    @Implementation protected String getRenameEditClassN(long obj) { return ""; }
}
