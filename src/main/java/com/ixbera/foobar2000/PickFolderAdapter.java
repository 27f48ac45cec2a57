/*
 * Lists the subdirectories of one folder for a list view and turns a tapped row back into a full
 * path. setFolder rebuilds the row names from the disk and notifies observers, getView shows them,
 * and pathAtIndex maps a row to either the parent folder or a child path. Both getView and
 * pathAtIndex rely on the path and rows stored by the last setFolder call, since mFolders starts
 * out null.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;

public class PickFolderAdapter extends BaseAdapter {

	/**
	 * Row label for the parent folder; pathAtIndex compares rows with this string by equality to
	 * choose the parent case.
	 */
	public static final String upOneLevel = "<up one level>";
	private String mCurrentPath;
	private Context mContext;
	private String [] mFolders;

	PickFolderAdapter(Context context) {
		mContext = context;
		mFolders = null;
	}

	void setFolder(String path) {
		mCurrentPath = path;
		mFolders = null;
		{
			LinkedList<String> temp = new LinkedList<String>();
			File dir = new File(path);
			// The root "/" gets no parent row; any other path gets it as row 0.
			if (!path.equals("/")) temp.add(upOneLevel);
			// listFiles returns null when the path is not a readable directory, and then only the
			// parent row is shown.
			File [] listFile = dir.listFiles();
			if (listFile != null) {
				for (File sub : listFile) {
					if (sub.isDirectory()) temp.add(sub.getName());
				}
			}
			mFolders = new String[temp.size()]; int walk = 0;
			for (String item : temp) {
				mFolders[walk++] = item;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFolders == null ? 0 : mFolders.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed; the path for a row comes from pathAtIndex.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_pickfolder, parent, false);
			Utility.applyColorsToRow(rowView);
		}

		{
			TextView tv = (TextView) rowView.findViewById(R.id.textView);

			// getCount returns 0 while mFolders is null, so no row is requested before setFolder
			// has run.
			tv.setText(mFolders[position]);
		}
		
		return rowView;
	}

	public String pathAtIndex(int index) {
		// An index past the end yields null.
		if (index >= mFolders.length) return null;
		String cur = mFolders[index];
		if (cur.equals(upOneLevel)) {
			File f = new File(mCurrentPath);
			// Parent of the current path: "/sdcard/Music" gives "/sdcard"; getParent can return
			// null.
			return f.getParent();
		} else {
			String path = mCurrentPath;
			// Adds a slash only when missing: "/" and "Music" give "/Music", "/sdcard" and "Music"
			// give "/sdcard/Music".
			if (!path.endsWith("/")) path += "/";
			return path + cur;
		}
	}
}
