/*
 * A LinearLayout that creates one child view per adapter position, with no recycling or scrolling,
 * and rebuilds every child whenever the adapter reports a change. The data-set observer is
 * registered only while the view is attached to a window. Each attach triggers a full reload, so
 * changes made while detached are picked up when the view is attached again.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

// Fully laid out ListView replacement (wraps subviews into a LinearLayout) with fixed view count & positions
public class FixedListView extends LinearLayout {
    private Adapter m_adapter;
    private boolean m_attached;
    /**
     * Change and invalidation both rebuild every child, because views are never reused.
     */
    private DataSetObserver m_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }
        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public FixedListView(Context context) {
        super(context);
        m_attached = false;
    }

    public FixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_attached = false;
    }

    public FixedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_attached = false;
    }

    public FixedListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        m_attached = false;
    }

    /**
     * While detached only the reference is stored; registration and the reload wait for
     * onAttachedToWindow.
     */
    public void setAdapter(Adapter adapter) {
        if (m_attached)
        {
            if (m_adapter != null) m_adapter.unregisterDataSetObserver(m_observer);
            m_adapter = adapter;
            if (m_adapter != null) m_adapter.registerDataSetObserver(m_observer);
            reload();
        }
        else m_adapter = adapter;
    }

    private void reload()
    {
        removeAllViewsInLayout();
        final Adapter adapter = m_adapter;
        if (adapter == null) return;
        final int count = adapter.getCount();
        for (int pos = 0; pos < count; ++pos)
        {
            // convertView is always null, so the adapter must create a fresh view for each
            // position. Null views are skipped, which means a child's index can differ from its
            // adapter position.
            final View temp = adapter.getView(pos, null, this);
            if (temp != null)
            {
                addView(temp);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAttached(true);
        reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setAttached(false);
    }

    private void setAttached(boolean attached)
    {
        // The state check prevents registering the observer twice, or unregistering it when it was
        // never registered.
        if (m_attached != attached)
        {
            m_attached = attached;
            final Adapter adapter = m_adapter;
            if (adapter != null)
            {
                if ( attached )  adapter.registerDataSetObserver(m_observer);
                else adapter.unregisterDataSetObserver(m_observer);
            }
        }
    }
}
