/*
 * Edits equalizer band gains held by a native KeyValueIO context, one slider row per band, with
 * header buttons to reset the gains and to import and export presets as .feq files. Slider moves
 * are debounced: each move cancels the row's previous pending write and schedules a new one,
 * recorded per band in mPendingUpdates. Meanwhile the row label briefly shows the number before
 * reverting to the band name. On dispose the latest pending write for each band is flushed before
 * the context is dismissed, so mContext must not be touched afterwards.
 */
package com.ixbera.foobar2000;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class DSPEqualizerDialog extends NavStackItemLite {

    public static void start(Fb2kMenuContext context, long ptr) {
        context.pushView( new DSPEqualizerDialog(ptr) );
    }

    /**
     * Rows are rebuilt from mContext on every bind, so notifyDataSetChanged after a reset or
     * preset load redraws every slider with the stored gains.
     */
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override public int getCount() {
            return mContext.getInt( "bandcount" );
        }

        @Override public Object getItem(int position) {return null;}

        @Override public long getItemId(int position) {return position;}

        @Override public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate( R.layout.equalizer_line, parent, false);
            }

            Utility.applyColorsToDialog( view );

            // Keys follow the pattern band-N for the gain and band-N-label for the caption, where
            // N is the row position.
            final String prop = "band-" + position;

            final String strLabel = mContext.get(prop + "-label");

            final TextView label = view.findViewById(R.id.label);
            label.setText( strLabel ); //reset

            final SeekBar slider = view.findViewById(R.id.slider);
            {
                // Progress is the gain shifted by 20 so the slider never sees a negative value; a
                // gain of -5 shows as progress 15, and progress 0 means -20.
                slider.setProgress( mContext.getInt( prop ) + 20 );
            }
            // A new listener is attached on each bind, so its pending updater and reverter belong
            // to that binding only.
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                private RevertTextHandler mReverter = null;
                private ConfigUpdateHandler mUpdater = null;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user moves write, so setProgress during binding never schedules an
                    // update.
                    if (fromUser) {
                        final int val = seekBar.getProgress() - 20;

                        {
                            ConfigUpdateHandler currentUpdater = mUpdater;
                            if (currentUpdater != null) {
                                // Orphaning the older update keeps only the last value of a drag;
                                // without it, every intermediate position would be written once
                                // its delay ran out.
                                currentUpdater.orphan();
                            }
                        }

                        mUpdater = new ConfigUpdateHandler(mContext, prop, val);
                        mUpdater.sendEmptyMessageDelayed(0, Utility.dsp_slider_lag_ms);
                        // The map holds the newest handler per band so onDisposed can flush it
                        // even if its delay has not run out.
                        mPendingUpdates.put(prop, mUpdater);

                        label.setText("" + val);

                        {
                            RevertTextHandler currentReverter = mReverter;
                            if (currentReverter != null) {
                                currentReverter.orphan();
                            }
                        }

                        // The label shows the number for one second after the last move, then
                        // reverts; the older reverter is cleared so it cannot revert early.
                        mReverter = new RevertTextHandler( label, strLabel );
                        mReverter.sendEmptyMessageDelayed(0, 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            return view;
        }
    };

    private static class ConfigUpdateHandler extends Handler {
        ConfigUpdateHandler(KeyValueIO ctx, String key, int val) {
            context = ctx;
            this.key = key;
            this.value = val;
        }
        /**
         * A null context means a newer value superseded this one or it is written already; errors
         * are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                KeyValueIO ctx = context;
                // The context is cleared before writing so a handler writes at most once, whether
                // run by its message or by the flush in onDisposed.
                context = null;
                if (ctx != null) {
                    ctx.putInt(key, value);
                    ctx.commit();
                }
            } catch (Exception ex) {}
        }

        void orphan() {
            context = null;
        }

        private final String key;
        private final int value;
        private KeyValueIO context;
    }

    private static class RevertTextHandler extends Handler {
        RevertTextHandler( TextView tv, String value ) {
            // The label is held weakly so a pending message does not keep a discarded row view
            // alive.
            this.textView = new WeakReference<>( tv );
            this.value = value;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                final TextView tv = this.textView.get();
                if (tv != null) {
                    tv.setText( this.value );
                }
            } catch (Exception ex) {}
        }

        void orphan() {
            textView.clear();
        }

        private final WeakReference<TextView> textView;
        private final String value;
    }


    /**
     * mContext must not be used after this dismiss, so each band's newest slider value that is not
     * written yet is written now; its queued message then does nothing.
     */
    @Override
    public void onDisposed() {
        super.onDisposed();
        // handleMessage is called directly with null, which it never reads.
        for (ConfigUpdateHandler pending : mPendingUpdates.values()) pending.handleMessage(null);
        mContext.dismiss(true);
    }

    private final HashMap<String, ConfigUpdateHandler> mPendingUpdates = new HashMap<>();

    private final KeyValueIO mContext;

    private DSPEqualizerDialog(long ptr) {
        mContext = new KeyValueIO(ptr);
    }

    @Override
    protected int getViewResource() {
        return R.layout.equalizer;
    }

    private void onLoad(View v) {
        PickFile.start( this::loadThisFile, "*/*" , "Import Equalizer Preset");
    }
    private void onSave(View v) {
        final PickFile instance = PickFile.newSave();
        instance.title = "Export Equalizer Preset";
        instance.defaultFileName = "preset.feq";
        instance.callback = this::saveHere;
        instance.start();
    }
    private void saveHere( Uri uri ) {
        if (!isFEQ(uri)) {
            Utility.toastMessage("Please save with .feq extension.");
            return;
        }

        // Mode wt truncates an existing file, so a shorter preset does not leave old bytes at its
        // end.
        try (AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(uri, "wt")) {
            if (fd != null) {
                try (FileOutputStream stream = fd.createOutputStream()) {
                    // The preset text from the context is written as UTF-8, the same encoding
                    // loadThisFile reads.
                    stream.write( mContext.eqGetPreset().getBytes( StandardCharsets.UTF_8 ) );
                }
            } else {
                Utility.toastMessage("Could not open file");
            }
        } catch (Exception ex) {
            Utility.toastMessage(ex.getMessage());
        }
    }
    private static boolean isFEQ(Uri uri) {
        String file = uri.getLastPathSegment();
        // The check is case-insensitive on the last path segment, so Rock.FEQ passes and a URI
        // with no segment fails.
        return file != null && file.toLowerCase().endsWith(".feq");
    }

    private void loadThisFile( Uri uri ) {
            if (!isFEQ(uri)) {
                Utility.toastMessage("Not a foobar2000 equalizer preset file.");
                return;
            }
            try (AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (fd != null) {
                    try (FileInputStream stream = fd.createInputStream()) {
                        String data = Utility.stringFromStream(stream, StandardCharsets.UTF_8);
                        // Only a preset the context accepts is committed and redrawn; a rejected
                        // one shows the same message as a wrong extension.
                        if (mContext.eqSetPreset(data)) {
                            mContext.commit();
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Utility.toastMessage("Not a foobar2000 equalizer preset file.");
                        }
                    }
                } else {
                    Utility.toastMessage("Could not open file");
                }
            } catch (Exception ex) {
                Utility.toastMessage(ex.getMessage());
            }
    }

    private void onReset(View v) {
        // The reset is committed at once and the list rebound so the sliders show the restored
        // gains.
        mContext.reset();
        mContext.commit();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onViewCreated() {
        Utility.applyColorsToDialog( mRootView );
        {
            HeaderBuilder b = headerBuilder();
            b.addLabel("Equalizer");
            // Load and Save appear only when file picking is available; Reset is always shown.
            if (PickFile.available()) {
                b.addButton("Load", this::onLoad);
                b.addButton("Save", this::onSave);
            }
            b.addButton("Reset", this::onReset);
            setHeaderItems( b.build() );
        }
        final View v = mRootView.findViewById(R.id.list);
        // The layout may supply either list type; the ListView is told its rows can take focus so
        // the sliders inside them are reachable.
        if (v instanceof ListView) {
            ListView lv = (ListView)v;
            lv.setAdapter(mAdapter);
            lv.setItemsCanFocus( true );
        } else if (v instanceof FixedListView) {
            FixedListView lv = (FixedListView)v;
            lv.setAdapter(mAdapter);
        }
    }

}
