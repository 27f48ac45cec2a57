/*
 * Shows the current pairing name and lets the user remove that pairing, optionally clearing a
 * folder first. A native peer is created in the constructor and released in onDisposed. Native
 * code calls showClearFolder to offer the folder option. When clearing is requested, native code
 * calls clearDone, which finishes the unpairing. A plain removal unpairs at once.
 */
package com.ixbera.foobar2000.TuneFUSION;

import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;

public class UnpairView extends NavStackItemLite implements View.OnClickListener {
    private native long createNativeObj(long parent);

    /**
     * The native peer is created from the parent handle and stays in m_nativeObj until onDisposed
     * releases it.
     */
    UnpairView(long hParent) {
        m_nativeObj = createNativeObj(hParent);
    }

    @Override
    protected android.widget.Adapter headerItems() {
        return headerBuilder("TuneFUSION").build();
    }

    @Override
    protected int getViewResource() {
        return R.layout.tunefusion_unpair;
    }

    @Override
    protected void onViewCreated() {
        mRootView.findViewById(R.id.buttonRemovePairing).setOnClickListener(this);
        Utility.applyColorsToDialog(mRootView);
        Utility.LoadStockImageToView((ImageView) mRootView.findViewById(R.id.tunefusion_logo), "tunefusion");
        final String name = getPairingName();
        ((TextView)mRootView.findViewById(R.id.textViewPairedWith)).setText(name);
        // showClearFolder may already have run before the view existed, so visibility is reapplied
        // from the stored flag.
        refreshClearFolder();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRemovePairing:
                onRemovePairingCmd();
                break;
        }
    }

    private void onRemovePairingCmd() {
        // Disabling the button stops a second tap from starting another clear or unpair.
        mRootView.findViewById(R.id.buttonRemovePairing).setEnabled(false);
        if (m_haveClearFolder) {
            final Switch clearFolderSwitch = (Switch)(mRootView.findViewById(R.id.switchClearFolder));
            // If the option was never offered or the switch is off, control falls through to an
            // immediate unpair.
            if (clearFolderSwitch.isChecked()) {
                clearFolderSwitch.setEnabled(false);
                ((TextView)mRootView.findViewById(R.id.labelClearFolder)).setText("Deleting...");
                // Unpairing continues in clearDone() once the native side has finished clearing
                beginClear();
                return;
            }
        }

        performUnpair();
    }

    private native void beginClear();
    private native void dismissDelayed();
    native void unpair();
    native String getPairingName();

    private void performUnpair() {
        unpair();
        m_unpaired = true;
        // The prompt only updates while a view exists, because performUnpair can also run from
        // clearDone.
        applyUnpaired();
        dismissDelayed();
    }

    private void applyUnpaired() {
        if (m_unpaired && mRootView != null) {
            ((TextView)mRootView.findViewById(R.id.textViewPrompt)).setText("Pairing has been removed.");
        }
    }

    // Called from native code when the folder clearing has completed
    private void clearDone() {
        // Clearing can end after the view is gone.
        if (mRootView != null) ((TextView)mRootView.findViewById(R.id.labelClearFolder)).setText("Deleted.");
        performUnpair();
    }


	@Override
	public void onDisposed() {
		super.onDisposed();
        // The peer handle is released once and then zeroed, so the stored value no longer refers
        // to the released object.
        Utility.release(m_nativeObj);
        m_nativeObj = 0;
	}

	private long getNativeObj() { return m_nativeObj; }
    // Called from native code to offer the folder clearing option
    private void showClearFolder() {
        m_haveClearFolder = true;
        refreshClearFolder();
    }
    private void refreshClearFolder() {
        if (mRootView != null) {
            // INVISIBLE hides the controls but keeps their layout space, so the screen does not
            // shift when the option appears.
            final int vis = m_haveClearFolder ? View.VISIBLE : View.INVISIBLE;
            mRootView.findViewById(R.id.switchClearFolder).setVisibility(vis);
            mRootView.findViewById(R.id.labelClearFolder).setVisibility(vis);
        }
    }
    /**
     * Set to true only by the native showClearFolder callback, and never reset here.
     */
    private boolean m_haveClearFolder = false;
    private boolean m_unpaired = false;
    private long m_nativeObj;
}
