/*
 * Base class for a screen built around a list. Its private adapter and reorder listener forward to
 * list_ hooks that subclasses override. onViewCreated connects the adapter and the click and
 * scroll listeners to R.id.listView inside mRootView, and onDetach removes them again. The exact
 * scroll offset is kept in m_exactScrollPosition and reapplied the next time the view is created.
 * While the list is idle, scroll changes are passed to list_saveScrollPosition.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class NavStackItemList extends NavStackItemLite {
	public interface ItemEventListener {
		boolean OnEvent(int position, View view);
	};


	/**
	 * Every row goes through Utility.applyColorsToRow. Rows are disabled whenever
	 * list_itemClickable returns false.
	 */
	private final BaseAdapter theAdapter = new BaseAdapter() {
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public int getCount() {
			return list_getCount();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rv = list_getView(position, convertView, parent);
			Utility.applyColorsToRow(rv);
			return rv;
		}
		@Override
		public long getItemId(int position) {
			return list_getItemId(position);
		}
		@Override
		public boolean hasStableIds() {
			return list_hasStableIds();
		}

		@Override
		public boolean isEnabled(int position) {
			return list_itemClickable(position);
		}
	};
	/**
	 * Dragging is allowed for all rows or for none, because canDragItem ignores the position.
	 */
	private final ReorderingListView.ReorderListener theReorderListener = new ReorderingListView.ReorderListener() {

		@Override
		public void swapItems(int a, int b) {
			list_swapItems(a,b);
		}

		@Override
		public boolean canDragItem(int position) {
			return list_canReorder();
		}
		
	};

	protected abstract int list_getCount();
	protected abstract View list_getView(int position, View convertView,ViewGroup parent);
	protected abstract void list_itemClicked(int position, View view);
	public void list_reloadData() {
		theAdapter.notifyDataSetChanged();
	}


	protected boolean list_itemClickable(int position) { return true; }

	@Override
	public void onDisposed() {
		super.onDisposed();
	}
	/**
	 * Listeners are removed before super.onDetach clears mRootView, because getListView needs the
	 * root view. list_trimVisibility(0,0) tells the subclass that no rows are visible.
	 */
	@Override
	protected void onDetach() {
		if (mRootView != null) {
			AbsListView list = getListView();
			if (list != null) {
				list.setAdapter(null);
				if (list instanceof ReorderingListView) ((ReorderingListView)list).setReorderListener(null);
				list.setOnItemClickListener((AdapterView.OnItemClickListener) null);
				list.setOnScrollListener(null);
				list.setOnItemLongClickListener((AdapterView.OnItemLongClickListener) null);
			}
		}
		super.onDetach();
		list_trimVisibility(0,0);
	}
	protected void list_trimVisibility(int first, int count) {}

	protected AbsListView list_listView() {
		if (mRootView == null) return null;
		else return (AbsListView) mRootView.findViewById(R.id.listView);
	}
	protected AbsListView getListView() {
		return list_listView();
	}

	/**
	 * Only visible rows have child views, so the index is relative to the first visible row. For
	 * example, with first visible 10, position 12 maps to child 2. An off-screen row gives null.
	 */
	protected View list_itemViewAt(int position) {
		AbsListView list = list_listView();
		if (list == null) return null;
		int idx = position - list.getFirstVisiblePosition();
		return list.getChildAt(idx);
	}

	/**
	 * getListView must be non-null here, which means the view must already have been created.
	 */
	protected void setOnItemLongClickListener(final ItemEventListener listener) {
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return listener.OnEvent(position, view);
			}
		});
	}

	protected long list_initialScrollPosition() {
		return -1;
	}

	/**
	 * mScrollIdle is false during setup, so scroll events caused by setAdapter or by restoring the
	 * position do not trigger a save. A non-negative list_initialScrollPosition wins over the
	 * remembered offset. For example, returning -1 keeps a saved 500, and returning 0 resets to
	 * the top without calling exactScroll.
	 */
	protected void onViewCreated() {
		mScrollIdle = false;
		long scrPos = m_exactScrollPosition;
		final AbsListView list = getListView();
		if (list instanceof ReorderingListView) ((ReorderingListView)list).setReorderListener(theReorderListener);
		list.setAdapter(theAdapter);
		list.setClickable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				list_itemClicked(position, view);
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves once, on the change into the idle state. mScrollIdle then remembers the
				// state for onScroll.
				boolean theNeedsIdle = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
				if (theNeedsIdle && !mScrollIdle) {
					list_saveScrollPosition();
				}
				mScrollIdle = theNeedsIdle;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The offset is updated on every event. While idle, as with programmatic
				// scrolling, it is saved at once.
				m_exactScrollPosition = Utility.getExactScroll(view);
				if (mScrollIdle) {
					list_saveScrollPosition();
				}
				list_trimVisibility(firstVisibleItem, visibleItemCount);
			}
		});
		long initialScroll = list_initialScrollPosition();
		if (initialScroll >= 0) scrPos = initialScroll;
		m_exactScrollPosition = scrPos;
		if (m_exactScrollPosition > 0) {
			Utility.exactScroll(list, scrPos);
		}
		mScrollIdle = true;
	}

	/**
	 * Rebinds a visible row in place by passing its existing view back to the adapter. If the
	 * adapter returns a different view, the whole list is invalidated instead. Rows that are out
	 * of range or off-screen are ignored.
	 */
	protected void list_refreshItem(int position) {
		if (position >= list_getCount()) return;
		View view = list_itemViewAt(position);
		if (view == null) return;
		View v2 = theAdapter.getView(position, view, list_listView());
		if (v2 != view) theAdapter.notifyDataSetChanged();
	}

	/**
	 * The offset is stored even when there is no list yet, so onViewCreated applies it later
	 * unless list_initialScrollPosition overrides it.
	 */
	protected void list_scrollHere(long exactPos) {
		m_exactScrollPosition = exactPos;
		final AbsListView list = getListView();
		if (list != null) {
			Utility.exactScroll(list, exactPos);
		}
	}

	protected long list_currentScrollPosition() {
		return m_exactScrollPosition;
	}

	protected boolean list_canReorder() { return false; }
	protected boolean list_hasStableIds() { return false; }

	/**
	 * By default the id is the position, which matches the default of list_hasStableIds returning
	 * false.
	 */
	protected long list_getItemId(int position) {
		return position;
	}

	protected void list_swapItems(int position0, int position1) { }

	protected void list_saveScrollPosition() {}


	private long m_exactScrollPosition = 0;
	private boolean mScrollIdle = true;
}
