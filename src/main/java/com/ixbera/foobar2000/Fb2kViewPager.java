/*
 * A ViewPager whose scroll check also treats a touch on a PlaybackViewSkinned slider as
 * scrollable, so dragging that slider stays with the child rather than turning the page; context
 * menus are offered to MainActivity first.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class Fb2kViewPager extends ViewPager {

    public Fb2kViewPager(Context context, AttributeSet attrs) { super(context,attrs); pageLimitFix(); }
    public Fb2kViewPager(Context context) { super(context); pageLimitFix(); }

    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // ViewPager checks its children with checkV true, and a true result makes the pager leave
        // the drag to that child.
        return super.canScroll(v,checkV,dx,x,y) || (checkV && customCanScroll(v, x, y));

    }
    private boolean customCanScroll(View v, int x, int y) {
        if (v instanceof PlaybackViewSkinned) {
            // The x and y values come in the child's own coordinates, because the superclass
            // converts them as it walks down the children.
            if (((PlaybackViewSkinned)v).sliderHitTest(x,y)) return true;
        }
        return false;
    }

    @Override protected void onCreateContextMenu(ContextMenu menu) {
        //Skip the default menu when MainActivity has handled it
        if (MainActivity.handlePagerContextMenu(menu)) return;
        super.onCreateContextMenu(menu);
    }

    private void pageLimitFix() {
    }
}
