/*
 * Base class for one screen on a NavStack. It keeps the link to the item below and a weak
 * reference to the owning stack, and its helpers forward to that stack. Subclasses supply the
 * fragment and handle disposal and activity detach.
 */
package com.ixbera.foobar2000;

import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class NavStackItem {
	/**
	 * mStack must already be set by pushItem or replaceItem. Calling this while it is still null
	 * throws a NullPointerException.
	 */
	public MainActivity getActivity() {
		NavStack s = mStack.get();
		if (s == null) return null;
		else return s.getActivity();
	}
	
	public LayoutInflater getLayoutInflater() {
		return getActivity().getLayoutInflater();
	}

	/**
	 * False at the root item and while the first run is in progress.
	 */
	public boolean canReturnToParent() {
		return mPrevious != null && !foobar2000instance.firstRunInProgress;
	}
	
	public void returnToParent() {
		NavStack s = mStack.get();
		if (s != null) s.popItem(this);
	}

	public NavStack navStack() { return mStack.get(); }
	
	public abstract Fragment makeFragment();
	public abstract void onDisposed();

	public void onHidden() {}
	public void onShown() {}
	public abstract void detachActivity(MainActivity activity);
	
	public void reloadView() {
		NavStack s = mStack.get();
		if (s != null) s.refreshItem(this);
	}

	/**
	 * Pushes view with this item as its parent, so any items that were above this one are
	 * disposed.
	 */
	public void pushView(NavStackItem view) {
		NavStack s = mStack.get();
		if (s != null) s.pushItem(view, this);
	}

	public void refreshHeader() {}

	public NavStackItem mPrevious = null;
	public WeakReference<NavStack> mStack = null;
}
