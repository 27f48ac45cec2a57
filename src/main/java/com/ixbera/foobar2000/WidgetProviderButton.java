/*
 * Draws a one-button widget whose click action and icon depend on the mode stored per widget by
 * WidgetButtonConfigActivity. createViewsHook looks up the mode, turns it into a MainService
 * intent action, and picks a system media icon. In play/pause mode the icon shows pause while
 * playing and play otherwise. onDeleted drops the stored modes of removed widgets.
 */
package com.ixbera.foobar2000;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProviderButton extends WidgetProviderCommon
{
	static final String MODE_PLAYPAUSE = "playpause";
	static final String MODE_NEXT = "next";
	static final String MODE_PREVIOUS = "previous";
	static final String MODE_REWIND = "rewind";
	static final String MODE_FASTFORWARD = "fastforward";

	static final String MODE_DEFAULT = MODE_PLAYPAUSE;

	@Override
	RemoteViews createViewsHook(Context context, int appWidgetId)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_button);


		String mode = WidgetButtonConfigActivity.queryWidgetLayout(context, appWidgetId);


		String action = translateAction(mode);
		if (action != null) {
			Intent intent = new Intent(context, MainService.class);
			intent.setAction(action);
			// Every mode uses request code 0; the differing intent actions keep the pending
			// intents apart.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.button, pendingIntent);
		}

		int imgID = 0;
		// For an unknown mode imgID stays 0, so the layout's own image is left in place.
		switch (mode) {
			case MODE_PLAYPAUSE: {
				// The playing state is queried only once the native instance exists; before that
				// the play icon is shown.
				boolean isPlaying = false;
				if (foobar2000instance.instance != null) {
					isPlaying = MainNotification.InfoWatcher(context).isPlaying();
				}
				imgID = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
			}
			break;
			case MODE_PREVIOUS:
				imgID = android.R.drawable.ic_media_previous;
				break;
			case MODE_NEXT:
				imgID = android.R.drawable.ic_media_next;
				break;
			case MODE_REWIND:
				imgID = android.R.drawable.ic_media_rew;
				break;
			case MODE_FASTFORWARD:
				imgID = android.R.drawable.ic_media_ff;
				break;
		}
		if (imgID != 0) views.setImageViewResource(R.id.button, imgID);

		return views;
	}

	/**
	 * Returns null for an unknown mode, and createViewsHook then attaches no click action.
	 */
	static String translateAction(String mode) {
		String action = null;
		if (mode.equals(MODE_PLAYPAUSE)) action = "com.ixbera.playpause";
		else if (mode.equals(MODE_PREVIOUS)) action = "com.ixbera.prev";
		else if (mode.equals(MODE_NEXT)) action = "com.ixbera.next";
		else if (mode.equals(MODE_REWIND)) action = "com.ixbera.rewind";
		else if (mode.equals(MODE_FASTFORWARD)) action = "com.ixbera.fastforward";
		return action;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// Removes the stored mode of each deleted widget so its key is not left behind.
		WidgetButtonConfigActivity.clearWidgetLayout(context, appWidgetIds);
	}
}
