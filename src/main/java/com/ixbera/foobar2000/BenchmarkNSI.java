/*
 * Builds the settings page for a decoding speed test over a track list. The page is a fixed list
 * of eight rows: a header, two switches, thread and pass steppers, a DSP popup, a sample-format
 * choice and a start button. Every setting lives in a native config handle that the constructor
 * allocates and onDisposed deletes, so the getters and setters only work between those two points.
 * onViewCreated installs an adapter that calls rowView for each position. Input arrives through
 * onItemClick or through listeners that rowView binds, and both write straight to the native
 * config. The footer button passes the config and the track list to native code.
 */
package com.ixbera.foobar2000;

import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

public final class BenchmarkNSI extends NavStackItemLite {
    /**
     * Takes a reference on the track list and allocates the native config; onDisposed releases
     * both in the same pairing.
     */
    public BenchmarkNSI(long trackList) {
        mTrackListObj = trackList;
        Utility.addRef(mTrackListObj);
        mNativeConfig = initConfigN();
    }

    public long getNativeObj() { return mNativeConfig; }
    /**
     * Pushes a new page onto the owner's view stack; the page holds its own reference to
     * trackList.
     */
    public static void start(Fb2kMenuContext owner, long trackList) {
        owner.pushView(new BenchmarkNSI(trackList));
    }

    @Override
    public void onDisposed() {
        // The adapter is detached before the config is deleted, so the list stops asking rowView
        // for rows that would read a freed handle.
        if (mRootView != null) {
            final ListView lv = mRootView.findViewById(R.id.listView);
            if (lv != null) lv.setAdapter(null);
        }
        super.onDisposed();
        // Handles are zeroed right after release so any later call passes 0 and never a stale
        // value.
        Utility.release(mTrackListObj); mTrackListObj = 0;
        deleteConfigN(mNativeConfig); mNativeConfig = 0;
    }

    /**
     * Number of tracks in the list; used only for the header row text.
     */
    int itemCount() {
        return Utility.trackCount(mTrackListObj);
    }
    

    /**
     * Each accessor forwards to the native config and keeps no Java copy, so a freshly bound row
     * always shows the current native value.
     */
    int getPasses() {return getPassesN(mNativeConfig); }
    void setPasses(int passes) {setPassesN(mNativeConfig,passes);}
    int getThreads() {return getThreadsN(mNativeConfig);}
    void setThreads(int src) {setThreadsN(mNativeConfig,src);}
    boolean getPostProc() {return getPostProcN(mNativeConfig);}
    void setPostProc(boolean val) {setPostProcN(mNativeConfig,val);}
    boolean getFullBuffer() {return getFullBufferN(mNativeConfig);}
    void setFullBuffer(boolean val) {setFullBufferN(mNativeConfig,val);}
    boolean getToInt() {return getToIntN(mNativeConfig);}
    void setToInt(boolean val) {setToIntN(mNativeConfig,val);}
    int getBits() {return getBitsN(mNativeConfig);}
    void setBits(int val) {setBitsN(mNativeConfig,val);}
    /**
     * Formats the stored bit depth as a label, e.g. 24 gives "24-bit".
     */
    String getBitsText() {return getBits() + "-bit";}
    boolean getDither() {return getDitherN(mNativeConfig);}
    void setDither(boolean val) {setDitherN(mNativeConfig,val);}

    /**
     * The menu context is built from the owning stack and this page, and the native side then runs
     * the test on the config and the tracks.
     */
    public void startBenchmark() {
        Fb2kMenuContext ctx = new Fb2kMenuContext(mStack.get(), this);
        startBenchmarkN(this.mNativeConfig, this.mTrackListObj, ctx);
    }
    /**
     * Opens the native DSP configuration for this config; the DSP row label is not refreshed here,
     * that is refreshDSP's job.
     */
    public void configureDSP() {
        configureDSPN(new Fb2kMenuContext(this), this.mNativeConfig);
    }
    /**
     * Only relabels the last view rowView returned for the DSP row; if that row was never built,
     * nothing happens.
     */
    public void refreshDSP() {
        if (mRowDSP != null) setRowText(mRowDSP, getDSPSummary());
    }
    public String getDSPSummary() {return this.getDSPSummaryN(this.mNativeConfig);}

    @Override protected int getViewResource() {return R.layout.page_generic;}

    /**
     * Adapter callback: builds the row with rowView, then applies the theme colours to it.
     */
    private View getRowView(int position, View convertView, ViewGroup parent) {
        View v = rowView(position, convertView, parent);
        Utility.applyColorsToRow(v);
        return v;
    }
    @Override
    protected void onViewCreated() {
        // The adapter has a fixed count, Rows.TOTAL, and setItemsCanFocus lets the switches and
        // buttons inside rows take focus while the rows still receive item clicks.
        final ListView lv = mRootView.findViewById(R.id.listView);
        Utility.applyColorsToDialog(mRootView);
        this.setHeaderText("Decoding Speed Test");
        lv.setAdapter(new AdapterFixed(Rows.TOTAL, this::getRowView));
        lv.setItemsCanFocus(true);
        lv.setOnItemClickListener(this::onItemClick);
    }

    /**
     * A tap anywhere on a switch row flips its switch, just like tapping the switch itself; taps
     * on the stepper, header and footer rows are ignored here because their own buttons handle
     * input.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(position) {
            case Rows.PRELOAD:
            case Rows.POSTPROC: {
                final Switch cb = view.findViewById(R.id.checkBox);
                // A disabled switch (post-processing unavailable) is not flipped.
                if (!cb.isEnabled()) break;
                // The new state is taken from the switch as shown and not from the config, so the
                // row and the stored value stay in step.
                final boolean state = !cb.isChecked();
                cb.setChecked(state);
                if (position == Rows.PRELOAD) setFullBuffer(state);
                else setPostProc(state);
            } break;
            case Rows.DSP:
                configureDSP();
                break;
            case Rows.CONVINT:
                handleConvInt();
                break;
        }
    }
    /**
     * Opens a single-choice dialog preselected at matchConvInt's index, and each tap applies its
     * choice at once through setConvInt; OK only closes the dialog.
     */
    private void handleConvInt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sample format");
        builder.setSingleChoiceItems(lstConvIntText, matchConvInt(), (dialog, which) -> {
            setConvInt(which);
        });
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Sets the label in R.id.textView; rows without that view are left unchanged.
     */
    private void setRowText(View v, String text) {
        View label = v.findViewById(R.id.textView);
        if (label != null) {
            TextView txt = (TextView) label;
            txt.setText(text);
        }
    }
    /**
     * Rows of different layouts share one list, so a recycled view is reused only when its root id
     * matches the requested layout's root id. Otherwise it would lack the expected children. A
     * layout that is not listed maps to 0 and is always inflated anew.
     */
    private View rowViewHelper(int layout, View convertView, ViewGroup parent, String textLabel) {
        if (convertView != null) {
            int viewID;
            switch (layout) {
                case R.layout.benchmark_line_checkbox:
                    viewID = R.id.benchmark_line_checkbox;
                    break;
                case R.layout.benchmark_line_choices:
                    viewID = R.id.benchmark_line_choices;
                    break;
                case R.layout.benchmark_line_footer:
                    viewID = R.id.benchmark_line_footer;
                    break;
                case R.layout.benchmark_line_header:
                    viewID = R.id.benchmark_line_header;
                    break;
                case R.layout.benchmark_line_plusminus:
                    viewID = R.id.benchmark_line_plusminus;
                    break;
                case R.layout.benchmark_line_popup:
                    viewID = R.id.benchmark_line_popup;
                    break;
                default:
                    viewID = 0;
                    break;
            }
            if (viewID == 0 || convertView.getId() != viewID) convertView = null;
        }
        if (convertView == null) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            convertView = inflater.inflate(layout, parent, false);
        }

        setRowText(convertView, textLabel);

        // The small text is hidden and cleared on every bind, so a recycled stepper row drops the
        // cores text; the THREADS case shows it again.
        TextView smallText = convertView.findViewById(R.id.smallText);
        if (smallText != null) {
            smallText.setVisibility(View.GONE);
            smallText.setText("");
        }

        return convertView;
    }
    /**
     * Returns null once the page is disposed (the native config is gone) and for any position
     * outside Rows.
     */
    private View rowView(int position, View convertView, ViewGroup parent) {
        if (mDisposed) {
            Log.w("BenchmarkNSI","rowView() after disposed!");
            return null;
        }
        switch(position) {
            case Rows.HEADER: {
                // For example, 1 gives "1 song selected", while 0 or 3 give "0 songs selected" or
                // "3 songs selected".
                final int count = itemCount();
                String txt;
                if (count == 1) txt = "1 song selected";
                else txt = count + " songs selected";
                return rowViewHelper(R.layout.benchmark_line_header, convertView, parent, txt);
            }
            case Rows.PRELOAD: {
                View v = rowViewHelper(R.layout.benchmark_line_checkbox, convertView, parent, "Preload file to memory");
                final Switch cb = v.findViewById(R.id.checkBox);
                // The checked state is loaded before the listener is bound, and setChecked does
                // not fire a click listener, so binding never writes back to the config.
                cb.setChecked(getFullBuffer());
                cb.setOnClickListener(v1 -> setFullBuffer(cb.isChecked()));
                return v;
            }
            case Rows.POSTPROC: {
                View v = rowViewHelper(R.layout.benchmark_line_checkbox, convertView, parent, "Additional decoding (DTS etc)");
                final Switch cb = v.findViewById(R.id.checkBox);
                // When native post-processing is unavailable, the switch is only disabled, and
                // onItemClick also skips disabled switches.
                final boolean canDo = canPostProc();
                if (canDo) {
                    cb.setEnabled(true);
                    cb.setChecked(getPostProc());
                    cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setPostProc(cb.isChecked());
                        }
                    });
                } else {
                    cb.setEnabled(false);
                }
                return v;
            }
            case Rows.THREADS: {
                // The label comes from native text, and the small text shows the core count. The
                // plus and minus buttons capture the row view v, so deltaThreads relabels this row
                // in place without a list refresh.
                View v = rowViewHelper(R.layout.benchmark_line_plusminus, convertView, parent, getThreadsText());
                final TextView smallText = v.findViewById(R.id.smallText);
                smallText.setVisibility(View.VISIBLE);
                smallText.setText(this.getCoresText());
                v.findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {deltaThreads(v,1);}
                });
                v.findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {deltaThreads(v,-1);}
                });
                return v;
            }
            case Rows.PASSES: {
                View v = rowViewHelper(R.layout.benchmark_line_plusminus, convertView, parent, getPassesText());
                v.findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {deltaPasses(v,1);}
                });
                v.findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {deltaPasses(v,-1);}
                });
                return v;
            }
            // The DSP row is cached in mRowDSP so refreshDSP can update its summary after the
            // native DSP dialog.
            case Rows.DSP: return (mRowDSP = rowViewHelper(R.layout.benchmark_line_popup, convertView, parent, getDSPSummary()));
            case Rows.CONVINT: {
                View v = rowViewHelper(R.layout.benchmark_line_choices, convertView, parent, "Convert to integer format");
                setupConvInt(v);
                return v;
            }
            case Rows.FOOTER: {
                View v = rowViewHelper(R.layout.benchmark_line_footer, convertView, parent, "");
                // The footer button starts the benchmark with the current config.
                v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        startBenchmark();
                    }
                });
                return v;
            }
        }
        return null;
    }

    /**
     * Maps the config to an index into lstConvIntText. Conversion off gives 0, 24 bits gives 3 and
     * 32 bits gives 4. Any other depth counts as 16-bit: 1, or 2 with dither. For example,
     * conversion on, 20 bits and no dither gives 1, and the stored bits stay 20.
     */
    private int matchConvInt() {
        if (!getToInt()) return 0;
        else switch(getBits()) {
            case 16:
            default:
                if (getDither()) return 2; else return 1;
            case 24:
                return 3;
            case 32:
                return 4;
        }
    }

    /**
     * Inverse of matchConvInt. For example, 2 sets conversion on, dither on and 16 bits, while 0
     * sets conversion off, dither off and bits 16. The row is then redrawn so its value updates
     * while the dialog is still open.
     */
    private void setConvInt(int val) {
        setToInt(val != 0);
        setDither(val == 2);
        final int bits = val == 3 ? 24 : val == 4 ? 32 : 16;
        setBits(bits);
        refreshRow(Rows.CONVINT);
    }

    private String convIntText() {
        return lstConvIntText[matchConvInt()];
    }
    private void setupConvInt(View v) {
        ((TextView)v.findViewById(R.id.label)).setText("Sample format");
        ((TextView)v.findViewById(R.id.value)).setText(convIntText());
    }

    /**
     * Steps by whole bytes and clamps to 8..32; for example, 32 plus one step gives 40, which is
     * clamped to 32.
     */
    private void deltaBits(View v, int delta) {
        int val = getBits();
        val += delta * 8;
        if (val < 8) val = 8;
        if (val > 32) val = 32;
        setBits(val);
        setRowText(v, getBitsText());
    }

    /**
     * Only a lower bound of 1 is applied here; for example, 1 minus one step gives 0, which is
     * clamped back to 1.
     */
    private void deltaThreads(View v, int delta) {
        int val = getThreads();
        val += delta;
        if (val < 1) val = 1;
        setThreads(val);
        setRowText(v, getThreadsText());
    }

    /**
     * Same rule as threads: never below 1, and no upper bound on this side.
     */
    private void deltaPasses(View v, int delta) {
        int val = getPasses();
        val += delta;
        if (val < 1) val = 1;
        setPasses(val);
        setRowText(v, getPassesText());
    }

    /**
     * Converts the adapter position to a child index. For example, row 6 with first visible row 2
     * is child 4. An off-screen row has no child and is skipped; the adapter rebuilds it when it
     * scrolls into view.
     */
    private void refreshRow(int which) {
        if (mRootView != null) {
            final ListView lv = mRootView.findViewById(R.id.listView);
            if (lv != null) {
                final int offset = which - lv.getFirstVisiblePosition();
                final View v = lv.getChildAt(offset);
                // Rebinding through rowView with the existing child as convertView updates that
                // view in place.
                if (v != null) rowView(which, v, lv);
            }
        }
    }

    /**
     * The config natives take the handle explicitly; the text and capability natives further down
     * take none and work on this object.
     */
    private native void deleteConfigN(long cfg);
    private native long initConfigN();
    public native void startBenchmarkN(long cfg, long tracks, Fb2kMenuContext ctx);
    private native void configureDSPN(Fb2kMenuContext ctx, long cfg);
    private native String getDSPSummaryN(long cfg);
    native int getPassesN(long cfg);
    native void setPassesN(long cfg, int val);
    native int getThreadsN(long cfg);
    native void setThreadsN(long cfg, int val);
    native boolean getPostProcN(long cfg);
    native void setPostProcN(long cfg, boolean val);
    native boolean getFullBufferN(long cfg);
    native void setFullBufferN(long cfg, boolean val);
    native boolean getToIntN(long cfg);
    native void setToIntN(long cfg, boolean val);
    native int getBitsN(long cfg);
    native void setBitsN(long cfg, int val);
    native boolean getDitherN(long cfg);
    native void setDitherN(long cfg, boolean val);

    native String getPassesText();
    native String getThreadsText();
    native String getCoresText();
    native boolean canPostProc();

    public static native int getCPUCount();

    /**
     * Native config handle; 0 before the constructor's allocation and after disposal.
     */
    private long mNativeConfig = 0;
    private long mTrackListObj;
    /**
     * The last view bound for the DSP row, kept for refreshDSP; null until that row is first
     * shown.
     */
    private View mRowDSP = null;

    /**
     * Adapter positions in display order, with TOTAL as the row count. Reordering them must keep
     * onItemClick, refreshRow and rowView consistent.
     */
    private static class Rows {
        static final int HEADER = 0, PRELOAD = HEADER + 1,  POSTPROC = HEADER + 2,    THREADS = HEADER + 3,  PASSES = HEADER + 4, DSP = HEADER + 5, CONVINT = HEADER + 6, FOOTER = HEADER + 7, TOTAL = HEADER + 8;
    }

    /**
     * Index order must match matchConvInt's return values and setConvInt's decoding.
     */
    private static final String[] lstConvIntText = {"no conversion", "16-bit", "16-bit dithered", "24-bit", "32-bit" };
}
