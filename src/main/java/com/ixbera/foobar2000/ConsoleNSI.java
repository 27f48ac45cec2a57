/*
 * Shows the native console's lines in a ListView screen, with header buttons for toggling logging
 * and clearing, and a context menu for copying, clearing and toggling timestamps. The adapter
 * reads the line array mContent, which is fetched from native code. refreshConsole refetches it
 * whole, while updateConsole trims and appends in place, and both act only while an adapter
 * exists. onViewCreated starts the native listener and builds the adapter once; onDetach drops the
 * adapter and content and stops listening, so later updates do nothing.
 */
package com.ixbera.foobar2000;

import android.graphics.Color;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public final class ConsoleNSI extends NavStackItemLite {
	private View m_btnSave;

	private AdapterLite mAdapter = null;
	private String[] mContent = null;
	/**
	 * Native listener handle; zero means no listener is registered.
	 */
	private long mListenerObj = 0;

	/**
	 * Guards on the handle, so repeated calls with the same state neither register twice nor
	 * release a handle that is already gone.
	 */
	private void toggleListening(boolean state) {
		if (state && mListenerObj == 0) {
			mListenerObj = listenOn();
		} else if (!state && mListenerObj != 0) {
			listenOff(mListenerObj);
			mListenerObj = 0;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mAdapter = null;
		mContent = null;
		toggleListening(false);
	}

	/**
	 * After each content change the list is scrolled toward its end so the newest lines stay in
	 * view.
	 */
	private void onContentChange() {
		AdapterLite adapter = mAdapter;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (mRootView != null) {
				final ListView view = mRootView.findViewById(R.id.listViewConsole);
				if (view != null) {
					view.smoothScrollToPosition(numLines());
				}
			}
		}
	}

	private void refreshConsole() {
		if (mAdapter != null) {
			mContent = getConsoleLines();
			onContentChange();
		}
	}

	// drops the first 'start' lines and appends the new ones
	private void updateConsole(int start, Object[] extra) {
		if (mAdapter == null) return;
		String[] old = mContent;
		if (old == null) {
			refreshConsole();
			return;
		}
		String[] temp = new String[old.length - start + extra.length];
		int work = 0;
		{
			int i = start;
			while (i < mContent.length) {
				temp[work++] = mContent[i++];
			}
		}
		// Each extra element must be a String, or the cast throws.
		for (Object s : extra) temp[work++] = (String) s;
		mContent = temp;
		onContentChange();
	}

	public static void showConsole(Fb2kMenuContext ctx) {
		ctx.pushView(new ConsoleNSI());
	}

	private int numLines() {
		String[] c = mContent;
		if (c != null) return c.length;
		else return 0;
	}

	private View makeBtnSave(View v, ViewGroup parent) {
		// Kept in m_btnSave so refreshSaveButton can recolor it after each logging toggle.
		View rv = m_btnSave = HeaderBuilder.makeButton(getActivity(), R.layout.header_save, parent, this::onBtnSave);
		refreshSaveButton();
		return rv;
	}

	private void onBtnSave(View v) {
		toggleLogging();
		refreshSaveButton();
	}

	@Override
	protected int getViewResource() {
		return R.layout.console;
	}

	@Override
	protected void onViewCreated() {
		Utility.applyColorsToDialog(mRootView);

		{
			HeaderBuilder b = headerBuilder();
			b.addLabel("Console");
			b.add((v, p) -> makeBtnSave(v, p));
			b.addButton(R.layout.header_trash, (x)->clearConsole());
			setHeaderItems(b.build());
		}

		// The adapter survives view recreation, so listening starts and the lines are fetched only
		// on the first view after an attach.
		if (mAdapter == null) {
			toggleListening(true);

			mContent = getConsoleLines();

			mAdapter = new AdapterLite(new AdapterLite.Source() {
				@Override public int getCount() {
					return numLines();
				}

				@Override public View getView(int position, View view, ViewGroup parent) {
					if (view == null) {
						view = getActivity().getLayoutInflater().inflate(R.layout.console_list_item, parent, false);
					}

					View tv = view.findViewById(R.id.textView3);
					if (tv != null) {
						String line = "";
						if (mContent != null && position < mContent.length) line = mContent[position];
						((TextView) tv).setText(line);
					}

					return view;
				}
			});
		}

		{
			ListView v = mRootView.findViewById(R.id.listViewConsole);
			v.setAdapter(mAdapter);

			int count = numLines();
			if (count > 0) {
				// Jumps straight to the last line when the screen opens.
				v.setSelection(count - 1);
			}
			v.setOnCreateContextMenuListener(this::setupContextMenu);
		}
	}

	private void setupContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo info ) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) info;
		// Copy line is offered only when the long-pressed row is inside the current content.
		if (mContent != null && acmi.position >= 0 && acmi.position < mContent.length) {
			String line = mContent[acmi.position];
			menu.add("Copy line").setOnMenuItemClickListener( item -> {Utility.SetClipboardString( line ); return true;} );
		}
		menu.add("Copy all").setOnMenuItemClickListener( this::onCopyAll );
		menu.add("Clear").setOnMenuItemClickListener( this::onClear );
		// The label reflects the stored setting, which defaults to off.
		menu.add(Utility.getConfigBool(cfgShowTimestamps, false) ? "Hide timestamps" : "Show timestamps").setOnMenuItemClickListener( this::onShowTimestamps );
	}

	private static final String cfgShowTimestamps = "console.showTimestamps";

	private boolean onShowTimestamps(MenuItem item) {
		Utility.setConfigBool(cfgShowTimestamps, !Utility.getConfigBool(cfgShowTimestamps, false));
		// The full list is refetched so the lines reflect the new setting.
		refreshConsole();
		return true;
	}

	private String allLines() {
		StringBuilder builder = new StringBuilder();
		for(String line : mContent) {
			// Lines are joined with newlines, with no trailing newline.
			if (builder.length() > 0) builder.append("\n");
			builder.append(line);
		}
		return builder.toString();
	}

	private boolean onCopyAll(MenuItem item) {
		Utility.SetClipboardString( allLines() );
		return true;
	}

	private boolean onClear(MenuItem item) {
		clearConsole();
		return true;
	}

	private void refreshSaveButton() {
		final View v = m_btnSave;
		if (v != null) {
			boolean state = loggingEnabled();
			// The header layout may inflate either button kind; logging on shows a red tint on
			// either, and logging off removes it.
			if (v instanceof ImageButton) {
				ImageButton btn = (ImageButton) v;
				if (state) {
					btn.setColorFilter(Color.argb(200, 255, 0, 0));
				} else {
					btn.setColorFilter(null);
				}
			} else if (v instanceof Button) {
				final Button btn = (Button) v;
				if (state) {
					btn.getBackground().setTint(Color.argb(255, 255, 0, 0));
				} else {
					btn.getBackground().setTintList(null);
				}
			}
		}
	}

	private static native String[] getConsoleLines();

	native void clearConsole();
	native long listenOn();
	native void listenOff(long context);
	native void toggleLogging();
	native boolean loggingEnabled();
}
