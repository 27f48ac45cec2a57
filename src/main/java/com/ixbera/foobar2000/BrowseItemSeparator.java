/*
 * Shows a titled section divider row that holds only a string, so its menu, release, owner, image,
 * open and delete hooks do nothing.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

public final class BrowseItemSeparator extends BrowseItemBase {
	public static BrowseItemBase create(String title) {
		BrowseItemSeparator tmp = new BrowseItemSeparator();
		tmp.mTitle = title;
		return tmp;
	}

	@Override
	public View getView(Context context, View convertView,
			ViewGroup parent, int position) {
		View rowView = convertView;
		// A new view is inflated when there is no recycled view or its id is not the
		// section-header root id; colors are applied only then, so a reused row keeps the colors
		// it got when inflated.
		if (rowView == null
				|| BrowseItem.rootViewID(R.layout.item_sectionheader) != rowView.getId() ) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_sectionheader, parent, false);
			Utility.applyColorsToRow( rowView );
		}
		TextView textView = (TextView) rowView.findViewById(R.id.textView);
		{
			textView.setText(getTitle());
		}
		return rowView;
	}
	@Override
	public void prepareContextMenu(ContextMenu menu, AdapterView<?> parent,
			View v) {}
	@Override
	public void release() {}
	@Override
	public boolean shouldPrune(BrowseItemBase next) {
		return ( next == null ) || ( next instanceof BrowseItemSeparator );
	}
	@Override
	public void invalidate() {}
	@Override
	public void setOwner(BrowseNSI browser) {}
	@Override
	public void updateImageInView(View v, int position) {}

	private String mTitle;
	@Override
	public void open(Fb2kMenuContext ctx) {}
	@Override
	public boolean canDelete() {return false;}
	@Override
	public void requestDelete() {}
	@Override
	public String getTitle() { return mTitle; }
}
