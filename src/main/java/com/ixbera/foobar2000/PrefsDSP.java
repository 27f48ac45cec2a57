/*
 * Shows a reorderable list of native DSP entries as a pushed navigation page, with one row for
 * each index below dspCount(). Each row reads its name, enabled state and configurability from
 * native calls keyed by position. Its toggle, configure, up and down controls write back through
 * dspToggle, dspConfigure and dspSwap. The native handle is created in the constructor from the
 * dsp_manager_v2 value and released in onDisposed, so native calls only make sense between those
 * two points. Any swap reloads the whole list, because every row's data is addressed by position.
 */
package com.ixbera.foobar2000;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public final class PrefsDSP extends NavStackItemList
{
    static final int INVALID_ID = -1;

	/**
	 * Handle returned by initN; zero means it has not been created yet or was already released in
	 * onDisposed.
	 */
	private long mNativeObj = 0;
	
	private native long initN(long dsp_manager_v2);
	public native String dspName(int idx);
	public native String dspUniqueID(int idx);
	public native boolean dspEnabled(int idx);
	public native boolean dspToggle(int idx, boolean enabled);
	public native void dspConfigure(int idx, Fb2kMenuContext context);
	/**
	 * Builds a menu context owned by this page, so the native side has somewhere to open its
	 * configuration UI.
	 */
	public void dspConfigure(int idx) {dspConfigure(idx, new Fb2kMenuContext(this));}
	public native boolean dspConfigurable(int idx);
	public native int dspCount();
    private native void dspSwap(int idx1, int idx2);
    
	private long getNativeObj() {return mNativeObj;}
	
    PrefsDSP(long dsp_manager_v2) {
        mNativeObj = initN(dsp_manager_v2);
    }
    
	static void start(Fb2kMenuContext context, long dsp_manager_v2) {
	    context.pushView(new PrefsDSP(dsp_manager_v2));
    }
    
	@Override
	public void onDisposed() {
		super.onDisposed();
		// The handle is released first and then zeroed, so a stale value is not left behind for
		// later calls.
		Utility.release(mNativeObj);
		mNativeObj = 0;
	}

    @Override
    protected Adapter headerItems() {
        return headerBuilder("DSP").build();
    }

	@Override protected int getViewResource() {return R.layout.prefs_dsp;}

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        ((ListView)getListView()).setItemsCanFocus(true);
    }    

    @Override protected int list_getCount() {
        return dspCount();
    }

    /**
     * Row ids come from the hash of the unique id string, so a row keeps its id when it moves; a
     * null id maps to INVALID_ID (-1).
     */
    @Override protected long list_getItemId(int pos) {
        String id = dspUniqueID(pos);
        if (id == null) return INVALID_ID;
        return id.hashCode();
    }

    @Override protected boolean list_canReorder() {
        return true;
    }

    /**
     * A click anywhere on the row flips the switch first and then sends the new checked state to
     * the native side, which keeps the switch and the enabled flag in step.
     */
    @Override protected void list_itemClicked(int pos, View view) {
        CompoundButton buttonState = (CompoundButton)view.findViewById(R.id.toggle);
        buttonState.toggle();        
        dspToggle(pos, buttonState.isChecked());
    }    

    @Override protected View list_getView(int pos, View view, ViewGroup parent) {
        return getRowView(pos, view, parent);
    }

    @Override protected void list_swapItems(int idx1, int idx2) {
        dspSwap(idx1, idx2);
        // A swap changes what both positions show, so every visible row has to rebind.
        list_reloadData();
    }

    /**
     * Loaded on the first row that has a configure button, then shared by all later rows.
     */
    private Bitmap m_bitmapConfigure = null;

    private View getRowView(int pos, View convertView, ViewGroup parent)
    {
        View rowView = null;
        // A recycled view is reused only if it is a DSP item row; otherwise, including when it is
        // null, a fresh row is inflated and colored.
        if (convertView ==null || convertView.getId() != R.id.item_dsp)
        {
            LayoutInflater inflater = getLayoutInflater();
            rowView = inflater.inflate(R.layout.prefs_dsp_item, parent, false);
            Utility.applyColorsToRow(rowView);
        }
        else rowView = convertView;

        boolean confIsConfigurable = dspConfigurable(pos);

        // Configure button
        ImageButton buttonConfigure = (ImageButton) rowView.findViewById(R.id.configure);
        if (buttonConfigure != null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so rows that
            // can't be configured keep the same shape.
            buttonConfigure.setVisibility(confIsConfigurable ? View.VISIBLE : View.INVISIBLE);
            buttonConfigure.setEnabled(confIsConfigurable);
            // Listeners capture pos and are set again on every bind, so a recycled view always
            // acts on the position it currently shows.
            buttonConfigure.setOnClickListener((view) -> {
                dspConfigure(pos);
            });
            if (m_bitmapConfigure == null)
            {
                m_bitmapConfigure = Utility.loadStockBitmapForView("tools", buttonConfigure);
            }
            if (m_bitmapConfigure != null)
            {
                buttonConfigure.setImageBitmap(m_bitmapConfigure);
            }
        }

        // State button
        CompoundButton buttonState = (CompoundButton) rowView.findViewById(R.id.toggle);
        if (buttonState != null)
        {
            buttonState.setChecked(dspEnabled(pos));
            buttonState.setOnClickListener((view) -> {
                dspToggle(pos, ((CompoundButton)view).isChecked());
            });
        }

        // Title
        TextView text = (TextView) rowView.findViewById(R.id.title);
        text.setText(dspName(pos));
        
        View btnUp = rowView.findViewById(R.id.btnUp);
        if (btnUp != null)
        {
            // Up is disabled on the first row and down on the last. With 3 entries, pos 0 has up
            // off and pos 2 has down off, because 2+1 < 3 is false.
            btnUp.setEnabled(pos > 0);
            btnUp.setOnClickListener((view)->rowMoveUp(pos));
        }
        View btnDown = rowView.findViewById(R.id.btnDown);
        if (btnDown != null)
        {
            btnDown.setEnabled(pos+1 < dspCount());
            btnDown.setOnClickListener((view)->rowMoveDown(pos));
        }
        
        return rowView;
    }
    
    private void rowMoveUp(int idx) {
        // Bounds are checked again because the count may have changed since the row was bound.
        if (idx > 0) list_swapItems(idx - 1, idx);
    }

    private void rowMoveDown(int idx) {
        if (idx + 1 < dspCount()) list_swapItems(idx, idx + 1);
    }
    
}
