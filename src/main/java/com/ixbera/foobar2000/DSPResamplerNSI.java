package com.ixbera.foobar2000;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

final public class DSPResamplerNSI extends NavStackItemLite {
    private long mCallback;
    /** The position the spinner shows at open when the current rate is not listed, else -1. */
    private int mUnlistedShown = -1;

    /**
     * Spinner positions map directly to indexes in this table, so entries appear in this order and
     * reordering changes which rate each position sets.
     */
    private static final int[] SampleRates = new int[]{8000, 11025, 16000, 22050, 24000, 32000,
            44100, 48000, 88200, 64000, 96000, 128000, 176400, 192000};

    @Override
    protected int getViewResource() {
        return R.layout.dsp_resampler;
    }

    @Override
    protected void onViewCreated() {
        Utility.applyColorsToDialog(mRootView);

        setHeaderText("Resampler");

        Spinner spinner = (Spinner) mRootView.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner's first report of the item it shows for an unlisted rate is no pick.
                final boolean shownForUnlisted = i == mUnlistedShown;
                mUnlistedShown = -1;
                if (!shownForUnlisted) setSampleRateByIndex(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        List<String> list = new ArrayList<>();

        // Stays -1 when the current rate is not in the table, and the spinner selection is then
        // left as the adapter sets it, which the rate does not follow.
        int selected = -1;
        int sampleRate = GetSampleRate();
        for (int s = 0; s < SampleRates.length; s++) {
            list.add(Integer.toString(SampleRates[s]));
            if (SampleRates[s] == sampleRate)
                selected = s;
        }

        ArrayAdapter<String>  adapter = new ArrayAdapter<String> (getActivity(), R.layout.picker_item, list);
        spinner.setAdapter(adapter);

        if (selected >= 0) {
            spinner.setSelection(selected);
        } else {
            mUnlistedShown = spinner.getSelectedItemPosition();
        }
    }

    private native int GetSampleRate();

    private native void SetSampleRate(int val);

    private void setSampleRateByIndex(int index) {
        SetSampleRate(SampleRates[index]);
    }

    static public void start(Fb2kMenuContext context, long cb) {
        DSPResamplerNSI nsi = new DSPResamplerNSI();
        nsi.mCallback = cb;
        // Holds a reference on the callback for this item's lifetime; onDisposed releases it.
        Utility.addRef(nsi.mCallback);

        context.pushView(nsi);
    }

    long getCallback() {
        return mCallback;
    }

    @Override
    public void onDisposed() {
        super.onDisposed();
        Utility.release(mCallback);
        // Cleared after release so the handle is not released twice.
        mCallback = 0;
    }
}
