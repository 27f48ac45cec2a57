/*
 * Draws the progress screen for a ProgressNSI owner. It inflates the layout the owner chose and
 * reads the title, item and both progress values from the owner's fields on each update call. The
 * owner is held through a weak reference, and the cancel button reaches owner.cancel only while
 * the owner can still be reached. A fragment built by the no-argument constructor, as the
 * framework does when it re-creates one, returns no view.
 */
package com.ixbera.foobar2000;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class ProgressFragment extends Fragment implements View.OnClickListener {
	/**
	 * Only newInstance sets this, so a fragment re-created through the empty constructor stays
	 * invalid and has no owner or layout.
	 */
	boolean mValid = false;
	private WeakReference<ProgressNSI> mOwner;
	int mResourceID = 0;
	
	public ProgressFragment() {
		
	}
	
	public static ProgressFragment newInstance(ProgressNSI owner, int resource_id) {
		ProgressFragment f = new ProgressFragment();
		f.mResourceID = resource_id;
		f.mOwner = new WeakReference<>(owner);
		f.mValid = true;
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if ( ! mValid ) return null;
		View view = inflater.inflate(mResourceID, container, false);
		Utility.applyColorsToDialog(view);
		Button b = view.findViewById(R.id.cancel);
		b.setOnClickListener(this);
		return view;
	}
	private void onCancel() {
		if (mOwner != null) {
			final ProgressNSI owner = mOwner.get();
			if (owner != null) {
				owner.cancel();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.cancel) onCancel();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onViewCreated(View view, Bundle state) {
		super.onViewCreated(view, state);
		// Loads all four owner values into the new view, because setters called before the view
		// existed had nothing to update.
		updateTitle();
		updateItem();
		updateProgress();
		updateProgress2();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	public void updateTitle() {
		// Each update method does nothing until the fragment has a view.
		View view = getView();
		if ( view != null ) {
			TextView t = view.findViewById(R.id.title);
			t.setText(mOwner.get().mTitle);
		}
	}
	
	public void updateItem() {
		View view = getView();
		if ( view != null ) {
			TextView t = view.findViewById(R.id.item);
			t.setText(mOwner.get().mItem);
		}
	}
	
	public void updateProgress() {
		View view = getView();
		if ( view != null ) {
			ProgressBar pb = view.findViewById(R.id.progressBar);
			// A layout without this bar, such as one that has no determinate progress, makes the
			// call do nothing.
			if ( pb != null ) {
				pb.setProgress(mOwner.get().mProgress);
			}
		}
	}
	
	public void updateProgress2() {
		View view = getView();
		if ( view != null ) {
			ProgressBar pb = view.findViewById(R.id.progressBar2);
			if ( pb != null ) {
				pb.setProgress(mOwner.get().mProgress2);
			}
		}
	}
}
