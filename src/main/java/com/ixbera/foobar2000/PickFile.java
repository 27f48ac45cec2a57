/*
 * Launches the system chooser to open a file (GET_CONTENT) or create one for saving
 * (CREATE_DOCUMENT). Only one request is pending at a time, stored in the static fields g_notify
 * and g_callbackNativeObj, and each start clears the previous one. A native callback is
 * reference-counted: it gets addRef at start and is released after the result or after a launch
 * failure.
 */
package com.ixbera.foobar2000;

import android.content.Intent;
import android.net.Uri;

final class PickFile {
	public interface notify {
		void onFileSelected(Uri uri);
	}

	static boolean available() {
		return PickFolderV3.APIavailable();
	}
	PickFile() {
		action = null;
		callback = null;
		nativeCallback = 0;
	}
	PickFile(String theAction) {
		action = theAction;
		callback = null;
		nativeCallback = 0;
	}
	static PickFile newSave() { return new PickFile(Intent.ACTION_CREATE_DOCUMENT); }
	static PickFile newOpen() {
		return new PickFile(Intent.ACTION_GET_CONTENT);
	}


	static void start(notify callback, String type, String title) {
		PickFile shared = newOpen();
		shared.callback = callback;
		shared.type = type;
		shared.title = title;
		shared.start();
	}
	static void start(long nativeCallback, String type, String title) {
		PickFile shared = newOpen();
		shared.nativeCallback = nativeCallback;
		shared.type = type;
		shared.title = title;
		shared.start();
	}
	static void startSave(notify callback, String type, String title) {
		PickFile shared = newSave();
		shared.callback = callback;
		shared.type = type;
		shared.title = title;
		shared.start();
	}
	/**
	 * Clearing first releases any earlier pending native callback, so only the latest request
	 * receives a result. A nativeCallback of 0 means the Java callback is used.
	 */
	void start() {
		clearCallback();

		g_notify = callback;
		if (nativeCallback != 0) {
			Utility.addRef(nativeCallback);
			g_callbackNativeObj = nativeCallback;
		}

		final String PICK_INTENT = action;
		final String thisType = type;
		try
		{
			Intent intent = new Intent(PICK_INTENT);
			// For a save request, the title extra suggests the file name.
			if (defaultFileName != null) intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
			intent.setType(thisType);

			// The result with REQUEST_PICKFILE must be routed to handleResult.
			MainActivity.mainActivity().startActivityForResult(Intent.createChooser(intent, title), MainActivity.REQUEST_PICKFILE);
		} catch(Exception e) {
			// On launch failure, the pending callback is released without being called, and the
			// error message is shown as a toast.
			clearCallback();
			Utility.toastMessage(e.getMessage());
		}
	}

	static native void deliverPickedFile(long nativeObj, Object psiFile);

	/**
	 * A pending native callback takes precedence over the Java one. The static fields are cleared
	 * before delivery. If the picker returns no data or no URI, the native callback is not
	 * notified but is still released. The Java callback receives getData whenever result data
	 * exists.
	 */
	static void handleResult(int RequestCode, Intent resultData) {
		long nativeCallback = g_callbackNativeObj;
		g_callbackNativeObj = 0;
		if (nativeCallback != 0) {
			Uri uri = null;
			if (resultData != null) uri = resultData.getData();
			if (uri != null) {
				deliverPickedFile(nativeCallback, FileSystem.wrapUri(uri));
			}
			Utility.release(nativeCallback);
		} else {
			notify n = g_notify;
			g_notify = null;
			if (n != null && resultData != null) {
				n.onFileSelected(resultData.getData());
			}
		}
	}

	private static void clearCallback() {
		Utility.release(g_callbackNativeObj);
		g_callbackNativeObj = 0;
		g_notify = null;
	}

	static long g_callbackNativeObj = 0;
	static notify g_notify = null;

	

	String type = "*/*", title = null;
	String defaultFileName = null;
	notify callback;
	long nativeCallback;
	String action;
}
