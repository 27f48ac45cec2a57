/*
 * Defines the contract every browse row implements: building its view, context menu, image
 * refresh, pruning against the following item, opening, deletion and native cleanup, plus a
 * numeric id per instance.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public abstract class BrowseItemBase {
	// Unique ID for each item instance
	private long itemId;
	public long getItemId() { return itemId; }
	/**
	 * Shared static counter; the pre-increment makes the first id 1, and refreshItemId gives an
	 * item a new id from the same sequence.
	 */
	private static long itemIdIncrement = 0;
	BrowseItemBase() { refreshItemId();	}
	void refreshItemId() { itemId = ++itemIdIncrement; }

	public abstract View getView(Context context, View convertView,
			ViewGroup parent, int position);
	public abstract void prepareContextMenu(ContextMenu menu, AdapterView<?> parent, View view);
	public abstract void release();
	public abstract boolean shouldPrune(BrowseItemBase next);
	public abstract void invalidate();
	public abstract void setOwner(BrowseNSI browser);
	public abstract void updateImageInView(View v, int position);
	public abstract void open( Fb2kMenuContext ctx );
	public abstract boolean canDelete();
	public abstract void requestDelete();
	public abstract String getTitle();
}
