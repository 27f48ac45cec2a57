/*
 * Builds a DSP settings page from a text script in which each line names a field type followed by
 * name=value arguments. The script is parsed into field records, and those records drive a list of
 * slider and toggle rows. Each row reads its starting value from a KeyValueIO store and writes
 * user changes back as strings. Every change schedules a commit of the store 0.2 seconds later on
 * a one-shot timer. Reset clears the store and rebuilds the rows; disposal stops the timer,
 * commits and dismisses the store.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class DSPGenericDialog extends NavStackItemLite {
    /**
     * Upper bound used for "slider-percent" fields, which start with a range of 0 to this value
     * and a "%" unit.
     */
    private static final int sliderMax = 100;

    /**
     * One parsed script entry. lo and hi bound the stored value, and increment is the value step
     * between adjacent slider positions, defaulting to 1.
     */
    static class field {
        public String key_display, type, key, label, unit, label_lo, label_hi;
        public int lo, hi, increment = 1;

        /**
         * Returns null when "key" is missing, when the type is neither slider nor toggle, or when
         * a slider has lo >= hi. A "slider-percent" entry becomes a slider with preset 0..100 and
         * "%", which explicit lo, hi or unit arguments can still override; for example, lo=10
         * hi=50 gives a 10..50 slider with unit "%".
         */
        private static field create(String type, Map<String, String> args) {
            String key = args.get("key");
            if (key == null) return null;
            field f = new field();
            f.key = key;
            f.key_display = args.get("key-display");
            if (type.equals("slider-percent")) {
                f.lo = 0;
                f.hi = sliderMax;
                f.unit = "%";
                type = "slider";
            }
            f.type = type;
            f.label = args.get("label");
            if (f.label == null) f.label = key;
            String unit = args.get("unit");
            if (unit != null) f.unit = unit;

            String lo = args.get("lo");
            String hi = args.get("hi");
            // lo and hi are applied only as a pair, so one alone is ignored. Non-numeric values
            // make parseInt throw NumberFormatException, which propagates out of import_fields.
            if (lo != null && hi != null) {
                f.lo = Integer.parseInt(lo);
                f.hi = Integer.parseInt(hi);
            }
            f.label_lo = args.get("label-lo");
            f.label_hi = args.get("label-hi");
            String increment = args.get("increment");
            // Zero or negative increments are ignored and the default of 1 is kept, which also
            // keeps the divisions in makeSlider away from zero.
            if (increment != null) {
                int iinc = Integer.parseInt(increment);
                if (iinc > 0) {
                    f.increment = iinc;
                }
            }

            // A plain slider given no lo/hi pair keeps 0..0 and is rejected here.
            if (type.equals("slider") && f.lo < f.hi) return f;
            if (type.equals("toggle")) return f;
            return null;
        }

        /**
         * Splitting on runs of CR/LF drops blank lines. In each line the first token is the type,
         * and the remaining tokens become arguments; a bare name gets an empty value, and a
         * repeated name keeps its last value. Rejected entries are skipped, so array positions can
         * differ from entry positions in the script.
         */
        static field[] import_fields(String script) {
            LinkedList<field> fields = new LinkedList<>();
            final String crlf = "[\r\n]+";
            for (String entry : script.split(crlf)) {
                final String[] tokens = Utility.split_arguments(entry);
                if (tokens.length == 0) continue;
                Map<String, String> args = new HashMap<>();
                for (int iToken = 1; iToken < tokens.length; ++iToken) {
                    String token = tokens[iToken];
                    String name, value;
                    // Splits at the first '=' only, so a value may contain '=': "label=a=b" gives
                    // name "label" and value "a=b".
                    int split = token.indexOf('=');
                    if (split < 0) {
                        name = token;
                        value = "";
                    } else {
                        name = token.substring(0, split);
                        value = token.substring(split + 1);
                    }
                    args.put(name, value);
                }
                field f = create(tokens[0], args);
                if (f != null) fields.add(f);
            }
            return fields.toArray(new field[fields.size()]);
        }
    };

    private final KeyValueIO m_context;
    private final String m_name;
    /**
     * Fixed at construction; the adapter's row position indexes directly into this array.
     */
    final DSPGenericDialog.field[] m_fields;

    /**
     * Delays store commits after slider and toggle changes.
     */
    private final Utility.Timer m_timer = new Utility.Timer();

    /**
     * ctx is a native handle that is passed straight to KeyValueIO.
     */
    DSPGenericDialog(long ctx, String name, String script) {
        m_context = new KeyValueIO(ctx);
        m_name = name;
        m_fields = field.import_fields(script);
    }

    @Override
    public void onDisposed() {
        // commit is called directly here, so edits are written even if their delayed commit has
        // not yet run, and before dismiss(true).
        super.onDisposed();
        m_timer.shutdown();
        m_context.commit();
        m_context.dismiss(true);
    }

    @Override
    protected Adapter headerItems() {
        // The header shows "DSP : " plus the dialog name, and a Reset button.
        HeaderBuilder h = headerBuilder("DSP : " + m_name);
        h.addButton("Reset", v -> handleReset());
        return h.build();
    }

    @Override
    protected int getViewResource() {
        return R.layout.dsp_generic;
    }

    @Override
    protected void onViewCreated() {
        Utility.applyColorsToDialog(mRootView);
        // Binds the field rows to the single adapter instance.
        FixedListView lv = mRootView.findViewById(R.id.settings);
        lv.setAdapter(m_adapter);
    }

    /**
     * If key_display is set, the text is read from the store under that key and progress is
     * ignored. Otherwise the numeric value is shown with its unit appended, for example 40 with
     * "%" gives "40%".
     */
    private void setLabel(field f, View row, int progress) {
        TextView display = row.findViewById(R.id.footer);
        String text;
        if (f.key_display != null) {
            text = m_context.get(f.key_display);
        } else {
            text = Integer.toString(progress);
            if (f.unit != null) text += f.unit;
        }
        display.setText(text);
    }

    private void handleProgressChanged(field f, View row, SeekBar seekBar, int progress, boolean fromUser) {
        // Converts a slider position back to a value as position * increment + lo; with lo=-12,
        // increment=3 and position 4, the value is 0.
        progress = progress * f.increment + f.lo;

        // Only user-driven changes are written to the store. The programmatic setProgress in
        // makeSlider arrives here with fromUser false and only refreshes the label.
        if (fromUser) {
            m_context.put(f.key, Integer.toString(progress));
            triggerTimer();
        }
        setLabel(f, row, progress);
    }

    private void triggerTimer() {
        // Schedules a commit of the whole store 0.2 seconds later on the shared timer.
        m_timer.setOnce(0.200, m_context::commit);
    }

    private void handleToggleChanged(field f, boolean checked) {
        // Toggles are stored as "1" or "0" and read back through getInt(...) != 0.
        m_context.put(f.key, checked ? "1" : "0");
        triggerTimer();
    }

    private void handleReset() {
        m_context.reset();
        // Makes the list rebuild every row, so the widgets reread their values from the reset
        // store.
        m_adapter.notifyDataSetChanged();
    }

    /**
     * getView builds a fresh row on every call, so each row's listener and widget state come from
     * the current field and store values.
     */
    private class adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_fields.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is not reused; a new row is inflated on every call.
         */
        private View makeView(View convertView, ViewGroup parent, @LayoutRes Integer layoutRes) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(layoutRes, parent, false);
            Utility.applyColorsToDialog(rowView);
            return rowView;
        }

        private View makeSlider(field f, View convertView, ViewGroup parent) {
            final View rowView = makeView(convertView, parent, R.layout.dsp_generic_slider);

            TextView header = rowView.findViewById(R.id.header);
            header.setText(f.label);

            SeekBar slider = rowView.findViewById(R.id.slider);
            // The maximum is measured in steps, using integer division. With lo=0, hi=10 and
            // increment=3 the max is 3, the top position maps to 9, and hi itself cannot be
            // reached.
            slider.setMax((f.hi - f.lo) / f.increment);
            // The listener is attached before setProgress below, so the initial position also
            // passes through handleProgressChanged with fromUser false.
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    handleProgressChanged(f, rowView, seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The stored value is mapped to a position with truncating division: value 7, lo 0,
            // increment 3 gives position 2, which stands for 6. The label below still shows the
            // stored 7.
            int value = m_context.getInt(f.key);
            slider.setProgress((value - f.lo) / f.increment);
            setLabel(f, rowView, value);

            // The optional end labels are removed from layout (GONE) when the script gives none.
            TextView label_lo = rowView.findViewById(R.id.label_lo);
            if (f.label_lo != null) {
                label_lo.setText(f.label_lo);
                label_lo.setVisibility(View.VISIBLE);
            } else {
                label_lo.setVisibility(View.GONE);
            }

            TextView label_hi = rowView.findViewById(R.id.label_hi);
            if (f.label_hi != null) {
                label_hi.setText(f.label_hi);
                label_hi.setVisibility(View.VISIBLE);
            } else {
                label_hi.setVisibility(View.GONE);
            }

            return rowView;
        }

        private View makeToggle(field f, View convertView, ViewGroup parent) {
            View rowView = makeView(convertView, parent, R.layout.dsp_generic_toggle);

            TextView label = rowView.findViewById(R.id.label);
            label.setText(f.label);

            Switch sw = rowView.findViewById(R.id.toggle);
            sw.setChecked(m_context.getInt(f.key) != 0);
            // A click listener is used instead of a checked-change listener, so the setChecked
            // above does not write back to the store.
            sw.setOnClickListener(v -> {
                Switch s = (Switch) v;
                handleToggleChanged(f, s.isChecked());
            });

            return rowView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            field f = m_fields[position];
            if (f.type.equals("slider")) {
                return makeSlider(f, convertView, parent);
            }
            if (f.type.equals("toggle")) {
                return makeToggle(f, convertView, parent);
            }
            // create only admits "slider" and "toggle", so parsed fields never reach this return.
            return null;
        }
    }

    /**
     * The one adapter shared by onViewCreated and handleReset.
     */
    final DSPGenericDialog.adapter m_adapter = new DSPGenericDialog.adapter();
}
