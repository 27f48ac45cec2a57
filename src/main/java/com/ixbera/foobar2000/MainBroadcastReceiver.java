/*
 * Turns audio output changes into player actions: A2DP Bluetooth connection changes, wired headset
 * plug events and the becoming-noisy broadcast become pauses or headset-connected calls on the app
 * instance. makeIntentFilter lists the same three actions for registration. Nothing happens while
 * the app instance is null.
 */
package com.ixbera.foobar2000;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;

public class MainBroadcastReceiver extends BroadcastReceiver {
    /**
     * The last plug state seen; repeated broadcasts with the same state are ignored.
     */
    private static int g_headsetPlugState = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (foobar2000instance.instance == null) return;
    	if (intent == null) return;
    	String action = intent.getAction();
    	if (action == null) return;
    	
		if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
			handleBTChanged(intent);
		} else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
			handleHeadsetPlug(intent);
		} else if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
			foobar2000instance.instance.nonUserPause();
		}
	}

    /**
     * Set when the class is initialized and used to ignore plug changes in the first 3000 ms, such
     * as the sticky headset broadcast that can be delivered on registration.
     */
    private static long g_appInitTime = SystemClock.elapsedRealtime();
    
	private void handleHeadsetPlug(Intent intent) {
		int state = intent.getIntExtra("state", 0);
		if (g_headsetPlugState == state) return;
		g_headsetPlugState = state;
		// The state is stored before this early return, so later broadcasts are still compared
		// against the true current state.
		if (SystemClock.elapsedRealtime() - g_appInitTime < 3000) return; // ignore on app startup
		if (state == 0) {
			//disconnected
			foobar2000instance.instance.nonUserPause();
		} else {
			//connected
			foobar2000instance.instance.onHeadsetConnected();
		}
	}

	private void handleBTChanged(Intent intent) {
		int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
        
    	// Every state other than connected pauses, including connecting; other values fall through
    	// and do nothing.
    	switch(newState) {
    	case BluetoothProfile.STATE_CONNECTED:
            foobar2000instance.instance.onHeadsetConnected();
            break;
    	case BluetoothProfile.STATE_DISCONNECTED:
    	case BluetoothProfile.STATE_CONNECTING:
    	case BluetoothProfile.STATE_DISCONNECTING:
            foobar2000instance.instance.nonUserPause();
            break;
    	}
	}

	static IntentFilter makeIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		filter.addAction("android.media.AUDIO_BECOMING_NOISY");
		return filter;
	}
}
