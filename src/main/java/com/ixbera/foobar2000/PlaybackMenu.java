/*
 * Builds two kinds of context menu from data supplied by native methods. setup fills a playback
 * menu whose item count and labels come from the native side after prepare, and each item sends
 * its index and a cookie back through command. setupAA builds an artwork menu that lists the
 * available art types, marks the active one with a check mark and reports the choice through
 * AAMenuCallback. Both methods share lastMenu, which lets setup skip rebuilding a menu object it
 * has already filled.
 */
package com.ixbera.foobar2000;

import android.os.Build;
import android.view.ContextMenu;
import android.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.Objects;

public final class PlaybackMenu {
    interface AAMenuCallback {
        void selected(String active);
    }
    /**
     * Weak, so the remembered menu is not kept alive by this field after it closes.
     */
    static WeakReference<ContextMenu> lastMenu = null;
    static void setup(ContextMenu menu, int flags) {
        if (lastMenu == null || lastMenu.get() != menu) {
            lastMenu = new WeakReference<>(menu);
            menu.clear();
            prepare( flags );
            // Read once per build and captured by every item, so each click sends the cookie that
            // was current when the labels were read.
            final int cookie = cookie();
            final int total = count();
            for(int walk = 0; walk < total; ++walk) {
                // A copy of the loop index, because the click lambda can only capture an
                // effectively final variable.
                final int i = walk;
                menu.add(label(walk)).setOnMenuItemClickListener(item -> {
                    command( i, cookie );
                    return true;
                });
            }
        }
    }
    static String addCheckBox(String v) {
        return "\u2713 " + v;
    }
    static void setupAA(ContextMenu menu, String aa, AAMenuCallback callback) {
        menu.clear();
        // The menu no longer holds the playback items, so setup builds them again.
        lastMenu = null;
        if ( Utility.canShowCurrentCover(aa)) {
            menu.add("Show " + aa.toLowerCase() + " full-size").setOnMenuItemClickListener(item -> {
                Utility.showCurrentCover(aa);
                return true;
            });
        }
        final String[] options = getAvailableAA();
        if (options != null && options.length != 0) {
            {
                final MenuItem noHit = menu.add("Showing:");
                noHit.setEnabled(false);
            }
            for(String x : options) {
                // Objects.equals also copes with a null aa, in which case no option gets the check
                // mark.
                final String label = Objects.equals(x, aa) ? addCheckBox( x ) : x;
                menu.add( label ).setOnMenuItemClickListener(item -> {
                    callback.selected(x);
                    return true;
                });
            }
            // Group dividers are only available from API level 28.
            if (Build.VERSION.SDK_INT >= 28) {
                menu.setGroupDividerEnabled(true);
            }
        }
    }
    static native void prepare( int flags );
    static native int count();
    static native String label(int idx);
    static native void command(int idx, int cookie);
    static native int cookie();
    static native String[] getAvailableAA();
}
