package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the text setting that PrefsTextEdit edits.
 */
@Implements(value = PrefsTextEdit.class, isInAndroidSdk = false)
public class ShadowPrefsTextEdit {
    private static Engine.TextSetting setting(long h) { return Engine.get(h, Engine.TextSetting.class); }

    @Implementation protected static String getTitle(long callback) { final Engine.TextSetting t = setting(callback); return t == null ? "" : t.title; }
    @Implementation protected static String getValue(long callback) { final Engine.TextSetting t = setting(callback); return t == null ? "" : Engine.getConfigString(t.key, t.def); }
    @Implementation protected static void setValue(long callback, String value) { final Engine.TextSetting t = setting(callback); if (t != null) Engine.setConfig(t.key, value); }
    @Implementation protected static String getDefaultValue(long callback) { final Engine.TextSetting t = setting(callback); return t == null ? "" : t.def; }
}
