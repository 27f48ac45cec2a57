/*
 * A back stack of screens: mTopItem is the top, and each NavStackItem links down to the item below
 * it through mPrevious. Push, pop and replace follow the same steps. They record the items
 * reachable before the change, move the top, swap the fragment in the container view with id
 * mActivityViewID, and then call onDisposed on every item that can no longer be reached. The
 * activity is held weakly between attachActivity and detachActivity. Fragment transactions run
 * only while an activity is attached and not paused.
 */
package com.ixbera.foobar2000;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public final class NavStack {
	NavStack(int activityViewID) {
		mActivityViewID = activityViewID;
		// Either setting re-runs refreshHeaders, so the top item can rebuild its header when the
		// setting changes.
		Utility.addConfigNotify("Android.showBackButtons", this::refreshHeaders);
		Utility.addConfigNotify("ui.showHelpButtons", this::refreshHeaders);
	}

	public MainActivity getActivity() {
		if (mActivity == null) return null;
		else return mActivity.get();
	}

	public boolean isEmpty() {
		return mTopItem == null;
	}

	/**
	 * If a different live activity was attached, it is detached first, so that every item releases
	 * views tied to it before the new one is stored and the top item gets onShown.
	 */
	public void attachActivity(MainActivity activity) {
		if (mActivity != null) {
			MainActivity current = mActivity.get();
			if (current != null && current != activity) {
				detachActivity(current);
			}
		}
		mActivity = new WeakReference<>(activity);
		if (mTopItem != null) {
			mTopItem.onShown();			
		}
	}
	public void onHidden() {
		if (mTopItem != null) mTopItem.onHidden();
	}
	/**
	 * Walks from the top to the root, so hidden items release the activity as well as the visible
	 * one. Clearing m_currentFragment makes refreshTopItemCheck rebuild the fragment when an
	 * activity returns.
	 */
	public void detachActivity(MainActivity activity) {
		NavStackItem current = mTopItem;
		while ( current != null ) {
			current.detachActivity(activity);
			current = current.mPrevious;
		}
		mActivity = null;
		m_currentFragment = null;
	}

	/**
	 * If previous is not the current top, the items above it become unreachable and are disposed.
	 * For example, with A<-B<-C, pushing D onto A gives A<-D and disposes B and C.
	 */
	public void pushItem(NavStackItem c, NavStackItem previous) {
		{
			MainActivity a = getActivity();
			if (a != null) a.switchToBrowse();
		}

		// mStack is assigned before the checks below, so a rejected item still points at this
		// stack.
		c.mStack = new WeakReference<NavStack>(this);
		// A push is rejected when the item is already linked or already in the stack, or when
		// previous is given but is not in the stack.
		if (c.mPrevious != null || haveItem(c)) return;
		if (previous != null && !haveItem(previous)) return;
		List<NavStackItem> itemSet = getItemSet();
		c.mPrevious = previous;
		transitionTopView(c,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		disposeAfterChange(itemSet);
	}
	public void popTopItem() {
		popItem(mTopItem);
	}
	/**
	 * At the root item, mPrevious is null and nothing is popped.
	 */
	public void popItem(NavStackItem item) {
		if (item.mPrevious != null) popToItem(item.mPrevious);
	}
	/**
	 * Items above parent are unlinked from the top and disposed. Their own mPrevious links are
	 * left as they were.
	 */
	public void popToItem(NavStackItem parent) {
		if (!haveItem(parent)) return;
		List<NavStackItem> itemSet = getItemSet();
		transitionTopView(parent,FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		disposeAfterChange(itemSet);
	}
	public boolean haveItem(NavStackItem c) {
		for (NavStackItem i = mTopItem; i != null; i = i.mPrevious) {
			if (c == i) return true;
		}
		return false;
	}
	Fragment topFragment() {
		if (mTopItem == null) return null;
		return mTopItem.makeFragment();
	}
	void refreshItem(NavStackItem item) {
		if (item == mTopItem) refreshTopItem();
	}
	/**
	 * Rebuilds only when no fragment is recorded, as after detachActivity or after a refresh that
	 * found no container view.
	 */
	void refreshTopItemCheck() {
		if (m_currentFragment == null) refreshTopItem();
	}
	/**
	 * Builds a new fragment for the current top even if the top has not changed. A missing
	 * container view clears the recorded fragment so a later check retries. onShown runs even when
	 * the commit throws.
	 */
	void refreshTopItem() {
		final NavStackItem item = mTopItem;
		final MainActivity act = getActivity();
		if (act != null && item != null && !act.isPaused()) {
			View view = act.findViewById(mActivityViewID);
			if (view == null) {
				Log.w("NavStack","refreshTopItem no view to replace");
				m_currentFragment = null;
				return;
			}
			FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
			final Fragment newFragment = item.makeFragment();
			final Fragment f = m_currentFragment;
			if (f != null) transaction.remove(f);
			if (newFragment != null) transaction.replace(mActivityViewID, newFragment);
			try {
				transaction.commit();
				m_currentFragment = newFragment;
			} catch(Exception e) {
				Utility.consoleOutput("Fragment operation failure"); Utility.printException(e);
			}
			item.onShown();
		}
	}
	private void transitionTopView(final NavStackItem item) {
		transitionTopView(item, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}
	/**
	 * mTopItem is updated before the activity check, so the stack changes even with no activity or
	 * a paused one. Only the fragment swap waits. onHidden and the transition animation apply only
	 * when there was a previous top.
	 */
	private void transitionTopView(final NavStackItem item, int transitType) {
		if (item == mTopItem) return;
		final NavStackItem previous = mTopItem;
		mTopItem = item;
		final MainActivity act = getActivity();
		if (act != null && item != null && !act.isPaused()) {
			try
			{
				FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
				final Fragment newFragment = item.makeFragment();
				final Fragment f = m_currentFragment;
				if (f != null) transaction.remove(f);
				if (newFragment != null) transaction.replace(mActivityViewID, newFragment);
				if (previous != null) {
					previous.onHidden();
					transaction.setTransition(transitType);
				}
				transaction.commit();
				m_currentFragment = newFragment;
				item.onShown();
			} catch(Exception e) {
				// On failure, m_currentFragment keeps the old fragment and onShown is not called
				// for the new top.
				Utility.consoleOutput("Fragment operation failure"); Utility.printException(e);
			}
		}
	}
	private List<NavStackItem> getItemSet() {
		List<NavStackItem> rv = new LinkedList<>();
		for(NavStackItem i = mTopItem; i != null; i = i.mPrevious) rv.add(i);
		return rv;
	}
	/**
	 * The set starts as the items reachable before the change. Items still reachable are removed
	 * from it, and the rest are disposed. For example, with {C,B,A} before and A<-D after, B and C
	 * get onDisposed.
	 */
	private void disposeAfterChange(List<NavStackItem> set) {
		for(NavStackItem i = mTopItem; i != null; i = i.mPrevious) set.remove(i);
		for(final NavStackItem item : set) item.onDisposed();
	}

	/**
	 * Returns false at the root, or with an empty stack, so the caller handles Back itself.
	 */
	public boolean onBackPressed() {
		if (mTopItem != null && mTopItem.mPrevious != null) {
			popTopItem();
			return true;
		} else return false;
	}

	public NavStackItem rootItem() {
		NavStackItem item = mTopItem;
		if ( item == null ) return null;
		while ( item.mPrevious != null ) item = item.mPrevious;
		return item;
	}

	/**
	 * oldItem must report this stack through mStack, and newItem must never have been stacked.
	 * newItem takes over oldItem's place in the chain. If oldItem is the top, the fragment swaps
	 * with a fade. Otherwise the item directly above oldItem is relinked. oldItem is then unlinked
	 * and, being unreachable, disposed.
	 */
	public void replaceItem(NavStackItem oldItem, NavStackItem newItem) {
		if (oldItem == newItem) return;
		if (oldItem.mStack == null || oldItem.mStack.get() != this) return;
		if (newItem.mStack != null) return;
		List<NavStackItem> set = getItemSet();
		newItem.mPrevious = oldItem.mPrevious;
		newItem.mStack = new WeakReference<NavStack>(this);
		NavStackItem i = mTopItem;
		if (oldItem != i) {
			while(i.mPrevious != oldItem) i = i.mPrevious;
			i.mPrevious = newItem;
		} else transitionTopView(newItem);
		oldItem.mPrevious = null;
		disposeAfterChange(set);
	}

	public Fb2kMenuContext getRootContext() {
		return new Fb2kMenuContext(rootItem());
	}

	public Fb2kMenuContext getTopContext() {
		return new Fb2kMenuContext(mTopItem);
	}

	public void onReturnTo() {
		refreshTopItemCheck();
	}

	public void refreshHeaders() {
		if ( mTopItem != null ) mTopItem.refreshHeader();
	}

	final public int mActivityViewID;

	public NavStackItem mTopItem = null;
	private Fragment m_currentFragment = null;

	public WeakReference<MainActivity> mActivity = null;

	/**
	 * The shared stack whose fragments are placed in the view with id R.id.navhost.
	 */
	static NavStack StackMain = new NavStack(R.id.navhost);
}
