/*
 * Shows the state of a ReplayGain scan kept in a native object, which initN creates when the
 * instance is built and cleanupN frees on disposal. Status text, progress text, ETA and percent
 * are cached in fields, so the setters work before the view exists, and onViewCreated copies the
 * cached values into the widgets. Row contents, row enabled flags, item clicks and cancel all go
 * through native calls. toggleControls re-reads the enabled flags for the cancel button and for
 * the rows now on screen.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

// ReplayGain scanner status view, with a list of result rows
final class PrefsReplayGainData extends NavStackItemLite {
	
	public long getNativeObj() {
		return mNativeObj;
	}
	   
    static void start(Fb2kMenuContext parent) {
        parent.pushView(new PrefsReplayGainData());
    }

    @Override
    protected int getViewResource() {
        return R.layout.preferences_replaygain_data;
    }

    @Override
    protected void onViewCreated() {
        // With a zero handle, as after onDisposed, none of the native getters are called and the
        // view stays unfilled.
        if (mNativeObj == 0) return;
        Utility.applyColorsToDialog(mRootView);
		
        setHeaderText("ReplayGain Scanner");

        ListView list = mRootView.findViewById(R.id.list);

        // The native side supplies the row count here, and makeRowView builds each row when it is
        // needed.
        AdapterFixed adapter = new AdapterFixed(getRowCount(),
				this::makeRowView);

        list.setAdapter(adapter);

        Fb2kMenuContext menuContext = new Fb2kMenuContext(this);

        // One menu context is made each time the view is created, and all item clicks share it.
        list.setOnItemClickListener((parent, view, position, id) -> itemClicked(position, menuContext));

        ((TextView) mRootView.findViewById(R.id.statusText)).setText(mStatusText);
        ((TextView) mRootView.findViewById(R.id.progressText)).setText(mProgressText);
        ((TextView) mRootView.findViewById(R.id.ETA)).setText(mETA);
        ((ProgressBar) mRootView.findViewById(R.id.progressBar)).setProgress(mProgress);

		Button cancel = mRootView.findViewById(R.id.cancel);
		// The cancel button takes its enabled state from the native side now, and toggleControls
		// refreshes it later.
		cancel.setEnabled(cancelEnabled());
		cancel.setOnClickListener(b -> cancel());
    }

    public void setStatusText(String text) {
        mStatusText = text;
        if (mRootView != null) {
            TextView temp = mRootView.findViewById(R.id.statusText);
            if (temp != null) temp.setText(text);
        }
    }

    public void setProgressText(String text) {
        mProgressText = text;
        if (mRootView != null) {
            TextView temp = mRootView.findViewById(R.id.progressText);
            if (temp != null) temp.setText(text);
        }
    }

    public void setETA(String text) {
        mETA = text;
        if (mRootView != null) {
            TextView temp = mRootView.findViewById(R.id.ETA);
            if (temp != null) temp.setText(text);
        }
    }

    public void setProgress(int progress) {
        // An unchanged value is skipped, so repeated calls with the same percent do not touch the
        // ProgressBar.
        if (progress != mProgress) {
            mProgress = progress;
            if (mRootView != null) {
                ProgressBar temp = mRootView.findViewById(R.id.progressBar);
                if (temp != null) temp.setProgress(progress);
            }
        }
    }

    /**
     * The setters write these values and onViewCreated applies them, so a view created later shows
     * the latest state.
     */
    private String mStatusText = "";
    private String mProgressText = "";
    private String mETA = "";
    private int mProgress = 0;

    @Override
    public void onDisposed() {
		super.onDisposed();
		// The field is zeroed after cleanup, so later calls to toggleControls or onViewCreated
		// return early.
		cleanupN(mNativeObj);
		mNativeObj = 0;
    }

    private View makeRowView(int position, View convert, ViewGroup parent) {
		View view = null;
			
		// ListView passes a recycled row in convert. A new row is inflated and coloured only when
		// none is given.
		if ( convert == null ) {
			// create new view
			LayoutInflater inflater = (LayoutInflater)
				getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.preferences_replaygain_data_item, parent, false);
			Utility.applyColorsToRow(view);
		} else {
			// reuse view
			view = convert;
		}

		TextView title = view.findViewById(R.id.title);
		title.setText(getRowTitle(position));

		TextView subtitle = view.findViewById(R.id.subtitle);
		subtitle.setText(getRowSubTitle(position));
		
		// The enabled state is set again on every bind because a recycled row may still carry the
		// state of its previous position.
		toggleRowEnabled(view, position);
		
		return view;
	}
	
	void toggleControls() {
		if (mNativeObj == 0) return;
		if ( mRootView != null ) {
			Button cancel = mRootView.findViewById(R.id.cancel);
			cancel.setEnabled(cancelEnabled());

			ListView lv = mRootView.findViewById(R.id.list);
			int count = this.getRowCount();
			// Children are indexed from the first visible position, so row i is child i - start.
			// For example, with start 5, row 7 is child 2, and rows off screen give null and are
			// skipped.
			int start = lv.getFirstVisiblePosition();
			for(int i = 0; i < count; i++) {
				View child = lv.getChildAt(i - start);
				if ( child != null ) {
					this.toggleRowEnabled(child, i);
				}
			}
		}
	}
	/**
	 * Sets the row and both of its text views to the native enabled flag for that position.
	 */
	private void toggleRowEnabled(View view, int position) {
		boolean enabled = this.isRowEnabled(position);
		view.setEnabled(enabled);
					
		TextView title = view.findViewById(R.id.title);
		title.setEnabled(enabled);
		
		TextView subtitle = view.findViewById(R.id.subtitle);
		subtitle.setEnabled(enabled);
	}
	
    private native void cleanupN(long nativePtr);

    private native long initN();

    private native int getRowCount();

    private native String getRowTitle(int position);

    private native String getRowSubTitle(int position);

    private native void itemClicked(int position, Fb2kMenuContext menuContext);

    private native void cancel();

    private native boolean cancelEnabled();

    private native boolean isRowEnabled(int position);

	/**
	 * The initializer runs at construction, so each instance has its native object before any
	 * other method runs, and zero means there is none.
	 */
	private long mNativeObj = initN();
	
}
