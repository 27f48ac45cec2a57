/*
 * Sync pairing page with three layouts: a pairing screen, a passcode screen, and a status screen
 * shown once pairing begins. The layout id itself is the view mode: setViewMode swaps it and
 * reloads, so onViewCreated handles any of the three and tolerates absent views. Typed passcodes
 * are tested by native code, and the device name it returns enables the pair button. The folder
 * choice and the clear-folder flag are settled before native pairing starts.
 */
package com.ixbera.foobar2000.TuneFUSION;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;

public class PairingView extends NavStackItemLite implements View.OnClickListener {
    /**
     * Also returned by getViewResource, so changing it and reloading inflates a different layout.
     */
    private int m_currentViewMode = R.layout.tunefusion_pairing;

    static PairingView NewPairingView(long cmd) {
        return new PairingView(cmd);
    }
    static PairingView NewPassCodeView(long cmd) {
        PairingView rv = new PairingView(cmd);
        rv.m_currentViewMode = R.layout.tunefusion_passcode;
        return rv;
    }
    PairingView(long cmd) {
        m_nativeObj = createNativeObj(cmd);
    }
    @Override
    public void onDisposed() {
        super.onDisposed();
        Utility.release(m_nativeObj);
        m_nativeObj = 0;
    }

    private void setViewMode(int mode) {
        // Reloads only on an actual change; a call with the current mode leaves the view as it is.
        if (mode != m_currentViewMode) { m_currentViewMode = mode; reloadView(); }
    }
    @Override
    protected int getViewResource() {
        return m_currentViewMode;
    }

    /**
     * Lets a single onViewCreated wire buttons for every layout, skipping ids that the current
     * layout lacks.
     */
    private void setupOnClickListener(int id) {
        if (mRootView == null) return;
        View view = mRootView.findViewById(id);
        if (view == null) return;
        view.setOnClickListener(this);
    };

    @Override
    protected Adapter headerItems() {
        return headerBuilder("TuneFUSION").build();
    }
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        EditText edit = (EditText) mRootView.findViewById(R.id.editPasscode);
        if (edit != null) { 
            if (m_usePassCode != null) {
                // Restored before the watcher is added, so bringing back an earlier passcode does
                // not start a new test.
                edit.setText( m_usePassCode );
            }
            edit.addTextChangedListener( new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable v	) {
                        setPassCode(v.toString());
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)	{}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)	{}
                } );
            
            edit.setOnKeyListener(
                (view, keyCode, event) -> {
                    // Only the key-down of Enter acts; key-up returns false, so one press triggers
                    // pairing once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        getActivity().hideSoftKeyboard();
                        onButtonYes();
                        return true;
                    }
                    return false;
                }
          );
            
            refreshBtnUsePasscode();
        }
        Utility.applyColorsToDialog(mRootView);
        Utility.LoadStockImageToView( (ImageView) mRootView.findViewById(R.id.tunefusion_logo), "tunefusion");
        setupOnClickListener(R.id.buttonYes);
        setupOnClickListener(R.id.buttonNo);
        setupOnClickListener(R.id.radioChooseFolder);
        setupOnClickListener(R.id.radioDefaultFolder);
        setupOnClickListener(R.id.checkBoxClearFolder);
        setupOnClickListener(R.id.passCodePair);
        {
            CheckBox v = (CheckBox)mRootView.findViewById(R.id.checkBoxClearFolder);
            if (v != null) v.setChecked(m_clearFolder);
        }
        refreshFolderInfo();
        {
            TextView v = (TextView)mRootView.findViewById(R.id.textPairingWith);
            if (v != null) v.setText(getPairingName());
        }
        refreshNotice();

    }

    void refreshBtnUsePasscode() {
        // A test result can arrive after the view is gone.
        if (mRootView == null) return;
        View v = mRootView.findViewById(R.id.passCodePair);
        // Enabled only once a test has stored a device name for the current passcode.
        if (v != null) v.setEnabled(m_passCodeDeviceName != null);
    }
    void setPassCode(String v) {
        // The old device name is cleared and the button disabled before the new test starts, so
        // the button is off while that test runs.
        m_usePassCode = v;
        m_passCodeDeviceName = null;
        refreshBtnUsePasscode();
        beginTestPassCode();
    }
    private String m_lastUserFolder = null;
    void refreshFolderInfo() {
        refreshFolderInfo(getUserFolder());
    }
    void refreshFolderInfo(String path) {
        // A null path does not clear the remembered folder, so after switching to the default
        // folder the picker still opens at the last chosen one.
        if (path != null) {
            m_lastUserFolder = path;
        }
        if (mRootView == null) return;
        int vm = m_currentViewMode;
        // Only the pairing and passcode layouts get their folder widgets updated; the status
        // layout is left alone.
        if (vm != R.layout.tunefusion_pairing && vm != R.layout.tunefusion_passcode) return;
        {
            RadioButton v = (RadioButton) mRootView.findViewById(R.id.radioChooseFolder);
            v.setChecked(path != null);
        }
        {
            RadioButton v = (RadioButton) mRootView.findViewById(R.id.radioDefaultFolder);
            v.setChecked(path == null);
        }
        {		    
            TextView v = (TextView) mRootView.findViewById(R.id.folderInfo);
            // For example, a chosen path shows as "Selected folder: " followed by its short
            // display form, while null shows the prompt to configure.
            if (path != null) {
                v.setText("Selected folder: " + Utility.pathToDisplayShort(path));
            } else {
                v.setText("(tap to configure)");
            }
        }
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonYes) onButtonYes();
        else if (id == R.id.buttonNo) onButtonNo();
        else if (id == R.id.checkBoxClearFolder) m_clearFolder = ((CheckBox) view).isChecked();
        else if (id == R.id.radioDefaultFolder) { setUserFolder(null); refreshFolderInfo(null); }
        else if (id == R.id.radioChooseFolder) chooseFolder();
        else if (id == R.id.passCodePair) onButtonYes();
    }
    private void chooseFolder() {
        if (mRootView == null) return;
        {
            RadioButton v = (RadioButton) mRootView.findViewById(R.id.radioDefaultFolder);
            // The default radio stays checked until the picker callback delivers a path and
            // refreshFolderInfo marks the choose radio.
            v.setChecked(true);
        }
        Utility.PickFolderArgs args = new Utility.PickFolderArgs();
        if (m_lastUserFolder != null) {
            args.initialPath = m_lastUserFolder;
        }
        args.forWriting = true;
        args.context = new Fb2kMenuContext(this);
        args.callback = (path) -> {
            setUserFolder(path);
            refreshFolderInfo(path);
        };
        Utility.PickFolder(args);
    }

    @Override
    public void onHidden() {
        super.onHidden();
    }

    @Override
    public void onShown() {
        super.onShown();
        // Re-reads the native folder whenever the page is shown again, for example after returning
        // from the folder picker.
        refreshFolderInfo();
    }

    private native long createNativeObj(long cmd);

    private void onPassCodeResult(String rv) {
        // A non-null name enables the pair button; null keeps it disabled.
        m_passCodeDeviceName = rv; refreshBtnUsePasscode();
    }


    private void onButtonYes() {
        // Native code decides whether pairing may start; if it refuses, the page stays unchanged.
        if ( !canBeginPairing() ) {
            return;
        };
        // The status layout is requested first. The notice is kept in m_notice, so refreshNotice
        // in the rebuilt view shows it whenever that view is built.
        setViewMode(R.layout.tunefusion_pairing_status);
        if (m_clearFolder) {
            showNotice( "Clearing folder..." );
            beginClearing();
        }
        else {
            showNotice( "Pairing..." );
            beginPairing();
        }
    }
    private void clearingDone() {
        // Continues the clear-then-pair sequence by updating the notice and starting pairing.
        showNotice( "Folder cleared, pairing..." );
        beginPairing();
    }
    private void onButtonNo() {
        returnToParent();
    }
    private void refreshNotice() {
        // Does nothing until a notice exists or while the layout has no status view.
        if (mRootView != null && m_notice != null) {
            TextView v = (TextView) mRootView.findViewById(R.id.pairingStatus);
            if (v != null) {
                v.setText(m_notice);
                v.setVisibility(View.VISIBLE);
            }
        }
    }
    private void showNotice(String v) {
        m_notice = v;
        refreshNotice();
    }

    private native boolean canBeginPairing();
    private native void beginClearing();
    private native void beginPairing();
    private native void beginTestPassCode();
    private static native String getUserFolder();
    private static native void setUserFolder(String path);
    private native String getPairingName();

    private String getPassCode() {return m_usePassCode;}

    /**
     * Chooses between clear-then-pair and pairing alone when pairing starts.
     */
    private boolean m_clearFolder = false;
	private long m_nativeObj;
    private long getNativeObj() { return m_nativeObj; }
    /**
     * Survives layout reloads and is applied again by refreshNotice.
     */
    private String m_notice = null;
    /**
     * The last typed passcode, restored into the field when a layout containing it is rebuilt.
     */
    private String m_usePassCode = null;
    /**
     * Device name stored for the current passcode; it is null after every edit until a test result
     * is stored.
     */
    private String m_passCodeDeviceName = null;
}
