/*
 * Mini player widget whose layout is one of nine variants chosen per widget id in
 * WidgetConfigActivity. The shared default createViewsHook builds the views at the widget image
 * size. getLayoutId maps the stored mode string to a layout resource. onDeleted removes the stored
 * choices.
 */
package com.ixbera.foobar2000;

import android.content.Context;

/**
 * Implementation of mini player widget functionality.
 */
public class WidgetProviderMiniPlayer extends WidgetProviderCommon
{
	static final String MODE_MINIPLAYER = "miniplayer";
	static final String MODE_MINIPLAYER_SLIM = "miniplayer_slim";
	static final String MODE_NPINFO = "npinfo";
	static final String MODE_NPINFO_SLIM = "npinfo_slim";
	static final String MODE_NPINFO_TEXT = "npinfo_text";
	static final String MODE_NPINFO_TEXT_SLIM = "npinfo_text_slim";
	static final String MODE_AA_BUTTONS = "aa_buttons";
	static final String MODE_AA_BUTTONS_SLIM = "aa_buttons_slim";
	static final String MODE_BUTTONS = "buttons";

	static final String MODE_DEFAULT = MODE_MINIPLAYER;

	@Override
	int getLayoutId(Context context, int appWidgetId)
	{
		// The stored mode, or MODE_MINIPLAYER if none is stored.
		String mode = WidgetConfigActivity.queryWidgetLayout(context, appWidgetId);
		int layout = matchMode(mode);
		// An unrecognized stored string makes matchMode return 0, so the miniplayer layout is used
		// instead of an invalid resource id.
		if (layout == 0) layout = matchMode(MODE_DEFAULT);
		return layout;
	}

	/**
	 * Returns 0 for an unknown mode; the caller treats 0 as no match. MODE_BUTTONS maps to the
	 * widget_justbuttons layout.
	 */
	static int matchMode(String mode)
	{
		if (mode.equals(MODE_MINIPLAYER)) {
			return R.layout.widget_miniplayer;
		} else if (mode.equals(MODE_MINIPLAYER_SLIM)) {
			return R.layout.widget_miniplayer_slim;
		} else if (mode.equals(MODE_NPINFO)) {
			return R.layout.widget_npinfo;
		} else if (mode.equals(MODE_NPINFO_SLIM)) {
			return R.layout.widget_npinfo_slim;
		} else if (mode.equals(MODE_NPINFO_TEXT)) {
			return R.layout.widget_npinfo_text;
		} else if (mode.equals(MODE_NPINFO_TEXT_SLIM)) {
			return R.layout.widget_npinfo_text_slim;
		} else if (mode.equals(MODE_AA_BUTTONS)) {
			return R.layout.widget_aa_buttons;
		} else if (mode.equals(MODE_AA_BUTTONS_SLIM)) {
			return R.layout.widget_aa_buttons_slim;
		} else if (mode.equals(MODE_BUTTONS)) {
			return R.layout.widget_justbuttons;
		} else return 0;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// Drops the stored layout choice of each deleted widget.
		WidgetConfigActivity.clearWidgetLayout(context, appWidgetIds);
	}

	@Override
	int getImgSize() {
		return MainNotification.imgSizeWidget;
	}
}
