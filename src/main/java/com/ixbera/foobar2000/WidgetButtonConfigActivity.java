/*
 * Lets the user pick the one playback action a Button widget instance performs, and stores that
 * choice per widget id in a private SharedPreferences file. onCreate reads the widget id from the
 * launching intent and gives every view listed in the mode map the same click listener. A click
 * maps the view id to a mode string, saves it, asks all Button widgets to redraw, then returns
 * RESULT_OK with the id. WidgetProviderButton reads the choice back through queryWidgetLayout and
 * removes it through clearWidgetLayout when widgets are deleted.
 */
package com.ixbera.foobar2000;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.Map;
import java.util.TreeMap;

/**
 * The configuration screen for the Button widget.
 */
public final class WidgetButtonConfigActivity extends Activity {
	/**
	 * Stays INVALID_APPWIDGET_ID (0) if the intent has no extras or no id, in which case the
	 * chosen mode is stored under the key "widget_0".
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		setContentView(R.layout.activity_widget_button_configure);

		// One listener serves every button; it passes the clicked view's id to onSelectId.
		View.OnClickListener listener = v->onSelectId(v.getId());

		for (int v : g_listOfModes.keySet())
			findViewById(v).setOnClickListener(listener);
	}

	/**
	 * Keys are layout view ids and values are mode strings. Both the play and pause views select
	 * MODE_PLAYPAUSE. onCreate attaches listeners only to the ids listed here, so a new button in
	 * the layout needs an entry as well.
	 */
	private static final Map<Integer, String> g_listOfModes = new TreeMap<Integer, String>() {{
		put(R.id.widget_play, WidgetProviderButton.MODE_PLAYPAUSE);
		put(R.id.widget_pause, WidgetProviderButton.MODE_PLAYPAUSE);
		put(R.id.widget_previous, WidgetProviderButton.MODE_PREVIOUS);
		put(R.id.widget_next, WidgetProviderButton.MODE_NEXT);
		put(R.id.widget_rewind, WidgetProviderButton.MODE_REWIND);
		put(R.id.widget_fastforward, WidgetProviderButton.MODE_FASTFORWARD);
	}};

	/**
	 * Returns null for a view id that is not in the map.
	 */
	static String viewToMode(int viewId) {
		return g_listOfModes.get(viewId);
	}

	void onSelectId(int viewId) {
		String mode = viewToMode(viewId);

		if (mode != null)
			onSelect(mode);
	}

	/**
	 * The preference is written and the widget update sent before the result is set and the
	 * activity closes.
	 */
	void onSelect(String mode) {
		setLayout(mode);

		// RESULT_OK with the widget id tells the host to keep the placed widget.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
		finish();
	}

	private static final String PREFS_NAME = "com.ixbera.foobar2000.WidgetButtonConfigActivity";

	private static final String PREF_PREFIX_KEY = "widget_";

	/**
	 * Falls back to MODE_DEFAULT (play/pause) when nothing is stored for this id, as happens
	 * before configuration completes.
	 */
	static String queryWidgetLayout(Context context, int appWidgetId) {
		return prefs(context).getString(prefsKey(appWidgetId), WidgetProviderButton.MODE_DEFAULT);
	}

	/**
	 * Builds the per-widget key; widget id 42 gives "widget_42".
	 */
	static String prefsKey(int appWidgetId) {
		return PREF_PREFIX_KEY + appWidgetId;
	}

	String getLayout() {
		return queryWidgetLayout(this, mAppWidgetId);
	}

	/**
	 * apply() puts the value in the in-memory preferences at once and writes the file later, so
	 * the update triggered below already reads the new mode.
	 */
	void setLayout(String mode) {
		Context context = this;

		SharedPreferences.Editor prefs = prefs(context).edit();
		
		prefs.putString(prefsKey(mAppWidgetId), mode);
		
		prefs.apply();

		// Broadcasts an update to every placed Button widget, not only this one.
		WidgetProviderCommon.TriggerUpdate(this, WidgetProviderButton.class);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * An empty array returns without opening an editor; otherwise every id's key is removed in one
	 * apply.
	 */
	static void clearWidgetLayout(Context context, int[] appWidgetIDs) {
		if (appWidgetIDs.length == 0) return;

		SharedPreferences.Editor prefs = prefs(context).edit();
		for (int appWidgetID : appWidgetIDs) {
			prefs.remove(prefsKey(appWidgetID));
		}
		prefs.apply();
	}
}
