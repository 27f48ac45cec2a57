/*
 * A NavStackItem whose fragment is a FragmentLite that calls back into createView. mRootView holds
 * the created view until onDetach clears it. onDisposed also sets mDisposed, so any later
 * createView returns null. Headers are built with HeaderBuilder, which adds a back button when
 * returning is possible and enabled.
 */
package com.ixbera.foobar2000;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import androidx.fragment.app.Fragment;

public abstract class NavStackItemLite extends NavStackItem implements FragmentLite.ViewCreator {
	@Override
	public void detachActivity(MainActivity activity) {
		onDetach();
	}

	@Override
	public Fragment makeFragment() {
		return FragmentLite.create(this);
	}

	protected void onDetach() {
		mRootView = null;
	}

	public static final String cfgShowBackButtons = "Android.showBackButtons";
	public static final String cfgShowHelpButtons = "ui.showHelpButtons";

	@Override
	public void onDisposed() {
		mDisposed = true;
		onDetach();
	}

	/**
	 * Order matters: mRootView is set before onViewCreated and refreshHeader, because both read
	 * it.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mDisposed || getActivity() == null) return null;
		View view = mRootView = createView(inflater, container);
		onViewCreated();
		refreshHeader();
		return view;
	}

	/**
	 * Inflates getViewResource without attaching it to the container. Subclasses either supply a
	 * layout there or override this method.
	 */
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(getViewResource(),container,false);
	}

	/**
	 * mRootView must be non-null here, so this is only valid between createView and onDetach.
	 */
	protected FixedListView getHeaderView() {
		return (FixedListView) mRootView.findViewById(R.id.header);
	}

	protected void setHeaderItems(Adapter adapter) {
		FixedListView list = getHeaderView();
		if (list != null) list.setAdapter(adapter);
	}
	protected void setHeaderText(String caption) {
		setHeaderItems(headerBuilder(caption).build());
	}

	protected HeaderBuilder headerBuilder() {return headerBuilder(null); }

	/**
	 * The back button is added only when canReturnToParent is true and Android.showBackButtons is
	 * on (default true). Clicking it pops this item. The caption label, if any, comes after the
	 * button.
	 */
	protected HeaderBuilder headerBuilder(String caption) {
		HeaderBuilder builder = new HeaderBuilder(getActivity());
		if ( canReturnToParent() && Utility.getConfigBool(cfgShowBackButtons, true)) {
			builder.addButton(R.layout.header_back, view -> returnToParent());
		}
		if (caption != null) builder.addLabel(caption);
		return builder;
	}

	protected FixedListView getFooterView() {
		return (FixedListView)mRootView.findViewById(R.id.footer);
	}

	/**
	 * Builds a single-row footer. A null listener hides that button.
	 */
	protected void setFooterFirstRun(View.OnClickListener prev, View.OnClickListener next) {
		getFooterView().setAdapter(new AdapterFixed(1, (position, convertView, parent) -> {
			View v = getLayoutInflater().inflate(R.layout.footer_firstrun, parent, false);
			View vPrev = v.findViewById(R.id.prev);
			vPrev.setVisibility(prev != null ? View.VISIBLE : View.GONE);
			vPrev.setOnClickListener(prev);
			View vNext = v.findViewById(R.id.next);
			vNext.setVisibility(next != null ? View.VISIBLE : View.GONE);
			vNext.setOnClickListener(next);
			return v;
		}));
	}


	/**
	 * Does nothing without a view. Because headerItems returns null by default, the header is left
	 * untouched unless a subclass provides items.
	 */
	@Override
	public void refreshHeader() {
		if (mRootView == null) return;
		Adapter adapter = headerItems();
		if (adapter != null) setHeaderItems(adapter);
	}

	protected Adapter headerItems() {return null;}

	protected int getViewResource() {
		return 0;
	}
	protected void onViewCreated() {}

	protected View mRootView = null;
	protected boolean mDisposed = false;

}
