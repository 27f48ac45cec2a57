package com.ixbera.standin;

import com.ixbera.foobar2000.ShadowUtility;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Engine stand-in: Robolectric resets the shadows of its providers after each test, and only
 * theirs, so this provider (META-INF/services) hands it the stand-in's resetter. It lives
 * outside the app's package, which Robolectric instruments.
 */
public class EngineReset implements ShadowProvider {
    @Override public void reset(ClassTracker tracker) { ShadowUtility.reset(); }
    @Override public String[] getProvidedPackageNames() { return new String[0]; }
    @Override public Collection<Map.Entry<String, String>> getShadows() { return Collections.emptyList(); }
}
