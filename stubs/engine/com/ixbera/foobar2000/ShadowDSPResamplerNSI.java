package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the resampler's target rate the chain keeps.
 */
@Implements(value = DSPResamplerNSI.class, isInAndroidSdk = false)
public class ShadowDSPResamplerNSI {
    @RealObject DSPResamplerNSI real;

    private Engine.Dsp dsp() { return Engine.get(real.getCallback(), Engine.Dsp.class); }

    @Implementation protected int GetSampleRate() { final Engine.Dsp d = dsp(); return d == null ? 0 : d.getInt("rate"); }
    @Implementation protected void SetSampleRate(int val) { final Engine.Dsp d = dsp(); if (d != null) d.put("rate", val); }
}
