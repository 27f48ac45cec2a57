package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Engine stand-in: the skip-silence settings the chain keeps.
 */
@Implements(value = DSPSkipSilenceNSI.class, isInAndroidSdk = false)
public class ShadowDSPSkipSilenceNSI {
    @RealObject DSPSkipSilenceNSI real;

    private Engine.Dsp dsp() { return Engine.get(ReflectionHelpers.<Long>callInstanceMethod(real, "getNativeObj"), Engine.Dsp.class); }

    @Implementation protected void resetData() { final Engine.Dsp d = dsp(); if (d != null) d.reset(); }
    @Implementation protected int getMinDuration() { final Engine.Dsp d = dsp(); return d == null ? 0 : d.getInt("duration"); }
    @Implementation protected void setMinDuration(int v) { final Engine.Dsp d = dsp(); if (d != null) d.put("duration", v); }
    @Implementation protected int getThreshold() { final Engine.Dsp d = dsp(); return d == null ? 0 : d.getInt("threshold"); }
    @Implementation protected void setThreshold(int v) { final Engine.Dsp d = dsp(); if (d != null) d.put("threshold", v); }
    @Implementation protected boolean getLeaveInitial() { final Engine.Dsp d = dsp(); return d != null && d.getInt("leaveInitial") != 0; }
    @Implementation protected void setLeaveInitial(boolean v) { final Engine.Dsp d = dsp(); if (d != null) d.put("leaveInitial", v ? 1 : 0); }
}
