/*
 * First-run page asking where the music comes from: on-device library setup, transfer from another
 * machine, or skipping. The checked radio id is kept in m_option, which defaults to the on-device
 * option and survives view rebuilds. Next branches on it.
 */
package com.ixbera.foobar2000.FirstRun;

import android.view.View;
import android.widget.RadioGroup;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.PrefsLibraryNSI;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;
import com.ixbera.foobar2000.foobar2000instance;

public class FirstRunMusic extends NavStackItemLite implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        mRootView.findViewById(R.id.next).setOnClickListener(this);
        mRootView.findViewById(R.id.prev).setOnClickListener(this);
        RadioGroup rg = (RadioGroup)mRootView.findViewById(R.id.firstRunOptions);
        // The remembered choice is restored before the listener is attached, so restoring it does
        // not pass back through onCheckedChanged.
        rg.check(m_option);
        rg.setOnCheckedChangeListener(this);
    }
    public static void start(Fb2kMenuContext ctx) {
        FirstRunMusic obj = new FirstRunMusic();
        ctx.pushView(obj);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedID) {
        m_option = checkedID;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                onNext();
                break;
            case R.id.prev:
                returnToParent();
                break;
        }
    }

    private void onNext () {
        // Any id other than the three options, such as -1, which RadioGroup reports when its
        // selection is cleared, makes Next do nothing.
        switch (m_option) {
            case R.id.optionMusicOnDevice:
                pushView(new PrefsLibraryNSI());
                break;
            case R.id.optionTransferMusic:
                pushView(new FirstRunTransfer());
                break;
            case R.id.optionSkip:
                // Skipping ends first run here instead of opening another page.
                foobar2000instance.returnFromFirstRun();
                break;
        }
    }

    @Override
    protected int getViewResource() {return R.layout.first_run_music;}
    private int m_option = R.id.optionMusicOnDevice;
}
