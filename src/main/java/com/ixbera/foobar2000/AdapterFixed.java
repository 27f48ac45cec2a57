/*
 * A list adapter with a fixed count whose views come from a callback, plus a builder that turns an
 * ordered list of items into that callback. Builder.build copies the items into an array and wraps
 * it; Builder.update hands a fresh copy to an existing adapter, which then calls
 * notifyDataSetChanged so lists redraw. Items added to the builder after build or update appear
 * only on the next update.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class AdapterFixed extends BaseAdapter {
    private int m_count;
    private ViewMaker m_viewMaker;

    public void update(int count, ViewMaker vm) {
        m_count = count; m_viewMaker = vm;
        notifyDataSetChanged();
    }
    public AdapterFixed(int count, ViewMaker vm) {
        m_count = count; m_viewMaker = vm;
    }

    @Override
    public int getCount() {
        return m_count;
    }

    @Override
    public Object getItem(int position) {
        // There are no data objects behind rows; views depend only on position and the view maker.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return m_viewMaker.getView(position, convertView, parent);
    }

    public interface ViewMaker
    {
        View getView(int position, View convertView, ViewGroup vGroup);
    }

    public static class Builder {
        public void add(Item item) {
            m_items.add(item);
        }
        public AdapterFixed build() {
            Item[] i = items();
            return new AdapterFixed(i.length, wrapItems(i));
        }
        public void update(AdapterFixed adapter) {
            Item[] i = items();
            adapter.update(i.length, wrapItems(i));
        }

        public interface Item {
            View getView(View convertView, ViewGroup vGroup);
        }
        
        private final ArrayList<Item> m_items = new ArrayList<>();
        /**
         * Copies the list into an array, so each ViewMaker indexes a fixed copy that later add
         * calls don't change.
         */
        private Item[] items() {return m_items.toArray(new Item[0]);}
        private static ViewMaker wrapItems(Item[] i) {

            // position indexes the array directly; it stays in range because the count given to
            // the adapter is this same array's length.
            return (position, convertView, vGroup) -> i[position].getView(convertView, vGroup);
        }
    }
}
