/*
 * Holds where new pages go: a navigation stack plus the parent item that pushed views attach to,
 * with flags changing how pushes behave. pushView normally adds an item above mParentItem; with
 * m_switchToView set it replaces the parent instead, and a browse-init context moves mParentItem
 * to each pushed item so successive pushes chain. The copy constructor carries all four fields, so
 * a derived context behaves the same.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.util.Log;

public final class Fb2kMenuContext {
    public NavStack mNavStack; public NavStackItem mParentItem;

    /* when set, each pushed view becomes the parent of the next one */
    private boolean mBrowseInitSpecial = false;

    public void setSwitchToView(boolean f) {
        m_switchToView = f;
    }
    private boolean m_switchToView = false;

    public Fb2kMenuContext(Fb2kMenuContext other) {
        m_switchToView = other.m_switchToView;
        mBrowseInitSpecial = other.mBrowseInitSpecial;
        mNavStack = other.mNavStack;
        mParentItem = other.mParentItem;
    }

    public static Fb2kMenuContext browseInitContext(NavStack stack) {
        Fb2kMenuContext ret = new Fb2kMenuContext(stack, null);
        ret.mBrowseInitSpecial = true;
        return ret;
    }


    public Fb2kMenuContext(NavStackItem _parentItem) {
        // The stack is taken from the parent item itself.
        mNavStack = _parentItem.mStack.get(); mParentItem = _parentItem;
    }
    public Fb2kMenuContext(NavStack _stack, NavStackItem _parentItem) {
        // A null stack is logged but still stored.
        if (_stack == null) Log.wtf("Debug","Fb2kMenuContext: null stack passed!");
        mNavStack = _stack; mParentItem = _parentItem;
    }

    public void pushBrowseView(long handle, String title, boolean gridView) {
        pushView(new BrowseNSI(handle, title, gridView));
    }
    public void replaceTopView(NavStackItem item) {
        mNavStack.replaceItem(mParentItem, item);
    }
    public void pushView(NavStackItem item) {
        if (m_switchToView) {
            replaceTopView(item);
            return;
        }

        mNavStack.pushItem(item, mParentItem);
        // Chaining makes the just-pushed item the parent of the next push.
        if (mBrowseInitSpecial) mParentItem = item;
    }

    public void pushContextMenuPickTracks(long handle) {
        pushView(new PickTracksNSI(handle));
    }
    public void returnToParent() { mNavStack.popToItem(mParentItem); }
    public ProgressNSI pushProgress(long waitID, int flags, String message) {
        ProgressNSI nsi = new ProgressNSI(waitID, flags, message);
        pushView(nsi);
        return nsi;
    }
    public Context context() {
        // The stack's activity serves as the Context.
        return mNavStack.getActivity();
    }
}
