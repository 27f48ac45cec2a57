package com.ixbera.foobar2000.TuneFUSION;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.TuneFusionStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Engine stand-in: pairing with the stand-in peer, directly or by pass code; when paired, the
 * status page takes the pairing page's place.
 */
@Implements(value = PairingView.class, isInAndroidSdk = false)
public class ShadowPairingView {
    @RealObject PairingView real;
    /** Pairing by pass code waits for a code the peer takes. */
    private boolean m_byPassCode, m_codeOk;

    @Implementation protected long createNativeObj(long cmd) { return TuneFusionStandIn.newHandle("pairing"); }
    @Implementation protected boolean canBeginPairing() {
        m_byPassCode = ReflectionHelpers.<Integer>getField(real, "m_currentViewMode") == com.ixbera.foobar2000.R.layout.tunefusion_passcode;
        return TuneFusionStandIn.peer() != null && (!m_byPassCode || m_codeOk);
    }
    @Implementation protected void beginTestPassCode() {
        final String code = ReflectionHelpers.callInstanceMethod(real, "getPassCode");
        m_codeOk = TuneFusionStandIn.passCodeMatches(code);
        final String name = m_codeOk ? TuneFusionStandIn.peer() : null;
        TuneFusionStandIn.onMain(() -> ReflectionHelpers.callInstanceMethod(real, "onPassCodeResult", ClassParameter.from(String.class, name)));
    }
    @Implementation protected void beginClearing() {
        TuneFusionStandIn.inWorkerThread(() -> {
            TuneFusionStandIn.clearDestination();
            TuneFusionStandIn.onMain(() -> ReflectionHelpers.callInstanceMethod(real, "clearingDone"));
        });
    }
    @Implementation protected void beginPairing() {
        TuneFusionStandIn.pair();
        ReflectionHelpers.callInstanceMethod(real, "showNotice", ClassParameter.from(String.class, "Paired with " + TuneFusionStandIn.peer()));
        final Fb2kMenuContext ctx = new Fb2kMenuContext(real);
        ctx.setSwitchToView(true);
        TuneFusionStandIn.onMain(() -> MainView.start(ctx, TuneFusionStandIn.tuneFusionCommon()));
    }
    @Implementation protected static String getUserFolder() { return TuneFusionStandIn.userFolder(); }
    @Implementation protected static void setUserFolder(String path) { TuneFusionStandIn.setUserFolder(path); }
    @Implementation protected String getPairingName() { final String p = TuneFusionStandIn.peer(); return p == null ? "" : p; }
}
