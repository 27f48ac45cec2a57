package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the crossfade length (ms) the chain keeps.
 */
@Implements(value = DSPCrossfadeNSI.class, isInAndroidSdk = false)
public class ShadowDSPCrossfadeNSI {
    @Implementation protected int getValueN(long dsp) { final Engine.Dsp d = Engine.get(dsp, Engine.Dsp.class); return d == null ? 0 : d.getInt("value"); }
    @Implementation protected void setValueN(long dsp, int value) { final Engine.Dsp d = Engine.get(dsp, Engine.Dsp.class); if (d != null) d.put("value", value); }
    @Implementation protected void resetN(long dsp) { final Engine.Dsp d = Engine.get(dsp, Engine.Dsp.class); if (d != null) d.reset(); }
}
