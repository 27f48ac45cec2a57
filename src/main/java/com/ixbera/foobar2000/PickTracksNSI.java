/*
 * Lets the user choose a subset of a native track list through a checklist, then hands the list
 * and this item to native code. The constructor adds a reference to the list and starts with every
 * track checked; onDisposed releases it. mState holds one flag per track and is the only record of
 * the selection. The adapter reads those flags for its check marks, and the proceed button is
 * enabled only while at least one flag is set. Every change is followed by notifyDataSetChanged,
 * which keeps the button and the rows in step.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public final class PickTracksNSI extends NavStackItemLite
        implements View.OnClickListener
{
    /**
     * Native handle of the track list, holding a reference from construction until onDisposed sets
     * it to 0.
     */
    private long mTrackListObj;
    private boolean[] mState;
    private AdapterLite mAdapter;

    public PickTracksNSI(long trackListObj) {
        mTrackListObj = trackListObj;
        Utility.addRef(trackListObj);
        // Sized once from the track count at construction, so any index passed to the item methods
        // must stay below that count.
        mState = new boolean[Utility.trackCount(trackListObj)];
        for(int walk = 0; walk < mState.length; ++walk) mState[walk] = true;
    }
    @Override
    protected void onDetach() {
        super.onDetach();
        mAdapter = null;
    }
    @Override
    public void onDisposed() {
        super.onDisposed();
        Utility.release(mTrackListObj);
        mTrackListObj = 0;
    }
    public boolean itemChecked(int i)
    {return mState[i];}

    public void toggleItem(int i) {mState[i] = ! mState[i];}

    public int itemCount()
    {return mState.length;}

    /**
     * Returns true at the first checked track. An empty list, or one with every flag cleared,
     * gives false, which keeps proceed disabled.
     */
    public boolean canProceed()
    {
        for(int i=0; i<mState.length; ++i) if (mState[i]) return true;
        return false;
    }

    public String itemTitle(int i)
    {return (Utility.formatTrackTitle(mTrackListObj, i));}

    public void selectNone() {for(int i=0; i<mState.length; ++i) mState[i] = false;}
    public void selectAll() {for(int i=0; i<mState.length; ++i) mState[i] = true;}

    public void proceed() {
        // Builds the context from the stack this item sits on, with this item as the parent.
        Fb2kMenuContext ctx = new Fb2kMenuContext(mStack.get(), this);
        proceedN(ctx, mTrackListObj);
    }
    private native void proceedN(Fb2kMenuContext ctx, long trackList);

    @Override
    protected int getViewResource() {return R.layout.fragment_picktracks;}

    @Override
    protected void onViewCreated() {
        View v = mRootView;

        // makeAdapter returns early when an adapter already exists; onDetach clears it, so a view
        // created after a detach gets a new one.
        makeAdapter();
        Utility.applyColorsToDialog(v);

        ListView lv = v.findViewById(R.id.listView);
        lv.setAdapter(mAdapter);
        lv.setClickable(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                toggleItem(i);
                notifyDataSetChanged();
            }
        });

        ((Button)v.findViewById(R.id.selAll)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.selNone)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.proceed)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.proceed)).setEnabled(canProceed());

    }
    /**
     * Refreshes the proceed button and the rows after any change to mState; each part is skipped
     * when its view or adapter is gone.
     */
    private void notifyDataSetChanged() {
        View dialog = mRootView;
        if (dialog != null) {
            ((Button)dialog.findViewById(R.id.proceed)).setEnabled(canProceed());
        }
        AdapterLite a = mAdapter;
        if (a != null) {
            a.notifyDataSetChanged();
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.selAll:
                selectAll();notifyDataSetChanged();
                break;
            case R.id.selNone:
                selectNone();notifyDataSetChanged();
                break;
            case R.id.proceed:
                proceed();break;
        }
    }
    /**
     * The source reads itemCount, itemTitle and itemChecked each time it binds a row, so the
     * adapter keeps no copy of the selection.
     */
    private void makeAdapter() {
        if (mAdapter != null) return;
        mAdapter = new AdapterLite(new AdapterLite.Source() {
            @Override
            public int getCount() {
                return itemCount();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows skip inflation and coloring; only the title and the check mark are
                // bound again.
                View v = convertView;
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.item_picktracks, parent, false);
                    Utility.applyColorsToRow(v);
                }
                TextView title = v.findViewById(R.id.title);
                if (title != null) title.setText(itemTitle(position));

                View check = v.findViewById(R.id.checkMarkImage);
                // INVISIBLE rather than GONE keeps the check mark's space, so a row's layout does
                // not shift when it is toggled.
                if (check != null) check.setVisibility(itemChecked(position) ? View.VISIBLE : View.INVISIBLE);
                return v;
            }
        });
    }
}
