package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Engine stand-in: KeyValueIO over the settings of one DSP (Engine.DspEdit).
 */
@Implements(value = KeyValueIO.class, isInAndroidSdk = false)
public class ShadowKeyValueIO {
    @RealObject KeyValueIO real;

    private Engine.DspEdit edit() { return Engine.get(ReflectionHelpers.<Long>callInstanceMethod(real, "getNativeObj"), Engine.DspEdit.class); }

    @Implementation protected String get(String name) { final Engine.DspEdit e = edit(); return e == null ? null : e.get(name); }
    @Implementation protected void put(String name, String val) { final Engine.DspEdit e = edit(); if (e != null) e.pending.put(name, val); }
    @Implementation protected void reset() {
        final Engine.DspEdit e = edit();
        if (e != null) e.pending.putAll(e.dsp.defaults);
    }
    @Implementation protected void commit() { final Engine.DspEdit e = edit(); if (e != null) e.commit(); }
    @Implementation protected void dismissNative(boolean committed) {
        final Engine.DspEdit e = edit();
        if (e == null) return;
        if (committed) e.commit(); else e.pending.clear();
    }
    @Implementation protected String eqGetPreset() { final Engine.DspEdit e = edit(); return e == null ? "" : Engine.eqPreset(e); }
    @Implementation protected boolean eqSetPreset(String preset) { final Engine.DspEdit e = edit(); return e != null && Engine.eqSetPreset(e, preset); }
}
