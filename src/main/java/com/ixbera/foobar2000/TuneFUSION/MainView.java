/*
 * Sync status page backed by a native object. It shows the paired machine, a status line and a
 * progress bar, and offers removing the pairing. During first run the remove button is swapped for
 * Prev/Next navigation, and Next ends with FirstRunDone. Pairing and status values are read from
 * native getters each time the view is built.
 */
package com.ixbera.foobar2000.TuneFUSION;

import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.FirstRun.FirstRunDone;
import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;
import com.ixbera.foobar2000.foobar2000instance;

public class MainView extends NavStackItemLite implements View.OnClickListener {

	private long m_nativeObj = 0;
    native long createNativeObj( long common );
    /**
     * Read once at construction; it decides both the layout changes and whether Next does
     * anything.
     */
    private final boolean m_firstRun = foobar2000instance.firstRunInProgress;
	
	MainView (long common) {
		m_nativeObj = createNativeObj(common);
	}
	
	public static void start( Fb2kMenuContext fb2kMenuContext,long common ) {
		MainView v = new MainView(common);
		fb2kMenuContext.pushView(v);
	}

    @Override
    protected Adapter headerItems() {
        return headerBuilder("TuneFUSION").build();
    }
    
    @Override
    protected void onViewCreated() {
        Utility.applyColorsToDialog(mRootView);
        Utility.LoadStockImageToView( (ImageView) mRootView.findViewById(R.id.tunefusion_logo), "tunefusion");

        mRootView.findViewById(R.id.buttonRemovePairing).setOnClickListener(this);

        // Prev and Next get listeners only in first run; otherwise clicks on them are not routed
        // to onClick.
        if (m_firstRun) {
            mRootView.findViewById(R.id.buttonRemovePairing).setVisibility(View.GONE);
            mRootView.findViewById(R.id.firstRunNav).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.prev).setOnClickListener(this);
            mRootView.findViewById(R.id.next).setOnClickListener(this);
        }

        refreshPairing(); refreshStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRemovePairing: removePairing(); break;
            case R.id.prev: returnToParent();break;
            case R.id.next:
                // Repeats the first-run condition before leaving the sync flow for the closing
                // page.
                if (m_firstRun) {
                    pushView(new FirstRunDone("To check for new music to synchronize, open foobar2000's TuneFUSION status page while near your PC.\n" +
                            "To ensure that your music collection is transferred completely, keep the status page open to make your device stay on until all transfers have finished."));
                }
                break;
        }
    }

    private void removePairing() {
        // The unpair page gets the shared common handle from native code, not this page's own
        // native object.
        UnpairView item = new UnpairView(getNativeCommon()); 
        navStack().pushItem( item, this );
    }
    private void refreshPairing() {
        String name = getPairingName();
        // A null name from native code is shown as not paired.
        if (name == null) name  = "<not paired>";
        ((TextView) mRootView.findViewById(R.id.textViewPairedWith)).setText(name);
    }

    private void refreshStatus() {
        // Returns without doing anything when no view exists.
        if (mRootView != null) {
            ((TextView) mRootView.findViewById(R.id.textViewStatus)).setText(getStatus());
            ProgressBar progress = (ProgressBar) mRootView.findViewById(R.id.progressBar);
            if (getIsSyncing()) {
                progress.setVisibility(View.VISIBLE);
                // The native value is passed straight to setProgress, so it is read in the bar's
                // own range.
                progress.setProgress(getPcDone());
            } else {
                // INVISIBLE keeps the bar's space, so the layout does not shift when syncing
                // starts or stops.
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }
    native boolean getIsSyncing();
    native String getPairingName();
    native int getPcDone();
    native String getStatus();
    native long getNativeCommon();

	public static native void start( Fb2kMenuContext fb2kMenuContext );

	@Override
	public void onDisposed() {
		super.onDisposed();
		Utility.release(m_nativeObj);
		m_nativeObj = 0;
	}

	@Override
	protected int getViewResource() {return R.layout.tunefusion;}

	long getNativeObj() {return m_nativeObj;}
}
