package com.ixbera.foobar2000;

import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Engine stand-in: the skin renderer behind PlaybackViewSkinned, over Engine.Skin.
 */
@Implements(value = PlaybackViewSkinned.class, isInAndroidSdk = false)
public class ShadowPlaybackViewSkinned extends ShadowView {
    @RealObject PlaybackViewSkinned real;

    private static Engine.Skin skin(long obj) { return Engine.get(obj, Engine.Skin.class); }
    private Engine.Skin skin() { return skin(ReflectionHelpers.<Long>callInstanceMethod(real, "getNativeObj")); }

    @Implementation protected long newNativeObj(int w, int h, int flags) {
        final Engine.Skin s = new Engine.Skin(w, h, real);
        Engine.skins.add(s);
        return Engine.newHandle(s);
    }
    @Implementation protected void freeNativeObj(long obj) { Engine.release(obj); }
    @Implementation protected void drawNative(long obj, Canvas dc, int x, int y, int cx, int cy) {
        final Engine.Skin s = skin(obj);
        if (s != null) s.draw(dc);
    }
    @Implementation protected void onUserEvent(long obj, int what, int x, int y) {
        final Engine.Skin s = skin(obj);
        if (s != null) s.onEvent(what, x, y);
    }
    @Implementation protected boolean eventHitTest(long obj, int what, int x, int y) {
        final Engine.Skin s = skin(obj);
        return s != null && what == 5 && s.hit(x, y) == 4;
    }
    @Implementation protected boolean sliderHitTest(int x, int y) {
        final Engine.Skin s = skin();
        return s != null && s.hit(x, y) == 3;
    }
    @Implementation protected boolean onDPAD(int h, int v, int keySub) {
        final Engine.Skin s = skin();
        return s != null && s.onDPAD(h, v, keySub);
    }
    @Implementation protected int contextMenuFlags() { return 0; }
    @Implementation protected String getActiveAA() { return Engine.imageType; }
    @Implementation protected void setActiveAA(String what) { Engine.imageType = what; }
}
