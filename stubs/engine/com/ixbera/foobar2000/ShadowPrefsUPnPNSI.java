package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the UPnP server list, kept as one line per server in the setting that the
 * settings page's text editor edits too.
 */
@Implements(value = PrefsUPnPNSI.class, isInAndroidSdk = false)
public class ShadowPrefsUPnPNSI {
    @Implementation protected String[] getConfigData() {
        final String text = Engine.getConfigString(Engine.cfgUPnP, "").trim();
        return text.isEmpty() ? new String[0] : text.split("\\s*\\n\\s*");
    }
    @Implementation protected void setConfigData(String[] data) { Engine.setConfig(Engine.cfgUPnP, String.join("\n", data)); }
}
