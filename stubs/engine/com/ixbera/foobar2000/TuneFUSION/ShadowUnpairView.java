package com.ixbera.foobar2000.TuneFUSION;

import com.ixbera.foobar2000.TuneFusionStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Engine stand-in: unpairing, with the destination folder cleared first when the user asks.
 */
@Implements(value = UnpairView.class, isInAndroidSdk = false)
public class ShadowUnpairView {
    @RealObject UnpairView real;

    /** Offers to clear the folder when it holds what the peer sent. */
    @Implementation protected long createNativeObj(long parent) {
        final UnpairView page = real;
        if (TuneFusionStandIn.destinationHasFiles()) TuneFusionStandIn.onMain(() -> ReflectionHelpers.callInstanceMethod(page, "showClearFolder"));
        return TuneFusionStandIn.newHandle("unpair");
    }
    @Implementation protected void beginClear() {
        TuneFusionStandIn.inWorkerThread(() -> {
            TuneFusionStandIn.clearDestination();
            TuneFusionStandIn.onMain(() -> ReflectionHelpers.callInstanceMethod(real, "clearDone"));
        });
    }
    /** Leaves the page a moment after the notice shows. */
    @Implementation protected void dismissDelayed() { TuneFusionStandIn.later(1.5, real::returnToParent); }
    @Implementation protected void unpair() { TuneFusionStandIn.unpair(); }
    @Implementation protected String getPairingName() { final String p = TuneFusionStandIn.paired(); return p == null ? "" : p; }
}
