package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the ReplayGain settings. Modes are kept at once; a preamp as dragged is kept
 * when the drag ends (flushState).
 */
@Implements(value = PrefsRGNSI.class, isInAndroidSdk = false)
public class ShadowPrefsRGNSI {
    /** The settings object the engine keeps; the page borrows it. */
    private static long settings;

    @Implementation protected long initNative(long hint) {
        if (!Engine.alive(settings)) settings = Engine.newHandle("replaygain settings");
        return settings;
    }
    @Implementation protected int currentSourceModeIndex() { return Engine.getConfigInt(Engine.cfgRGSource, 0); }
    @Implementation protected int currentProcessingModeIndex() { return Engine.getConfigInt(Engine.cfgRGProcessing, 0); }
    @Implementation protected String getDialogTitle() { return "ReplayGain"; }
    @Implementation protected float currentPreamp1() { return Engine.preamp(Engine.cfgRGPreamp1); }
    @Implementation protected float currentPreamp2() { return Engine.preamp(Engine.cfgRGPreamp2); }
    @Implementation protected void setSourceMode(int index) { Engine.setConfig(Engine.cfgRGSource, Integer.toString(index)); }
    @Implementation protected void setProcessingMode(int index) { Engine.setConfig(Engine.cfgRGProcessing, Integer.toString(index)); }
    @Implementation protected float setPreamp1(float value) { return Engine.rgPreamp1 = Math.max(-12, Math.min(12, value)); }
    @Implementation protected float setPreamp2(float value) { return Engine.rgPreamp2 = Math.max(-12, Math.min(12, value)); }
    @Implementation protected void flushState() {
        if (!Float.isNaN(Engine.rgPreamp1)) Engine.setConfig(Engine.cfgRGPreamp1, Float.toString(Engine.rgPreamp1));
        if (!Float.isNaN(Engine.rgPreamp2)) Engine.setConfig(Engine.cfgRGPreamp2, Float.toString(Engine.rgPreamp2));
        Engine.rgPreamp1 = Engine.rgPreamp2 = Float.NaN;
    }
}
