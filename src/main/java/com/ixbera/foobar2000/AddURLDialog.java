/*
 * Dialog screen for entering a location URL with optional user name and password, checked through
 * native code before it is added or reported. The entry path decides the outcome: a parent adapter
 * adds a folder, a notify handle reports whether credentials were saved, or a reply handle
 * receives the URL. Text is kept in m_currentText even before the view exists, and each change
 * revalidates the URL, enabling the buttons and credential fields. Add and Test both start a
 * probe; when probeResult reports success for the text still entered, addCurrentNoProbe finishes.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Objects;

public final class AddURLDialog extends NavStackItemLite {
	/**
	 * Changed only through refreshShowCredentials, so updateCredentials runs on an actual change.
	 */
	private boolean m_credentialsEnabled = false;
	private String m_editingURL = null;
	/**
	 * m_reply and m_notify hold native callback handles, zero meaning none; each is addRef'd when
	 * set and released once used or on disposal.
	 */
	private long m_reply = 0;
	private long m_notify = 0;
	private Boolean m_editingCredentials = false;
	private Boolean m_allowUPnP = false;
	private long m_probe = 0;

	private String m_currentText = ""; // live: available before view created

	private final PrefsLibraryAdapter mParent;

	public static void start(Fb2kMenuContext context, long callbackPtr, String defaultURL, boolean allowUPnP) {
		AddURLDialog dialog = new AddURLDialog(null, defaultURL);
		dialog.m_allowUPnP = allowUPnP;
		dialog.m_reply = callbackPtr;
		// Takes a reference for the dialog's lifetime; balanced by release in addCurrentNoProbe or
		// onDisposed.
		Utility.addRef(callbackPtr);
		context.pushView(dialog);
	}
	public static void startEditCredentials(Fb2kMenuContext context, long callbackPtr, String defaultURL) {
		AddURLDialog dialog = new AddURLDialog(null, defaultURL);
		dialog.m_editingCredentials = true;
		dialog.m_notify = callbackPtr;
		Utility.addRef(callbackPtr);
		context.pushView(dialog);

	}
	public static void playbackWantsNetCredentials(String url) {
		NavStack stack = NavStack.StackMain;
		// Walks from the top through mPrevious; if any AddURLDialog is already stacked, no second
		// one is pushed.
		for (NavStackItem walk = stack.mTopItem; walk != null; walk = walk.mPrevious) {
			if (walk instanceof AddURLDialog) { return; }
		}
		AddURLDialog dialog = new AddURLDialog(null, url);
		dialog.m_editingCredentials = true;
		// No parent or handle is set here, so a later add just closes the dialog.
		stack.pushItem(dialog, stack.mTopItem);
		MainActivity.instance.switchToBrowse();
	}

	public AddURLDialog(PrefsLibraryAdapter parent) {
		this(parent, null);
	}

	public AddURLDialog(PrefsLibraryAdapter parent, String editingURL) {
		m_editingURL = editingURL;
		// Seeding the text lets validation and credential lookups work before the view exists.
		if (m_editingURL != null) { m_currentText = m_editingURL; }
		mParent = parent;
	}

	@Override
	protected int getViewResource() {
		return R.layout.add_url_dialog;
	}

	@Override
	protected void onViewCreated() {
		Utility.applyColorsToDialog( mRootView );

		mRootView.findViewById(R.id.allowedNetProtocols).setVisibility(m_editingCredentials ? View.GONE : View.VISIBLE);

		{
			HeaderBuilder builder = headerBuilder();
			builder.addLabel(m_editingURL != null ? "Edit Location" : "Add Location");
			builder.addHelp( v -> showHelp() );
			setHeaderItems( builder.build() );
		}

		{
			Button button = mRootView.findViewById(R.id.addurl);
			if (m_editingURL == null) {
				button.setText( "Add" );
			}
			button.setOnClickListener(v -> addCurrent() );
		}

		{
			mRootView.findViewById(R.id.testurl).setOnClickListener(v -> testCurrent());
		}

		// Buttons start disabled; refreshEnabled() below computes the real state.
		refreshEnabled(false);

		{
			EditText editText = edit();
			editText.setEnabled(!m_editingCredentials);
			editText.setText(m_currentText);
			// The listener is added after setText, so the initial fill doesn't reach textChanged.
			editText.addTextChangedListener(Utility.textWatcherLite(this::textChanged));
		}
		refreshEnabled();
		// Needed because refreshShowCredentials skips updateCredentials when the state doesn't
		// change, e.g. staying false, yet the fields need first setup.
		updateCredentials();

	}
	private void textChanged(String valueOrNull) {
		m_currentText = valueOrNull;
		refreshEnabled();
	}

	private EditText edit() {
		return mRootView.findViewById(R.id.editText);
	}
	private String currentText() {
		return m_currentText;
	}

	private void refreshEnabled() {
		boolean enableAdd, allowCreds;
		// An invalid URL disables both buttons and the credential fields.
		if (validateURL(currentText())) {
			enableAdd = true;
			allowCreds = allowCredentials(currentText());
		} else {
			enableAdd = false;
			allowCreds = false;
		}
		refreshEnabled(enableAdd);
		refreshShowCredentials(allowCreds);
	}
	private void refreshEnabled(boolean val) {
		if (mRootView != null) {
			mRootView.findViewById(R.id.addurl).setEnabled(val);
			mRootView.findViewById(R.id.testurl).setEnabled(val);
		}
	}
	private void refreshShowCredentials(boolean val) {
		// Avoids clearing or prefilling the fields on every keystroke.
		if (val == m_credentialsEnabled) return;
		m_credentialsEnabled = val;
		updateCredentials();
	}
	/**
	 * True only when credentials are enabled and the native save succeeds; any exception reading
	 * the fields gives false.
	 */
	private boolean saveCredentials() {
		if (m_credentialsEnabled) {
			try {
				String user = ((EditText)(mRootView.findViewById(R.id.credentialsUser))).getText().toString();
				String password = ((EditText)(mRootView.findViewById(R.id.credentialsPassword))).getText().toString();
				return saveCredentials(m_currentText, user, password);
			} catch (Throwable t) {}
		}
		return false;
	}

	private static native boolean allowCredentials(String url);

	private void addCurrentNoProbe() {
		final boolean credsSaved = saveCredentials();
		final String srcURL = currentText();
		final boolean done;
		// Priority: parent adapter, then the notify handle (1 if credentials were saved, else 0),
		// then the reply handle with the URL; with none the dialog just closes.
		if (mParent != null) {
			done = mParent.addThisFolder(srcURL, null, m_editingURL, credsSaved);
		} else if (m_notify != 0) {
			Utility.callCompletionNotify( m_notify, credsSaved ? 1 : 0 );
			// Zeroing after release keeps onDisposed from releasing it again.
			Utility.release(m_notify); m_notify = 0;
			done = true;
		} else if (m_reply != 0) {
			Utility.callStringReceiver(m_reply, srcURL);
			Utility.release(m_reply); m_reply = 0;
			done = true;
		} else {
			done = true;
		}
		// Only the parent path can return false, which keeps the dialog open.
		if ( done ) {
			getActivity().hideSoftKeyboard();
			returnToParent();
			if (m_editingURL == null) Utility.toastMessage("Folder added.", false);
		}
	}
	private void addCurrent() { testCurrentEx(true); }
	private void testCurrent() { testCurrentEx(false); }
	private void testCurrentEx(boolean addIfSuccess) {
		// Drops any earlier probe so only the latest one's handle is held.
		Utility.release(m_probe); m_probe = 0;
		// The "Adding" toast is shown only when a new location is added, matching the "Folder
		// added." toast; a test adds nothing.
		if (m_editingURL == null && addIfSuccess) Utility.toastMessage("Adding folder:\n" + m_currentText + "\n...", true);
		// Both stay null when credentials are disabled.
		String user = null, password = null;
		try {
			if (m_credentialsEnabled) {
				user = ((EditText)(mRootView.findViewById(R.id.credentialsUser))).getText().toString();
				password = ((EditText)(mRootView.findViewById(R.id.credentialsPassword))).getText().toString();
			}
		} catch (Throwable t) {}
		// addIfSuccess is true for Add and false for Test.
		m_probe = beginProbe(currentText(), user, password, addIfSuccess, m_allowUPnP, m_editingCredentials);
	}

	native private long beginProbe(String url, String user, String password, boolean addIfSuccess, boolean allowUPnP, boolean editingCredentials);

	@Override
	public void onDisposed() {
		super.onDisposed();
		Utility.release(m_probe); m_probe = 0;
		Utility.release(m_reply); m_reply = 0;
		Utility.release(m_notify); m_notify = 0;
	}

	/**
	 * If either field has text, the credentials entered are reported as wrong; otherwise they are
	 * asked for.
	 */
	private void probeAskCredentials() {
		boolean haveCredentials = false;
		try {
			if (mRootView != null) {
				if (((EditText)(mRootView.findViewById(R.id.credentialsUser))).getText().length() > 0) haveCredentials = true;
				if (((EditText)(mRootView.findViewById(R.id.credentialsPassword))).getText().length() > 0) haveCredentials = true;
			}
		} catch (Exception e) {
		}
		Utility.toastMessage(haveCredentials ? "Incorrect user name / password" : "Network share requires user name & password", false);
	}
	private void prefillCredentialsCallback(String user, String password) {
		try {
			if (mRootView != null) {
				((EditText)(mRootView.findViewById(R.id.credentialsUser))).setText( user );
				((EditText)(mRootView.findViewById(R.id.credentialsPassword))).setText( password );
			}
		} catch (Throwable t) {}
	}

	private native void showHelp();
	private static native boolean validateURL(String url);
	
	/**
	 * Enabling prefills stored credentials for the current URL; disabling clears both fields.
	 */
	private void updateCredentials() {
		try {
			if (mRootView != null) {
				mRootView.findViewById(R.id.credentialsUser).setEnabled( m_credentialsEnabled );
				mRootView.findViewById(R.id.credentialsPassword).setEnabled( m_credentialsEnabled );
				mRootView.findViewById(R.id.credentialsUserLabel).setEnabled( m_credentialsEnabled );
				mRootView.findViewById(R.id.credentialsPasswordLabel).setEnabled( m_credentialsEnabled );
				
				if (m_credentialsEnabled) {
					prefillCredentials( currentText() );
				} else {
					((EditText)(mRootView.findViewById(R.id.credentialsUser))).setText("");
					((EditText)(mRootView.findViewById(R.id.credentialsPassword))).setText("");
				}
			}
		} catch (Throwable t) {}
	}
	private void probeResult(boolean ok, String src, String dst) {
		if (dst == null) return;
		// Drops results for text changed since the probe began, e.g. probe for "a" while the field
		// now reads "ab".
		if (!Objects.equals( src, currentText() )) return;
		// If the probe returned a different location, the field and m_currentText take dst before
		// adding.
		if (!Objects.equals( src, dst ) ) {
			m_currentText = dst;
			if (mRootView != null) edit().setText( dst );
		}
		// A success finishes through addCurrentNoProbe with the possibly rewritten text.
		if (ok) addCurrentNoProbe();
	}
	private native boolean saveCredentials(String url, String user, String password);
	private native void prefillCredentials(String url);
}
