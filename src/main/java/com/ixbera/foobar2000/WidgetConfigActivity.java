/*
 * Lets the user pick one of nine mini player layouts for a widget instance and stores that choice
 * per widget id in SharedPreferences. onCreate reads the widget id from the launching intent and
 * attaches one click listener to each view in the mode map. A click maps the view id to a mode
 * string, saves it, asks all mini player widgets to redraw, then returns RESULT_OK.
 * WidgetProviderMiniPlayer reads the choice through queryWidgetLayout to pick its layout and calls
 * clearWidgetLayout when widgets are deleted.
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
 * The configuration screen for the widget.
 */
public final class WidgetConfigActivity extends Activity {
	/**
	 * Stays INVALID_APPWIDGET_ID (0) when the launching intent carries no widget id.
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

		setContentView(R.layout.activity_widget_configure);

		// Every listed view shares this listener, which forwards the clicked view's id.
		View.OnClickListener listener = v->onSelectId(v.getId());

		for (int v : g_listOfModes.keySet())
			findViewById(v).setOnClickListener(listener);
	}

	/**
	 * Keys are view ids in the configuration layout, and values are mode strings that
	 * WidgetProviderMiniPlayer.matchMode turns into widget layouts. onCreate wires listeners only
	 * to the ids listed here.
	 */
	private static Map<Integer, String> g_listOfModes = new TreeMap<Integer, String>() {{
		put(R.id.widget_miniplayer, WidgetProviderMiniPlayer.MODE_MINIPLAYER);
		put(R.id.widget_miniplayer_slim, WidgetProviderMiniPlayer.MODE_MINIPLAYER_SLIM);
		put(R.id.widget_npinfo, WidgetProviderMiniPlayer.MODE_NPINFO);
		put(R.id.widget_npinfo_slim, WidgetProviderMiniPlayer.MODE_NPINFO_SLIM);
		put(R.id.widget_npinfo_text, WidgetProviderMiniPlayer.MODE_NPINFO_TEXT);
		put(R.id.widget_npinfo_text_slim, WidgetProviderMiniPlayer.MODE_NPINFO_TEXT_SLIM);
		put(R.id.widget_aa_buttons, WidgetProviderMiniPlayer.MODE_AA_BUTTONS);
		put(R.id.widget_aa_buttons_slim, WidgetProviderMiniPlayer.MODE_AA_BUTTONS_SLIM);
		put(R.id.widget_buttons, WidgetProviderMiniPlayer.MODE_BUTTONS);
	}};

	/**
	 * Returns null for an unlisted view id, so onSelectId ignores that click.
	 */
	static String viewToMode(int viewId) {
		return g_listOfModes.get(viewId);
	}

	void onSelectId(int viewId) {
		String mode = viewToMode(viewId);

		if (mode != null)
			onSelect(mode);
	}

	void onSelect(String mode) {
		setLayout(mode);

		// RESULT_OK with the id keeps the widget on the home screen; the earlier RESULT_CANCELED
		// is replaced.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
		finish();
	}

	/**
	 * This file name differs from the Button widget's, so both can use the same "widget_<id>" keys
	 * without clashing.
	 */
	private static final String PREFS_NAME = "com.ixbera.foobar2000.WidgetConfigActivity";

	private static final String PREF_PREFIX_KEY = "widget_";

	/**
	 * Returns MODE_MINIPLAYER when no choice is stored for this id.
	 */
	static String queryWidgetLayout(Context context, int appWidgetId) {
		return prefs(context).getString(prefsKey(appWidgetId), WidgetProviderMiniPlayer.MODE_DEFAULT);
	}

	static String prefsKey(int appWidgetId) {
		return PREF_PREFIX_KEY + appWidgetId;
	}

	String getLayout() {
		return queryWidgetLayout(this, mAppWidgetId);
	}

	/**
	 * apply() updates the in-memory preferences immediately, so the refresh triggered below sees
	 * the new mode.
	 */
	void setLayout(String mode) {
		Context context = this;

		SharedPreferences.Editor prefs = prefs(context).edit();
		
		prefs.putString(prefsKey(mAppWidgetId), mode);
		
		prefs.apply();

		// Refreshes every placed mini player widget, not only the one being configured.
		WidgetProviderCommon.TriggerUpdate(this, WidgetProviderMiniPlayer.class);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * An empty array returns early; otherwise each id's key is removed and written in one apply.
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
