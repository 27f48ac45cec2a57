package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: PrefsDSP's natives over Engine.dspChain. A DSP switched on is in the chain.
 */
@Implements(value = PrefsDSP.class, isInAndroidSdk = false)
public class ShadowPrefsDSP {
    @Implementation protected long initN(long manager) { return Engine.newHandle(Engine.dspChain); }
    @Implementation protected String dspName(int idx) { final Engine.Dsp d = Engine.dsp(idx); return d == null ? "" : d.name; }
    @Implementation protected String dspUniqueID(int idx) { final Engine.Dsp d = Engine.dsp(idx); return d == null ? null : d.id; }
    @Implementation protected boolean dspEnabled(int idx) { final Engine.Dsp d = Engine.dsp(idx); return d != null && d.enabled; }
    @Implementation protected boolean dspToggle(int idx, boolean enabled) {
        final Engine.Dsp d = Engine.dsp(idx);
        if (d == null) return false;
        d.enabled = enabled;
        return true;
    }
    @Implementation protected void dspConfigure(int idx, Fb2kMenuContext context) { Engine.configureDsp(idx, context); }
    @Implementation protected boolean dspConfigurable(int idx) { return Engine.dsp(idx) != null; }
    @Implementation protected int dspCount() { return Engine.dspChain.size(); }
    @Implementation protected void dspSwap(int idx1, int idx2) {
        synchronized (Engine.dspChain) {
            if (idx1 < 0 || idx2 < 0 || idx1 >= Engine.dspChain.size() || idx2 >= Engine.dspChain.size()) return;
            java.util.Collections.swap(Engine.dspChain, idx1, idx2);
        }
    }
}
