package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: BrowseNSI's native methods, over Engine.Page.
 */
@Implements(value = BrowseNSI.class, isInAndroidSdk = false)
public class ShadowBrowseNSI {
    @RealObject BrowseNSI real;

    private static Engine.Page page(long obj) { return Engine.get(obj, Engine.Page.class); }

    @Implementation protected void initialize(long obj) {
        final Engine.Page p = page(obj);
        if (p != null) p.view = real;
    }
    @Implementation protected void onDisposedN(long obj) { Engine.release(obj); }
    @Implementation protected BrowseItemBase[] makeItems(long obj, boolean canUseObsoleteObjects) {
        final Engine.Page p = page(obj);
        return p == null ? new BrowseItemBase[0] : p.makeItems();
    }
    @Implementation protected String[] headerButtonNames() { return new String[0]; }
    @Implementation protected String[] footerButtonNames() { return new String[0]; }
}
