package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: PrefsDSP's natives over the DSP chain it was opened on (the player's, or a
 * speed test's). A DSP switched on is in the chain.
 */
@Implements(value = PrefsDSP.class, isInAndroidSdk = false)
public class ShadowPrefsDSP {
    @RealObject PrefsDSP real;

    @SuppressWarnings("unchecked")
    private List<Engine.Dsp> chain() {
        final List<Engine.Dsp> c = Engine.get(ReflectionHelpers.<Long>callInstanceMethod(real, "getNativeObj"), List.class);
        return c != null ? c : new ArrayList<>();
    }
    private Engine.Dsp dsp(int idx) {
        final List<Engine.Dsp> c = chain();
        synchronized (c) { return idx >= 0 && idx < c.size() ? c.get(idx) : null; }
    }

    @Implementation protected long initN(long manager) {
        final List<?> c = Engine.get(manager, List.class);
        return Engine.newHandle(c != null ? c : Engine.dspChain);
    }
    @Implementation protected String dspName(int idx) { final Engine.Dsp d = dsp(idx); return d == null ? "" : d.name; }
    @Implementation protected String dspUniqueID(int idx) { final Engine.Dsp d = dsp(idx); return d == null ? null : d.id; }
    @Implementation protected boolean dspEnabled(int idx) { final Engine.Dsp d = dsp(idx); return d != null && d.enabled; }
    @Implementation protected boolean dspToggle(int idx, boolean enabled) {
        final Engine.Dsp d = dsp(idx);
        if (d == null) return false;
        d.enabled = enabled;
        Engine.dspChanged(chain());
        return true;
    }
    @Implementation protected void dspConfigure(int idx, Fb2kMenuContext context) {
        final Engine.Dsp d = dsp(idx);
        if (d != null) Engine.configureDsp(d, context);
    }
    @Implementation protected boolean dspConfigurable(int idx) { return dsp(idx) != null; }
    @Implementation protected int dspCount() { return chain().size(); }
    @Implementation protected void dspSwap(int idx1, int idx2) {
        final List<Engine.Dsp> c = chain();
        synchronized (c) {
            if (idx1 < 0 || idx2 < 0 || idx1 >= c.size() || idx2 >= c.size()) return;
            java.util.Collections.swap(c, idx1, idx2);
        }
    }
}
