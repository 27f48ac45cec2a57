/*
 * A short-lived activity that handles VIEW intents. It initializes the app, starts the service and
 * opens the given URL in the top context of the main stack. It then finishes within onCreate.
 * instance exposes it while it is alive.
 */
package com.ixbera.foobar2000;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class OpenFilesActivity extends Activity {
	private static Activity g_activity;

	public static Activity instance() { return g_activity; }

	@Override protected void onCreate(Bundle savedInstanceState) {
		g_activity = this;
		super.onCreate(savedInstanceState);
		Utility.fillGlobalContext(this);

		this.handleIntent(this.getIntent());
		

		finish();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Clears the reference only if it still points here, so a newer instance is not erased.
		if (g_activity == this) g_activity = null;
	}

	/**
	 * Only the intent passed to onCreate is handled. Intents arriving here are not opened.
	 */
	@Override protected void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
    }

	void handleIntent(Intent intent) {
	    String action = intent.getAction();
	    // Other actions are ignored, and the activity still finishes.
	    if ( action != null && action.equals( Intent.ACTION_VIEW ) ) {
			foobar2000instance.globalInit(this);
			MainService.start(this);
			String path = intent.getDataString();

			Utility.consoleOutput("Opening path handed by system: " + path);

			foobar2000instance.instance.openURL( path, NavStack.StackMain.getTopContext() );
	    }
	}
}
