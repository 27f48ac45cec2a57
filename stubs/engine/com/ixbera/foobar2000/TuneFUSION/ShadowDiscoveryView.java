package com.ixbera.foobar2000.TuneFUSION;

import com.ixbera.foobar2000.TuneFusionStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Engine stand-in: discovery finds the stand-in peer (when the settings name one) a moment after
 * the page opens, and pairing with it begins.
 */
@Implements(value = DiscoveryView.class, isInAndroidSdk = false)
public class ShadowDiscoveryView {
    @RealObject DiscoveryView real;

    @Implementation protected long createNativeObj(long common) {
        final long h = TuneFusionStandIn.newHandle("discovery");
        final DiscoveryView page = real;
        TuneFusionStandIn.later(1, () -> {
            if (TuneFusionStandIn.peer() == null || ReflectionHelpers.<Long>callInstanceMethod(page, "getNativeObj") == 0) return;
            ReflectionHelpers.callInstanceMethod(page, "startPairing", ClassParameter.from(long.class, common));
        });
        return h;
    }
    @Implementation protected long getCommonObj() { return TuneFusionStandIn.tuneFusionCommon(); }
    @Implementation protected static String tuneFusionLink() {
        return "<a href=\"https://wiki.hydrogenaud.io/\">How does this work?</a>";
    }
}
