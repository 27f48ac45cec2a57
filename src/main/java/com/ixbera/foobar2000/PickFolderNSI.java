/*
 * A navigation-stack item that runs one folder-pick session. start fills in the initial path and
 * pushes the item, the fragment edits mCurrent as the user browses, and onOK, onCancel or disposal
 * reports the outcome to the callback. Each report clears the callback, so it gets at most one of
 * OnPickFolder or OnPickFolderCancelled.
 */
package com.ixbera.foobar2000;

import android.os.Environment;
import androidx.fragment.app.Fragment;

public class PickFolderNSI extends NavStackItem {
	public Fragment getFragment() {
		return mFragment;
	}

	@Override
	public Fragment makeFragment() {
		// One fragment is reused until detachActivity or onDisposed clears it.
		if (mFragment == null) {
			mFragment = PickFolderFragment.create(this);
		}
		return mFragment;
	}

	@Override
	public void onDisposed() {
		// Disposal without OK or cancel counts as a cancel; after either of those, mCallback is
		// already null.
		if (mCallback != null) {
			mCallback.OnPickFolderCancelled();
			mCallback = null;
		}
		mFragment = null;
	}

	public static void start(Fb2kMenuContext context, OnPickFolder callback, String initial) {
		PickFolderNSI obj = new PickFolderNSI();
		{
			// A null or empty start path falls back to the external storage root.
			if (initial == null || initial.length() == 0) initial = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		obj.mCurrent = initial;
		obj.mCallback = callback;
		
		context.pushView(obj);
	}

	@Override
	public void detachActivity(MainActivity activity) {
		mFragment = null;
	}
	
    public interface OnPickFolder {
		void OnPickFolder(String folderPath);
		void OnPickFolderCancelled();
	}

	OnPickFolder mCallback;
	public void onOK() {
		if (mCallback != null) {
			mCallback.OnPickFolder(mCurrent);
			mCallback = null;
		}
		// The callback has already run before popItem is called on the stack.
		if (mStack != null) {
			mStack.get().popItem(this);
		}
	}
	public void onCancel() {
		if (mCallback != null) {
			mCallback.OnPickFolderCancelled();
			mCallback = null;
		}
		if (mStack != null) {
			mStack.get().popItem(this);
		}
	}
	
	/**
	 * The path shown and returned, set by start and by each folder tap.
	 */
	String mCurrent;
	PickFolderFragment mFragment = null;
}
