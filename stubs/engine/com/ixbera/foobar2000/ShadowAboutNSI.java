/*
 * Builds the about page's version and build lines from BuildConfig; other lines are constant
 * strings.
 */
package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: what the about page says, from the app's own version and the stand-in's.
 */
@Implements(value = AboutNSI.class, isInAndroidSdk = false)
public class ShadowAboutNSI {
    @Implementation protected static String versionInfoString() { return "Version " + BuildConfig.VERSION_NAME; }
    @Implementation protected static String buildInfoString() { return "Build " + BuildConfig.VERSION_CODE + ", " + BuildConfig.BUILD_TYPE + "; engine stand-in"; }
    @Implementation protected static String copyright() { return "The player's engine is a stand-in here; it has no decoder libraries."; }
    @Implementation protected static String linksString() { return "<a href=\"https://wiki.hydrogenaud.io/\">Wiki</a>"; }
    /** No decoder library, so its row stays empty. */
    @Implementation protected static String ffmpegInfoString() { return ""; }
}
