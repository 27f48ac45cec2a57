/*
 * Shows a preferences screen listing DSP entries kept by a native object, where the user can
 * enable, configure and reorder them. The constructor creates the native handle from a callback,
 * each row reads its data through the native methods, and onDisposed releases the handle. A
 * checkbox switches the rows between two layouts, and every mode change or swap calls
 * notifyDataSetChanged so the list re-reads the native state.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class PrefsDSPNSI extends NavStackItemLite {
	/**
	 * Handle to the native peer; it is zero after onDisposed releases it.
	 */
	private long mNativeObj = 0;
	private AdapterLite mAdapter = null;
	/**
	 * Chooses which row layout getRowView inflates; a change only shows after
	 * notifyDataSetChanged.
	 */
	private boolean mReordering = false;
	PrefsDSPNSI(long callback) {
		mNativeObj = initN(callback);
	}
	static void start(Fb2kMenuContext ctx, long callback) {
		PrefsDSPNSI obj = new PrefsDSPNSI(callback);
		ctx.pushView(obj);
	}
	private long getNativeObj() {return mNativeObj;}
	@Override
	public void onDisposed() {
		super.onDisposed();
		// Zeroing after release makes getNativeObj return zero from then on.
		Utility.release(mNativeObj); mNativeObj = 0;
		mAdapter = null;
	}
	@Override
	protected int getViewResource() {return R.layout.prefs_dsp;}

	@Override
	protected void onViewCreated() {
		Utility.applyColorsToDialog(mRootView);
		mAdapter = new AdapterLite(new AdapterLite.Source() {
			@Override
			public int getCount() {
				return dspCount();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return PrefsDSPNSI.this.getRowView(position, convertView, parent);
			}
		});
		ListView lv = mRootView.findViewById(R.id.listDSP);
		lv.setAdapter(mAdapter);

		mRootView.findViewById(R.id.toggleReorder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefsDSPNSI.this.toggleReorder(((CheckBox) v).isChecked());
			}
		});
	}
	private void toggleReorder(boolean reorder) {
		// Clicking with an unchanged state skips the list refresh.
		if (reorder != mReordering) {
			mReordering = reorder;
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	private View getRowView(final int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// Reuse the recycled row only if it was inflated for the current mode
		if (convertView != null) {
			if ( convertView.getId() == ( mReordering ? R.id.item_reorder : R.id.item_dsp ) ) {
				rowView = convertView;
			}
		}
		if ( rowView == null ) {
			rowView = getLayoutInflater().inflate(mReordering ? R.layout.item_reorder : R.layout.item_dsp, parent, false);
			Utility.applyColorsToRow(rowView);
		}

		// Each child except the title is null-checked, so either layout may lack it; the title
		// must exist in both or setText throws.
		boolean configurable = dspConfigurable(position);
		ImageButton button = rowView.findViewById(R.id.configure);
		if (button != null) {
			button.setEnabled(configurable);
			// Listeners capture position and are reset on every bind, so a recycled row never acts
			// on its old index.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrefsDSPNSI.this.dspConfigure(position);
				}
			});
		}
		CompoundButton toggle = rowView.findViewById(R.id.toggle);
		if (toggle != null) {
			toggle.setChecked(dspEnabled(position));
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CompoundButton toggle2 = (CompoundButton)v;
					PrefsDSPNSI.this.dspToggle(position, toggle2.isChecked());
				}
			});
		}
		TextView title = rowView.findViewById(R.id.title);
		title.setText(dspName(position));
		View btn = rowView.findViewById(R.id.btnUp);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrefsDSPNSI.this.rowMoveUp(position);
				}
			});
		}
		btn = rowView.findViewById(R.id.btnDown);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrefsDSPNSI.this.rowMoveDown(position);
				}
			});
        }
		return rowView;
	}
	private void rowMoveUp(int position) {
		// Row 0 cannot move up; position 3 swaps entries 2 and 3.
		if (position > 0) {
			swapRows(position - 1, position);
		}
	}
	private void rowMoveDown(int position) {
		// The last row cannot move down; with 5 entries, position 4 fails 4 + 1 < 5.
		if (position + 1 < dspCount()) {
			swapRows(position, position + 1);
		}
	}
	private void swapRows(int r1, int r2) {
		// The native order changes first, then the refresh rebinds every row with its new
		// position.
		dspSwap(r1, r2);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	private native void dspSwap(int first, int second);

	private native long initN(long callback);
	public native void dspConfigure(int position, Fb2kMenuContext ctx);
	/**
	 * Passes a new menu context built from this screen to the native configure call.
	 */
	public void dspConfigure(int position) {dspConfigure(position, new Fb2kMenuContext(this));}
	public native int dspCount();
	public native boolean dspEnabled(int position);
	public native boolean dspToggle(int position, boolean newVal);
	public native String dspName(int position);
	public native boolean dspConfigurable(int position);
}
