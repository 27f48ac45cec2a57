package com.ixbera.foobar2000.TuneFUSION;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.TuneFusionStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the TuneFUSION status page; opening it while paired starts a sync.
 */
@Implements(value = MainView.class, isInAndroidSdk = false)
public class ShadowMainView {
    @RealObject MainView real;

    /** The status page when paired, discovery when not. */
    @Implementation protected static void start(Fb2kMenuContext ctx) {
        final long common = TuneFusionStandIn.tuneFusionCommon();
        if (TuneFusionStandIn.paired() != null) MainView.start(ctx, common); else DiscoveryView.start(ctx, common);
    }
    @Implementation protected long createNativeObj(long common) {
        final long h = TuneFusionStandIn.tuneFusionView(real);
        TuneFusionStandIn.sync();
        return h;
    }
    @Implementation protected boolean getIsSyncing() { return TuneFusionStandIn.syncing(); }
    @Implementation protected String getPairingName() { return TuneFusionStandIn.paired(); }
    @Implementation protected int getPcDone() { return TuneFusionStandIn.percentDone(); }
    @Implementation protected String getStatus() { return TuneFusionStandIn.status(); }
    @Implementation protected long getNativeCommon() { return TuneFusionStandIn.tuneFusionCommon(); }
}
