/*
 * Presents an album heading row in a browse list, backed by two native handles: one for the
 * section and one for the album's tracks. create takes a reference on both and release drops them,
 * so each created item needs one release. getView runs the native initDataN once, on first
 * display. It then fills four text lines from the fields setData stores and asks the owning
 * browser for album art sized to the image view's layout.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class BrowseItemAlbumHeader extends BrowseItemBase {
	/**
	 * Adds a reference to each handle so the item keeps them alive on its own; release later
	 * balances both addRef calls.
	 */
	static BrowseItemBase create( long section, long albumTracks ) {
		BrowseItemAlbumHeader item = new BrowseItemAlbumHeader();
		item.mSection = section;
		Utility.addRef( section );
		item.mAlbumTracks = albumTracks;
		Utility.addRef( albumTracks );
		return item;
	}

	/**
	 * The flag is set before the native call, so repeated getView calls for this item run the
	 * native step at most once.
	 */
	private void initData() {
		if ( mDataInited ) return;
		mDataInited = true;
		initDataN( mSection );
	}

	void setData( String album, String artist, String date, String duration ) {
		mAlbum = album; mArtist = artist; mDate = date; mDuration = duration;
	}
	@Override
	public View getView(Context context, View view, ViewGroup parent, int position) {
		// A recycled view is reused only when its id matches the album_header root id; a view from
		// any other row type is replaced by a fresh inflation.
		if (view == null || BrowseItem.rootViewID(R.layout.album_header) != view.getId() ) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.album_header, parent, false);
		}
		Boolean isBold = true;
		// Runs before any of the four text fields below are read.
		initData();
		TextView textView1 = (TextView) view.findViewById(R.id.albumLine1);
		if (isBold) textView1.setTextColor(Utility.themeGrayColor);
		textView1.setText( mArtist );
		TextView textView2 = (TextView) view.findViewById(R.id.albumLine2);
		if (isBold) textView2.setTextColor(Utility.themeTextColor);
		textView2.setText( mAlbum );
		TextView textView3 = (TextView) view.findViewById(R.id.albumLine3);
		if (isBold) textView3.setTextColor(Utility.themeTextColor);
		textView3.setText( mDate );
		TextView textView4 = (TextView) view.findViewById(R.id.albumDuration);
		if (isBold) textView4.setTextColor(Utility.themeTextColor);
		textView4.setText( mDuration );
		updateImageInView( view, position );
		return view;
	}
	public long getNativeObj() {
		return mSection;
	}


	long mSection;
	long mAlbumTracks;

	/**
	 * Zeroing the track handle after release makes updateImageInView skip art loading for this
	 * item from then on.
	 */
	public void release() {
		Utility.release( mAlbumTracks );
		mAlbumTracks = 0;
		Utility.release( mSection );
		mSection = 0;
	}
	@Override
	public void prepareContextMenu(ContextMenu menu, AdapterView<?> parent,
			View v) {
		// Menu entries are built for the section handle with an empty string argument, using the
		// browser last stored by setOwner.
		Fb2kMenuContext ctx = new Fb2kMenuContext( mOwner.get() );
		Utility.prepareContextMenu( menu, mSection, "", ctx, null );
	}
	public void invalidate() {}

	@Override
	public void setOwner(BrowseNSI browser) {
		mOwner = new WeakReference<BrowseNSI>(browser);
	}
	@Override
	public boolean shouldPrune(BrowseItemBase next) {
		return ( next == null ) || (next instanceof BrowseItemAlbumHeader); 
	}
	@Override
	public void updateImageInView(View v, int position) {
		if (mAlbumTracks != 0) {
			ImageView albumArt = (ImageView) v.findViewById ( R.id.albumArt );
			if (albumArt != null) {
				LayoutParams lp = albumArt.getLayoutParams();
				// The image view's layout width and height are passed as the requested art size; a
				// null bitmap sets the view to GONE, leaving a text-only header.
				Bitmap bm = mOwner.get().itemGetAlbumArt( mAlbumTracks, position, lp.width, lp.height);
				albumArt.setImageBitmap( bm );
				albumArt.setVisibility(bm != null ? View.VISIBLE : View.GONE);
			}
		}
	}
	@Override
	public void open(Fb2kMenuContext ctx) {}

	@Override
	public boolean canDelete() { return false; }
	public void requestDelete() {}
	public String getTitle() { return ""; }

	boolean mDataInited = false;
	String mAlbum = null;
	String mArtist = null;
	String mDate = null;
	String mDuration = null;

	/**
	 * A weak reference does not keep the browser reachable on the item's behalf.
	 */
	WeakReference<BrowseNSI> mOwner = null;
	private native void initDataN( long p_this );
}
