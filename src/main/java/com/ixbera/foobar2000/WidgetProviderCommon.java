/*
 * Base AppWidgetProvider for the app's widgets. onUpdate builds RemoteViews for each widget id
 * through createViewsHook, which a subclass either overrides entirely or supplies with a layout id
 * and image size. TriggerUpdate sends ACTION_APPWIDGET_UPDATE with the currently placed ids,
 * either to one provider class or to each class in listClassesWithPlaybackInfo.
 */
package com.ixbera.foobar2000;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

class WidgetProviderCommon extends AppWidgetProvider {
	static final Class<?>[] listClasses = {
		WidgetProviderAlbumArt.class,
		WidgetProviderButton.class,
		WidgetProviderMiniPlayer.class
	};

	static final Class<?>[] listClassesWithPlaybackInfo = {
		WidgetProviderAlbumArt.class,
		WidgetProviderButton.class,
		WidgetProviderMiniPlayer.class
	};


	/**
	 * Default hook: creates views from the subclass's layout and fills them with playback info
	 * through MainNotification at the subclass's image size.
	 */
	RemoteViews createViewsHook(Context context, int appWidgetId) {
		RemoteViews views = MainNotification.CreateRemoteViews(context, getLayoutId(context, appWidgetId));

		MainNotification.RefreshRemoteViews(context, views, getImgSize());

		return views;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int count = appWidgetIds.length;

		// A Throwable for one widget is swallowed so the remaining ids are still updated.
		for (int appWidgetId : appWidgetIds) {
			try {
				RemoteViews views = createViewsHook(context, appWidgetId);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
			catch (Throwable e) {
				// a widget that fails to update is skipped
			}
		}
	}

	public static void TriggerUpdate(Context context) {
		for (Class<?> cls : listClassesWithPlaybackInfo) {
			TriggerUpdate(context, cls);
		}
	}

	public static void TriggerUpdate(Context context, Class<?> cls) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
		// No broadcast is sent when no widget of this class is placed.
		if (appWidgetIds.length > 0) {
			Intent intent = new Intent(context, cls);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			context.sendBroadcast(intent);
		}
	}

	/**
	 * Both default to 0; subclasses that rely on the default createViewsHook override both.
	 */
	int getLayoutId(Context context, int appWidgetId) { return 0; }
	int getImgSize() { return 0; }

}
