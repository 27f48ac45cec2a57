/*
 * Navigation stack item standing for a native task in progress, holding its handle, title, item
 * text and two progress values. Each setter stores its value and, if a fragment exists, asks it to
 * redraw from these public fields. makeFragment creates the fragment once and then reuses it.
 * Disposal detaches the fragment and cancels the native task, while shutdown zeroes the handle and
 * pops the item.
 */
package com.ixbera.foobar2000;

import androidx.fragment.app.Fragment;

public final class ProgressNSI extends NavStackItem {
	
	ProgressNSI(long nativePtr, int flags, String text) {
		mNativeObj = nativePtr;
		// flag 8: dual progress bars, flag 4: single progress bar, otherwise indeterminate
		if ( (flags & 8) != 0 ) mResourceID = R.layout.fragment_progress_dual;
		else if ( (flags & 4) != 0 ) mResourceID = R.layout.fragment_progress;
		else {
			mResourceID = R.layout.fragment_progress_indeterminate;
		}
		mTitle = text;
	}
	
	
	@Override
	public void onDisposed() {
		// Cancel runs only when a fragment is present, so an item never shown, or one whose
		// fragment detachActivity cleared, is disposed without cancelling.
		if (mFragment != null) {
			mFragment.onDetach();
			mFragment = null;
			cancel();
		}
	}

	@Override
	public void detachActivity(MainActivity activity) {
		// Clearing the fragment makes the next makeFragment build a new one for the new activity.
		if (mFragment != null) {
			mFragment.onDetach();
			mFragment = null;
		}
	
	}

	@Override
	public void onShown() {

	}

	public Fragment getFragment() {
		return mFragment;
	}

	@Override
	public Fragment makeFragment() {
		if (mFragment == null) {
			mFragment = ProgressFragment.newInstance(this, mResourceID);
		}
		return mFragment;
	}
	void setTitle(String text) {
		mTitle = text;
		if (mFragment != null) {
			mFragment.updateTitle();
		}
	}
	void setItem(String text) {
		mItem = text;
		if (mFragment != null) {
			mFragment.updateItem();
		}
	}
	
	void setItemPath(String text) {
		// Item paths are shown the same way as item text.
		setItem(text);
	}
	
	void setProgress(int percentage) {
		mProgress = percentage;
		if (mFragment != null) {
			mFragment.updateProgress();
		}

	}
	void setProgress2(int percentage) {
		mProgress2 = percentage;
		if (mFragment != null) {
			mFragment.updateProgress2();
		}
	}
	
	void shutdown() {
		// After this, cancel passes 0 to the native side, so the pop below cancels nothing.
		mNativeObj = 0;
		if ( mStack != null ) {
			mStack.get().popItem(this);
		}
	}
	void cancel() {
		// This passes the current handle, which is zero after shutdown.
		cancelN(mNativeObj);
	}
	
	private native void cancelN(long ptr);
	
	private long mNativeObj;
	public String mTitle = "";
	public String mItem = "";
	public int mProgress = 0;
	public int mProgress2 = 0;
	int mResourceID = 0;
	ProgressFragment mFragment = null;
}
