/*
 * Shows the folder browser for one PickFolderNSI: a label with the current path, the folder list
 * and select and cancel buttons. The owner, reached through a weak reference, holds the chosen
 * path in mCurrent. The adapter is created on attach and loaded from that path. Each folder tap
 * writes the new path to the owner, reloads the adapter and relabels. Select and cancel hand
 * control back to the owner's onOK and onCancel.
 */
package com.ixbera.foobar2000;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PickFolderFragment extends Fragment {
	public PickFolderFragment() {
	}

	/**
	 * Instances are made here so mOwner is set; the no-argument constructor leaves it null.
	 */
	public static PickFolderFragment create(PickFolderNSI owner) {
		PickFolderFragment frag = new PickFolderFragment();
		frag.mOwner = new WeakReference<PickFolderNSI>(owner);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View theView = null;
		// Without an owner, no view is made and null is returned.
		if (mOwner == null) return theView;
		theView = inflater.inflate(R.layout.fragment_pickfolder, container, false);
		Utility.applyColorsToDialog(theView);
		theView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mOwner.get().onCancel();				
			}
		});
		theView.findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mOwner.get().onOK();
			}
		});

		{
			ListView lv = (ListView) theView.findViewById(R.id.listFolders);
			// onAttach runs before onCreateView, so mAdapter is already built and loaded from the
			// owner's path here.
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onFolderClick(position);
				}
			});
		}

		return theView;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// refreshLabels reads getView, which is set only after onCreateView has returned, so the
		// label is filled here.
		refreshLabels();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAdapter = new PickFolderAdapter(activity);
		// A fragment rebuilt through the no-argument constructor has no owner and makes no view.
		if (mOwner != null) mAdapter.setFolder(mOwner.get().mCurrent);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the adapter gone, onFolderClick ignores taps after detach.
		mAdapter = null;
	}

	private void onFolderClick(int index) {
		if (mAdapter != null) {
			String folder = mAdapter.pathAtIndex(index);
			// A null path, from an index past the end or the parent of a root, leaves the current
			// folder unchanged.
			if (folder != null) {
				// The owner is updated before reloading so the label and a later onOK read the new
				// path.
				mOwner.get().mCurrent = folder;
				mAdapter.setFolder(folder);
				refreshLabels();
			}
		}
		
	}

	void refreshLabels() {
		String path = mOwner.get().mCurrent;
		TextView label = (TextView) getView().findViewById(R.id.labelTop);
		label.setText("Choose folder: " + path);
	}
	
	private WeakReference<PickFolderNSI> mOwner; // Weak reference to the owning nav stack item
	private PickFolderAdapter mAdapter;
}
