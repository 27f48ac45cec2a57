/*
 * A ReplayGain settings screen backed by a native object. The constructor gets a handle from
 * initNative and adds a reference, which cleanup releases on dispose. Two buttons open pickers for
 * the source and processing modes; each choice goes to a native setter, and loadState then reads
 * everything back into the labels and seek bars. Two seek bars map their progress to preamp
 * decibels and send each user change to native; flushState runs when a drag ends.
 */
package com.ixbera.foobar2000;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class PrefsRGNSI extends NavStackItemLite implements SeekBar.OnSeekBarChangeListener {
    /**
     * Native handle; zero after cleanup.
     */
    private long mNativeObj = 0;

    static void start(Fb2kMenuContext parent, long nativeHint) {
        parent.pushView( new PrefsRGNSI(nativeHint));
    }

    private long getNativeObj() {
        return mNativeObj;
    }
    
    private PrefsRGNSI(long nativeObj)
    {
        // The reference added here is paired with Utility.release in cleanup.
        mNativeObj = initNative(nativeObj);
        Utility.addRef(mNativeObj);
    }

    @Override
    public void onDisposed() {
        super.onDisposed();
        cleanup();
    }

    /**
     * Array positions are the mode indexes exchanged with the native getters and setters.
     */
    static Utility.PickerItem[] sourceModes = {
            new Utility.PickerItem("None","ReplayGain disabled"),
            new Utility.PickerItem("Track", "Prefer Track Gain if available"),
            new Utility.PickerItem("Album", "Prefer Album Gain if available"),
    };

    static Utility.PickerItem[] processingModes = {
            new Utility.PickerItem("None", "ReplayGain disabled"),
            new Utility.PickerItem("Gain", "Apply calculated gain only"),
            new Utility.PickerItem("Gain + peak", "Apply calculated gain, prevent clipping"),
            new Utility.PickerItem("Peak", "Prevent clipping only"),
    };

    public String currentSourceMode() {
        int idx = currentSourceModeIndex();
        // An index past the end of the array shows an empty label.
        if (idx < sourceModes.length) return sourceModes[idx].title; else return "";
    }
    public String currentProcessingMode() {
        int idx = currentProcessingModeIndex();
        if (idx < processingModes.length) return processingModes[idx].title; else return "";
    }

    private void cleanup() {
        // Zeroing the handle after release marks it as no longer held.
        Utility.release(mNativeObj);mNativeObj = 0;
    }

    public void pickSourceMode() {
        // The picker preselects the current mode, and the chosen index goes to sourceModePicked.
        Utility.startPickItem( new Fb2kMenuContext(this), new Utility.PickItemListener() {
            @Override
            public void onPickItem(int index) {
                sourceModePicked(index);
            }
        }, "ReplayGain Source Mode", sourceModes, currentSourceModeIndex());
    }

    public void pickProcessingMode() {
        Utility.startPickItem( new Fb2kMenuContext(this), new Utility.PickItemListener() {
            @Override
            public void onPickItem(int index) {
                processingModePicked(index);
            }
        }, "ReplayGain Processing Mode", processingModes, currentProcessingModeIndex());
    }

    void sourceModePicked(int index) {
        setSourceMode(index);
        // Reading the state back makes the labels show what the native side now reports.
        loadState();
    }
    void processingModePicked(int index) {
        setProcessingMode(index);
        loadState();
    }


    @Override
    protected int getViewResource() {
        return R.layout.prefs_rg;
    }

    @Override
    protected void onViewCreated() {
        View rootView = mRootView;
        Utility.applyColorsToDialog(rootView);

        rootView.findViewById(R.id.sourceModeBtn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) { pickSourceMode(); }
        });
        rootView.findViewById(R.id.processingModeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { pickProcessingMode(); }
        });
        ((SeekBar)mRootView.findViewById(R.id.preamp1)).setOnSeekBarChangeListener(this);
        ((SeekBar)mRootView.findViewById(R.id.preamp2)).setOnSeekBarChangeListener(this);

        ((TextView)rootView.findViewById(R.id.title)).setText(getDialogTitle());
        loadState();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Skips changes made by code, such as setProgress in loadState, which would otherwise
        // write the value back to native.
        if (!fromUser) return;
        View rootView = mRootView;
        if (rootView == null) return;

        // Progress 120 is 0 dB and each step is 0.1 dB: 150 gives +3.0 dB and 95 gives −2.5 dB.
        final float f = ( progress - 120.0f ) / 10.0f;
        final String str = Utility.formatDecibels(f);
        
        // Any bar other than preamp1 is treated as preamp2; only these two use this listener.
        if (seekBar.getId() == R.id.preamp1) {
            setPreamp1( f );
            ((TextView)rootView.findViewById(R.id.preampLabel1)).setText( str );
        } else {
            setPreamp2( f );
            ((TextView)rootView.findViewById(R.id.preampLabel2)).setText( str );
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Called once per drag, after the setPreamp calls made during it.
        flushState();
    }

    public void loadState() {
        View rootView = mRootView;
        // Does nothing before the view exists.
        if (rootView == null) return;
        ((TextView)rootView.findViewById(R.id.sourceMode)).setText( currentSourceMode() );
        ((TextView)rootView.findViewById(R.id.processingMode)).setText( currentProcessingMode() );
        {
            // Inverse of the mapping in onProgressChanged, rounded to the nearest 0.1 dB: −2.54 dB
            // gives round(−25.4) = −25, so progress 95.
            final float f1 = currentPreamp1();
            ((SeekBar)mRootView.findViewById(R.id.preamp1)).setProgress( Math.round(f1 * 10.0f) + 120 );
            ((TextView)rootView.findViewById(R.id.preampLabel1)).setText( Utility.formatDecibels(f1) );
        }
        {
            final float f2 = currentPreamp2();
            ((SeekBar)mRootView.findViewById(R.id.preamp2)).setProgress((Math.round(f2 * 10.0f) + 120) );
            ((TextView)rootView.findViewById(R.id.preampLabel2)).setText( Utility.formatDecibels(f2) );
        }
    }

    /**
     * Takes the hint passed to start and returns the handle kept in mNativeObj.
     */
    private native long initNative(long nativeHint);
    private native int currentSourceModeIndex();
    private native int currentProcessingModeIndex();
    private native String getDialogTitle();
    private native float currentPreamp1();
    private native float currentPreamp2();
    private native void setSourceMode(int index);
    private native void setProcessingMode(int index);
    private native void flushState();
    /**
     * The returned float is ignored by onProgressChanged.
     */
    private native float setPreamp1(float value);
    private native float setPreamp2(float value);
}
