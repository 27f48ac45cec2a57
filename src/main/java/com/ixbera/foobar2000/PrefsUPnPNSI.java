/*
 * Shows an editable list of text entries kept on the native side through getConfigData and
 * setConfigData. The constructor loads the entries into mContent, onViewCreated binds an adapter
 * that reads mContent and wires the add button, and each add or delete edits mContent, writes the
 * whole list back, then asks the adapter to redraw.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class PrefsUPnPNSI extends NavStackItemLite {

    private PrefsUPnPNSI()
    {
        // Loading here means mContent is filled before any view asks for rows; start is the only
        // way in.
        loadConfig();
    }

    private AdapterLite mAdapter = null;
    private ArrayList<String> mContent = null;

    private void loadConfig()
    {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add or
        // remove on it would throw.
        mContent = new ArrayList<>(Arrays.asList(getConfigData()));
    }

    private void saveConfig()
    {
        if (mContent != null)
        {
            String[] arr = new String[mContent.size()];
            mContent.toArray(arr);
            setConfigData(arr);
        }
    }

    public static void start(Fb2kMenuContext ctx)
    {
        ctx.pushView(new PrefsUPnPNSI());
    }

    @Override
    protected void onViewCreated() {
        Utility.applyColorsToDialog(mRootView);
        ListView lv = (ListView)mRootView.findViewById(R.id.listView);
        // Created once and kept, so a rebuilt view reuses it; it reads mContent on demand.
        if (mAdapter == null)
        {
            mAdapter = new AdapterLite(new AdapterLite.Source() {
                @Override
                public int getCount() {
                    return getCount_();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return getView_(position,convertView,parent);
                }
            });
        }

        lv.setAdapter(mAdapter);
        mRootView.findViewById(R.id.btnAddServer).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddNew();
                    }
                }
        );
    }
    @Override
    protected int getViewResource() { return R.layout.prefs_upnp; }

	/* Data accessors */
private int getCount_()
{
    int r = 0;
    if (mContent != null) {
        r += mContent.size();
    }
    return r;
}

    private void removeByIndex(final int position)
    {
        mContent.remove(position);
        saveConfig();
        mAdapter.notifyDataSetChanged();
    }

    private void onAddNew()
    {
        EditText edit = (EditText)mRootView.findViewById(R.id.editAddServer);
        // Whatever the field holds, an empty string included, is appended; the field keeps its
        // text.
        mContent.add(edit.getText().toString());
        saveConfig();
        mAdapter.notifyDataSetChanged();
    }

    private View makeRow( final int position, ViewGroup parent )
    {
        View rowView ;
            rowView = getLayoutInflater().inflate(R.layout.item_text_deletebutton, parent, false);
            Utility.applyColorsToRow(rowView);
            TextView tx = (TextView)rowView.findViewById(R.id.textView);
            tx.setText(mContent.get(position));
        rowView.findViewById(R.id.remove).setOnClickListener(
                new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each row captures its own index; after removing index 1 of three
                            // entries, the redraw remakes the old third row with position 1.
                            removeByIndex(position);
                        }
                    }
        );
        return rowView;
    }

    private View getView_(int position, View convertView, ViewGroup parent) {
        // Returns null for a position past the end of the list.
        return ( mContent != null && position < mContent.size() ) ? makeRow( position, parent ) : null;
    }

	/* Native bridge */
	private native String[] getConfigData();
	private native void setConfigData( String[] data );
}
