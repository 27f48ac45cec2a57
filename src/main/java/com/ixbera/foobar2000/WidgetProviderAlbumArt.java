/*
 * Album art widget that always uses the widget_albumart layout and the widget image size, drawn
 * through the shared default createViewsHook.
 */
package com.ixbera.foobar2000;

import android.content.Context;

/**
 * Implementation of Album Art widget functionality.
 */
public class WidgetProviderAlbumArt extends WidgetProviderCommon {

	@Override
	int getImgSize() {
		return MainNotification.imgSizeWidget;
	}

	@Override
	int getLayoutId(Context context, int appWidgetId) {
		return R.layout.widget_albumart;
	}
}
