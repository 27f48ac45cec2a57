/*
 * Adapter that forwards count and view creation to a Source, acting as an empty list when the
 * source is null.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public final class AdapterLite extends BaseAdapter {
    private Source mSource;

    public AdapterLite( Source source ) {
        mSource = source;
    }

    @Override
    public int getCount() {
        return mSource == null ? 0 : mSource.getCount();
    }

    @Override
    public Object getItem( int position ) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // With no source getCount reports zero, and this returns null.
        return mSource == null ? null : mSource.getView( position, convertView, parent );
    }

    public interface Source
    {
        int getCount();
        View getView( int position, View convertView, ViewGroup parent );
    }

}
