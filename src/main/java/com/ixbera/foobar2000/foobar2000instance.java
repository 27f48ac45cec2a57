/*
 * Java side of the native player core. Loading the class loads the native library. The constructor
 * sets the static instance, initializes native code with the app data directory, then starts
 * either the first-run flow or the library browser. Native methods expose playback, volume and
 * library calls. The Java methods are called to show dialogs and toasts, post work to the main
 * thread, and switch the screen and service states. globalInit creates the instance only when none
 * exists. Changes in whether the app is active are debounced before the native code is told.
 */
package com.ixbera.foobar2000;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.ixbera.foobar2000.FirstRun.FirstRunMain;

public final class foobar2000instance {
	/**
	 * Set first in the constructor, so it is already non-null while the native initialize runs.
	 */
	public static foobar2000instance instance = null;

	static {
		Log.v("Debug", "Loading foobar2000 native code");
		System.loadLibrary("foobar2000");
	}

	public foobar2000instance(Context ctx) {
		instance = this;
		String data_path = ctx.getApplicationInfo().dataDir;
		Log.v("Debug", "Data path: " + data_path);
		ImageTools.initialize(ctx);
		Log.v("Debug", "Initializing foobar2000 native code");
		initialize(data_path);
		Log.v("Debug", "Initialized foobar2000 native code");
		Utility.printSystemInfo();
		if (shouldShowFirstRun()) startupShowFirstRun(); else startupShowBrowseTree();
	}

	public static void globalInit(Context ctx) {
		if (instance == null) new foobar2000instance(ctx);
	}

	private static final String varFirstRunDone = "Android.firstRunDone";
	
	/**
	 * First run is shown only when the main activity exists, the done flag is unset and the
	 * library is empty. A non-empty library sets the flag, so later starts skip the library check.
	 */
	private boolean shouldShowFirstRun() {
		if (MainActivity.instance == null) return false;
		if (Utility.getConfigBool(varFirstRunDone, false)) return false;
		if (!isLibraryEmpty()) { Utility.setConfigBool(varFirstRunDone, true); return false; }
		return true;
	}
	
	public void startupShowFirstRun() {
		if (MainActivity.instance == null) return;
		MainActivity.instance.switchToBrowse();
		setFirstRunStatus(true);
		FirstRunMain.start(new Fb2kMenuContext(NavStack.StackMain, null));
	}
	
	/**
	 * Does nothing before the instance exists. Otherwise it marks first run done, clears the
	 * in-progress flag (which reloads the pager) and opens the browse tree.
	 */
	public static void returnFromFirstRun() {
		if (instance == null) return;
		Utility.setConfigBool(varFirstRunDone, true);
		setFirstRunStatus(false);
		instance.startupShowBrowseTree();
	}
	
	private static void setFirstRunStatus(boolean status) {
		firstRunInProgress = status;
		MainActivity.reloadMainPager();
	}
	public static boolean firstRunInProgress = false;
	
	public void startupShowBrowseTree() {
		initBrowseLibraryN(Fb2kMenuContext.browseInitContext(NavStack.StackMain));
	}

	private native void initialize( String data_path );

	public native void openURL(String url, Fb2kMenuContext ctx);

	public native boolean isPlaying();
	public native void userPlay();
	public native void userStop();
	public native void userPause();
	public native void userResume();
	public native void userStart();
	public native void userTogglePause();
	public native void userPlaySeek(long ms);
	public native void userPlaySeekDelta(long delta);
	public native void userNext();
	public native void userRewind();
	public native void userFastForward();
	public native void userPrev();

	public native String nowPlayingSummary();
	public native long nowPlayingTrack();

	public native void nonUserPause();
	public native void nonUserResume();
	public native boolean canResume();
	
	public native void suspend();
	public native void resume();
	
	public native double timeSinceLastUserEvent();


	private native void onAppActive();
	private native void onAppInactive();

	/**
	 * mAppActive is the latest requested state and mAppActiveSignaled is what native code was last
	 * told; each Valid flag records whether its value has been set yet.
	 */
	private static boolean mAppActive, mAppActiveValid;
	private static boolean mAppActiveSignaled, mAppActiveSignaledValid;
	/**
	 * Returns early when nothing has been requested or native code already has the current state;
	 * otherwise it calls onAppActive or onAppInactive once.
	 */
	private void resyncAppActive() {
		if (!mAppActiveValid) return;
		if (mAppActiveSignaledValid && mAppActiveSignaled == mAppActive) return;
		mAppActiveSignaled = mAppActive;
		mAppActiveSignaledValid = true;
		if (mAppActiveSignaled) onAppActive();
		else onAppInactive();
	}
	/**
	 * Going active signals at once, while going inactive waits 500 ms. Example: inactive at 0 ms
	 * and active again at 200 ms; the delayed resync at 500 ms then finds the signaled state
	 * equals the requested one, so native code never sees the inactive state.
	 */
	public void toggleAppActive(boolean active) {
		if (!mAppActiveValid || active != mAppActive) {
			mAppActive = active; mAppActiveValid = true;
			if (active) resyncAppActive();
			else mMTHandler.postDelayed(this::resyncAppActive, 500);
		}
		// resume() runs on every active call, even when the state did not change.
		if (active) resume();
	}

	public native boolean isLibraryEmpty();
	public native void refreshAutoLibraryFolders();

	public void showPage(int which) {
		if (MainActivity.mainActivity() != null)
			MainActivity.mainActivity().setActivePage(which);
	}

	
	
	
	private static void jniCallWrapper(long arg1) {
		jniCallWrapperN(arg1);
	}
	
	private native static void jniCallWrapperN(long arg1);

	private native void inMainThread();
	
	private native void initBrowseLibraryN(Fb2kMenuContext menuCtx);
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the instance.
	 */
	public final Handler mMTHandler = new Handler();

	/**
	 * Runs the native inMainThread later on that handler's thread.
	 */
	public void queueMainThreadCall() {
		mMTHandler.post(this::inMainThread);
	}
	
	interface PopupQueryReply {
		void reply(int result);
	}
	
	/**
	 * Forwards only the first reply and then drops its target, so any later reply, such as a
	 * cancel after a button, is ignored.
	 */
	static class PopupQueryReplyOnce implements PopupQueryReply {
		PopupQueryReply m_target;
		PopupQueryReplyOnce(PopupQueryReply target) { m_target = target;}
		@Override
		public void reply(int which) {
			if (m_target != null) {m_target.reply(which); m_target = null;}
		}
	}

	public void popupMessage(String title, String msg) {
		// Returns without showing anything when no main activity exists.
		if (MainActivity.mainActivity() == null) return;
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.mainActivity());
		alert.setTitle(title);
		alert.setMessage(msg);
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	public void toastMessage(String msg, boolean bLong) {
		Utility.toastMessage( msg, bLong );
	}

	/**
	 * Bit flags combined into popupQuery's buttons mask; for example buttonYes | buttonNo gives
	 * 12.
	 */
	public static final int buttonYes = 4;
	public static final int buttonOK = 1;
	public static final int buttonNo = 8;
	public static final int buttonRetry = 16;
	public static final int buttonCancel = 2;
	public static final int buttonAbort = 32;

	static void popupQuery(String title, String msg, int buttons, PopupQueryReply callback) {
		// Without a main activity it returns at once, and the callback is never invoked.
		if (MainActivity.mainActivity() == null) return;
		PopupQueryReplyOnce callback_once = new PopupQueryReplyOnce(callback);
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.mainActivity());
		alert.setTitle(title);
		alert.setMessage(msg);
		
		// This order sets the dialog placement. The first selected flag becomes the positive
		// button, the second the negative and the third the neutral; any further flags are counted
		// but not shown. Example: mask 14 (Yes, No, Cancel) gives positive Yes, negative No,
		// neutral Cancel.
		final int[] buttonList = { buttonYes, buttonOK, buttonNo, buttonRetry, buttonCancel, buttonAbort };
		final String[] buttonNames = { "Yes", "OK", "No", "Retry", "Cancel", "Abort" };
		
		int buttonCount = 0;
		
		for(int walk = 0; walk < buttonList.length; ++walk) {
			final int button = buttonList[walk];
			if ( ( buttons & button ) != 0 ) { 
				DialogInterface.OnClickListener buttonListener = (dialog, whichButton) -> callback_once.reply(button);
				String name = buttonNames[walk];
				if (buttonCount == 0) {
					alert.setPositiveButton(name, buttonListener);
				} else if (buttonCount == 1) {
					alert.setNegativeButton(name, buttonListener);
				} else if (buttonCount == 2) {
					alert.setNeutralButton(name, buttonListener);
				}
				++buttonCount;
			}
		}
	
		// Cancelling the dialog replies 0, a value that no button flag has.
		alert.setOnCancelListener(dialogInterface -> callback_once.reply(0));
	
		alert.show();
	}

	/**
	 * Overload for a native callback handle: the handle is wrapped in a RefHolder, which is
	 * notified with the result and then cleared.
	 */
	public void popupQuery(String title, String msg, int buttons, long callback) {
		Utility.RefHolder holder = new Utility.RefHolder(callback);
		popupQuery(title, msg, buttons, (result)-> { holder.callCompletionNotify(result); holder.clear(); } );
	}

	public boolean canQuitNow() {
		return !MainService.isWorkingStatic();
	}

	public native float getVolume();
	public native void setVolume(float val);
	public native void volumeToggleQuieten(boolean active);

	void toggleScreen(boolean active) {
		MainActivity.setScreenRequired(active);
	}
	void toggleWork(boolean active) {
		if (MainService.instance != null) {
			MainService.instance.toggleWorking(active);
		}
	}

	public void onHeadsetConnected() {
		// Ignored when timeSinceLastUserEvent is below 2. Otherwise, with core.startOnHeadset off
		// (the default), playback pauses; with it on, playback resumes only if the service enters
		// the foreground.
		if (timeSinceLastUserEvent() < 2) return;
		if (!Utility.getConfigBool("core.startOnHeadset", false)) {
			nonUserPause();
		} else {
			if (MainService.tryEnteringForeground()) nonUserResume();
		}
	}

	public static Fb2kMenuContext browseRootContext() {return NavStack.StackMain.getRootContext();}
	public static Fb2kMenuContext browseTopContext() {return NavStack.StackMain.getTopContext();}
}
