/*
 * Shows a settings page whose rows come from a native option list handle, either built natively
 * from a search string or passed in by a caller together with a title, help URL and reset
 * callback. Each row's type string picks the row layout in getRowView and the click behaviour in
 * list_itemClicked, and edits are written back through native setters before only that row's
 * visible text is refreshed. Choice dialogs share one static Choices holder, and each path that
 * opens one first releases the previous choice handle. Native handles are released in cleanup,
 * which runs when the search text changes and when the page is disposed.
 */
package com.ixbera.foobar2000;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public final class PrefsAdvanced extends NavStackItemList {

    /**
     * Native handle for the current option list; 0 means no list, and most row and edit paths
     * return early in that case.
     */
    private long mOptionList = 0;

    /**
     * Whether the search box is visible; the header's search button is added only while this is
     * false.
     */
    private boolean m_showSearch = true;
    private String m_lastSearch = null;
    /**
     * Set on dispose so that text-change callbacks arriving afterwards do not rebuild the list.
     */
    private boolean m_shutdown = false;

    /**
     * True when the list was supplied through the second start overload; this hides search, skips
     * the advPrefsExiting notification and shows help only when a URL was given.
     */
    private boolean m_customOptions = false;
    private String m_title = "Settings";
    private String m_helpURL = null;
    /**
     * Native reset callback handle, add-ref'd in start and released in cleanup; a nonzero value
     * adds the Reset header button.
     */
    private long m_fnReset = 0;

    private boolean canSearch() {return !m_customOptions;}

    private boolean canHelp() { return !m_customOptions || m_helpURL != null;}

    @Override
    protected int getViewResource() {
        return R.layout.page_generic;
    }

    @Override
    protected void onViewCreated() {
        Utility.applyColorsToDialog(mRootView);
        super.onViewCreated();
        // Long-pressing a row builds its menu through createContextMenu.
        getListView().setOnCreateContextMenuListener(this::createContextMenu);

        EditText searchBox = searchBox();
        // Custom option lists never show the search box, whatever m_showSearch holds.
        searchBox.setVisibility( m_showSearch && canSearch() ? View.VISIBLE : View.GONE );
        // Restoring the previous search happens before the watcher is attached, so it does not
        // trigger a rebuild.
        if (m_lastSearch != null) {
            searchBox.setText(m_lastSearch);
        }

        {
            TextWatcher tw = Utility.textWatcherLite( (text) -> {
                if (m_shutdown) return;
                if (!canSearch()) return;
                // Repeated notifications carrying the same text are ignored, so the native list is
                // rebuilt only on a real change.
                if ( m_lastSearch != null && m_lastSearch.equals( text ) ) return;
                m_lastSearch = text;
                // Releases the old list and any open choice handle before the new filtered list
                // replaces it.
                cleanup();
                mOptionList = makeOptionList(text);
                list_reloadData();
            } );
            searchBox.addTextChangedListener(tw);
        }
    }

    @Override
    public void onDisposed() {
        // Set before the superclass disposes so that watcher callbacks fired during teardown
        // return early.
        m_shutdown = true;
        super.onDisposed();
        cleanup();
    }

    private void cleanup() {
        // Choices are cleared first because their handle was made from the option list released
        // next.
        clearChoices();
        Utility.release(mOptionList);
        // Zeroed so that later accessors see no list instead of a released handle.
        mOptionList = 0;
        // Only the default settings list notifies native code that the page is closing.
        if (!m_customOptions) advPrefsExiting();
        Utility.release(m_fnReset);
        m_fnReset = 0;
    }

    @Override
    protected Adapter headerItems() {
        HeaderBuilder builder = headerBuilder(m_title);

        // The search button appears only while the box is hidden; pressing it reveals the box and
        // this condition then drops the button.
        if (!m_showSearch && canSearch()) {
            builder.addButton(R.layout.header_search, this::onBtnSearch);
        }
        if (canHelp()) {
            builder.addHelp(v -> onHelp());
        }
        if (m_fnReset != 0) {
            builder.addButton("Reset", this::onReset);
        }

        return builder.build();
    }

    /**
     * Invokes the native reset callback with argument 0, then reloads every row, since any value
     * may have changed.
     */
    private void onReset(View v) {
        Utility.callCompletionNotify(m_fnReset,0);
        list_reloadData();
    }

    private void onBtnSearch(View v) {
        m_showSearch = true;
        EditText searchBox = searchBox();
        if (searchBox != null) searchBox.setVisibility(View.VISIBLE);
        // Rebuilds the header so the search button disappears now that m_showSearch is true.
        refreshHeader();
    }

    private EditText searchBox() {
        // Null before the root view exists, so callers must check.
        if (mRootView != null) return mRootView.findViewById(R.id.searchBox);
        else return null;
    }

    /**
     * Holds one native choices handle plus the index picked in the dialog; nothing is written
     * natively until OK is pressed.
     */
    static class Choices {
        private long m_currentChoices = 0;
        private int m_currentChoiceIndex = -1;
        void clear() {
            // The field is zeroed before release, so a second clear sees 0 and does not release
            // the same handle again.
            long status = this.m_currentChoices;
            this.m_currentChoices = 0;
            if (status != 0) Utility.release(status);
        }

        interface reply {
            void onChoice(String s);
        }

        /**
         * Builds a single-choice dialog from the native labels, preselecting the handle's current
         * selection.
         */
        void show(Context context, String title, reply callback) {
            int oldIndex = getChoiceSelection(m_currentChoices);
            m_currentChoiceIndex = oldIndex;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            ArrayList a = new ArrayList();
            for(int walk = 0, count = choiceCount(m_currentChoices); walk < count; ++walk) {
                a.add(getChoice(m_currentChoices, walk));
            }
            String[] arr = (String[]) a.toArray(new String[0]);
            // Tapping an item only records the index; OK commits it and cancel discards it.
            builder.setSingleChoiceItems(arr, oldIndex, (dialog, which) -> {
                m_currentChoiceIndex = which;
            });
            builder.setPositiveButton("OK", (dialog, which) -> {
                // Commits only a changed selection: with old index 2 and index 2 picked, nothing
                // is written and the handle is just released. The callback gets the chosen label
                // before the selection is stored natively.
                if (m_currentChoiceIndex != oldIndex && m_currentChoices != 0) {
                    if (callback != null) {
                        String ver = getChoice(m_currentChoices, m_currentChoiceIndex);
                        callback.onChoice(ver);
                    }
                    setChoiceSelection(m_currentChoices, m_currentChoiceIndex);
                }
                // OK always ends with the global holder cleared, which releases this dialog's
                // handle.
                clearChoices();
            });
            // Cancelling also releases the handle, so it is not kept after the dialog closes this
            // way.
            builder.setOnCancelListener( (dialog) -> clearChoices() );
            builder.show();
        }
    }

    /**
     * The single live choices holder; clearChoices releases it before any replacement is created.
     */
    static Choices g_choices;

    static void clearChoices() {
        if (g_choices != null) {
            g_choices.clear();
            g_choices = null;
        }
    }

    private void showChoices(final int index) {
        clearChoices();
        // A 0 result means the row offers no choices, and no dialog opens.
        long choices = makeChoices(mOptionList, index);
        if (choices == 0) return;
        g_choices = new Choices();
        g_choices.m_currentChoices = choices;
        // The reply writes the chosen label into the row's value text without reloading the list.
        g_choices.show(getActivity(), optionName(mOptionList, index),
                (value) -> list_refreshValue(index, value)
        );

    }

    /**
     * File-picker rows get Choose (code 0) and Clear (code 1), the same codes as their row
     * buttons; button rows get their own label with code 0, and other types add no items.
     */
    private void prepareContextMenu(ContextMenu menu, int index) {
        String type = optionType(mOptionList, index);
        switch (type) {
            case "filepicker": {
                menu.add("Choose").setOnMenuItemClickListener( m -> { buttonAction( index, list_itemViewAt(index), 0 ); return true; } );
                menu.add("Clear").setOnMenuItemClickListener( m -> { buttonAction( index, list_itemViewAt(index), 1 ); return true; } );
            } break;
            case "button": {
                menu.add( buttonText( mOptionList, index ) ).setOnMenuItemClickListener( m -> { buttonAction( index, list_itemViewAt(index), 0 ); return true; } );
            } break;
        }
    }

    private void createContextMenu(ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Positions past the option rows get no menu.
        if (info.position < getRowCount()) {
            prepareContextMenu(menu, info.position);
        }
    }

    /**
     * Maps [min, max] onto seek bar steps of size increment: with min 0, max 100, increment 5 and
     * stored value 37, the bar max is 20 and progress is 37/5 = 7, which displays as 35.
     */
    private void editItemSlider(final int index) {
        final MainActivity context = getActivity();
        final String prompt = optionName(mOptionList, index);
        long value = integerGet(mOptionList, index);
        // An increment of 0 or less becomes 1, which keeps the step divisions below defined.
        final long increment = Math.max( optionIncrement(mOptionList, index), 1 );
        final long min = optionMin(mOptionList, index), max = optionMax(mOptionList, index);
        // An empty or inverted range opens no dialog.
        if (min >= max) return;
        // An out-of-range stored value is clamped first so the initial progress lies on the bar.
        if (value < min) value = min;
        else if (value > max) value = max;

        //we have slider
        final View contentView = context.getLayoutInflater().inflate(R.layout.prefs_advanced_slider, null);

        final SeekBar seekbar = contentView.findViewById(R.id.slider);
        final TextView footer = contentView.findViewById(R.id.footer);
        footer.setText(optionFormatInt(mOptionList, index, value));
        seekbar.setMax( (int)( (max-min) / increment ) );
        seekbar.setProgress( (int)( (value-min) / increment ) );

        seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the footer preview is updated while dragging; the value is stored on OK.
                long newval = min + seekbar.getProgress() * increment;
                footer.setText(optionFormatInt(mOptionList, index, newval));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(prompt);

        builder.setView(contentView);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Clamped again so the stored value stays inside [min, max].
            long newval = min + seekbar.getProgress() * increment;
            if (newval < min) newval = min;
            else if (newval > max) newval = max;
            integerSet(mOptionList, index, newval);
            list_refreshValue(index, optionFormatInt(mOptionList, index, newval));
        } );
        builder.show();
    }

    /**
     * Integer rows styled as slider use the seek bar dialog; other integer and string rows get a
     * plain text box.
     */
    private void editItem(final int index, final String type) {
        if (mOptionList == 0) return;

        if (type.equals("integer")) {
            String style = optionStyle(mOptionList, index);
            if (style != null && style.equals("slider")) {
                editItemSlider(index);
                return;
            }
        }

        final MainActivity context = getActivity();
        final EditText editbox = new EditText(context);
        if (type.equals("integer")) {
            editbox.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The box starts with the raw integer, not the natively formatted text shown in the
            // row.
            editbox.setText(Long.toString(integerGet(mOptionList, index)));
        } else {
            editbox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editbox.setText(stringGet(mOptionList, index));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(optionEditPrompt(mOptionList, index));
        builder.setView(editbox);
        builder.setPositiveButton("OK", (dialog, which) -> {
            String str = editbox.getText().toString();
            if (type.equals("integer")) {
                // The list may have been released while the dialog was open, for example by a new
                // search, and the edit is then dropped.
                if (mOptionList == 0) return;
                try {
                    // Empty, non-numeric or out-of-range input throws and the dialog closes
                    // without storing anything.
                    long val = Long.parseLong(str);
                    integerSet(mOptionList, index, val);
                    // The row then shows the natively formatted value instead of the typed text.
                    str = optionFormatInt(mOptionList, index, val);
                } catch (Throwable th) {
                    return;
                }
            } else {
                stringSet(mOptionList, index, str);
            }
            list_refreshValue(index, str);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Updates only the row's visible view; the value is not cached and is read from native code
     * again when the row is rebuilt.
     */
    private void list_refreshValue(int index, String status) {
        View v = list_itemViewAt(index);
        if (v != null) {
            setTextVal(v, status);
        }
    }

    /**
     * Passes the code to native code, then refreshes the row's status text and, when the layout
     * has one, its detail text.
     */
    private void buttonAction(int index, View buttonView, int code) {
        if (mOptionList != 0) {
            buttonPressed(mOptionList, index, code);
            TextView textView = buttonView.findViewById(R.id.textView);
            textView.setText( buttonStatus(mOptionList, index) );
            TextView detailView = buttonView.findViewById(R.id.detail);
            if (detailView != null) {
                detailView.setText(buttonDetail( mOptionList, index));
            }
        }
    }

    private void toggleItem(final int index, View view) {
        if (mOptionList == 0) return;
        String type = optionType(mOptionList, index);

        // Checkbox rows flip the stored value natively and sync the switch to it.
        if (type.equals("checkbox")) {
            boolean val = !booleanGet(mOptionList, index);
            booleanSet(mOptionList, index, val);
            CompoundButton toggler = view.findViewById(R.id.switcher);
            // Because the state changes, setChecked fires the row's change listener, which writes
            // the same value again.
            if (toggler != null) toggler.setChecked(val);
        } else if (type.equals("button") || type.equals("filepicker")) {
            buttonPressed(mOptionList, index, 0);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText( buttonStatus(mOptionList, index) );
            TextView detailView = view.findViewById(R.id.detail);
            if (detailView != null) {
                detailView.setText(buttonDetail( mOptionList, index));
            }
        }
    }

    @Override
    protected int list_getCount() {
        return getRowCount();
    }

    @Override
    protected View list_getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        View rv = getRowView(position, view, parent);
        if (rv != null) Utility.applyColorsToRow(rv);
        // Rows of unknown type come back null and skip the colour pass.
        return rv;
    }

    @Override
    protected boolean list_itemClickable(int position) {
        // Every row reports clickable, group headers included; list_itemClicked ignores types it
        // has no case for.
        return true;
    }

    @Override
    protected void list_itemClicked(final int index, View view) {
        if (mOptionList == 0) return;
        String type = optionType(mOptionList, index);

        // Button rows are not handled here; their own Button performs the press.
        switch (type) {
            case "checkbox" :
                toggleItem( index, view );
                break;
            case "integer" :
            case "string" :
                editItem( index, type );
                break;
            case "choices" :
                showChoices( index );
                break;
            case "filepicker" :
            case "textedit" :
                buttonAction( index, view, 0 );
                break;
        }
    }

    private int getRowCount() {
        if (mOptionList == 0) return 0;
        // The row count comes from native code for the current handle.
        return Utility.arrayItemCount(mOptionList);
    }

    private View makeToggleRow2(ViewGroup parent, int index) {
        if (mOptionList == 0) return null;
        View view = getLayoutInflater().inflate(R.layout.prefs_advanced_row_toggle, parent, false );
        TextView textView = view.findViewById(R.id.textView);
        textView.setText( optionName(mOptionList, index) );
        CompoundButton checkbox = view.findViewById(R.id.switcher);
        checkbox.setChecked(booleanGet(mOptionList, index));
        // The switch writes straight through to native storage, with no confirmation step.
        checkbox.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            booleanSet(mOptionList, index, isChecked);
        } );
        return view;
    }

    private void setTextNameVal(View view, String name, String val) {
        TextView textView = view.findViewById(R.id.textView);
        if (textView != null) textView.setText( name );
        setTextVal(view, val);
    }

    private void setTextVal(View view, String val) {
        TextView valView = view.findViewById(R.id.value);
        // An empty value is displayed as "(empty)".
        if (valView != null) valView.setText( val.isEmpty() ? "(empty)" : val );
    }

    private View makeChoicesRow(ViewGroup parent, int index) {
        if (mOptionList == 0) return null;
        String name = optionName(mOptionList, index);
        String value = choicesValue(mOptionList, index);

        View view = getLayoutInflater().inflate(R.layout.prefs_advanced_row_string, parent, false);

        setTextNameVal(view, name, value);

        return view;
    }

    private View makeStringRow2(ViewGroup parent, int index) {
        if (mOptionList == 0) return null;
        View view = getLayoutInflater().inflate(R.layout.prefs_advanced_row_string, parent, false);
        // String rows show a separate display form, while editItem edits the raw string from
        // stringGet.
        setTextNameVal(view, optionName(mOptionList, index), stringGetDisplay(mOptionList, index));
        return view;
    }

    private View makeIntegerRow(ViewGroup parent, int index) {
        if (mOptionList == 0) return null;
        String name = optionName(mOptionList, index);
        View view = getLayoutInflater().inflate(R.layout.prefs_advanced_row_string, parent, false);
        // Integer rows show the natively formatted value, the same format the slider footer uses.
        setTextNameVal(view, name, optionFormatInt(mOptionList, index, integerGet(mOptionList, index)));
        return view;
    }

    private View makeButtonRow(ViewGroup parent, int index) {
        if (mOptionList == 0) return null;
        View view = getLayoutInflater().inflate(R.layout.prefs_advanced_row_button, parent, false);
        final TextView textView = view.findViewById(R.id.textView);
        // The left text shows the native status, while the button carries its own label.
        textView.setText( buttonStatus(mOptionList, index) );
        Button button = view.findViewById(R.id.button);
        button.setText( buttonText(mOptionList, index) );
        button.setOnClickListener( (v) -> {
            buttonPressed(mOptionList, index, 0);
            textView.setText( buttonStatus(mOptionList, index) );
        });
        return view;
    }

    private View makeFilePickerRow(ViewGroup parent, int index) {
        if (mOptionList == 0) return null;
        View view = getLayoutInflater().inflate(R.layout.prefs_advanced_row_filepicker, parent, false);
        final TextView textView = view.findViewById(R.id.textView);
        textView.setText( buttonStatus(mOptionList, index) );
        final TextView detailView = view.findViewById(R.id.detail);
        detailView.setText( buttonDetail(mOptionList, index) );
        // Choose sends code 0 and does not refresh the texts here; Clear sends code 1 and
        // refreshes status and detail.
        view.findViewById(R.id.choose).setOnClickListener( (v) -> buttonPressed(mOptionList, index, 0));
        view.findViewById(R.id.button).setOnClickListener( (v) -> {
            buttonPressed(mOptionList, index, 1);
            textView.setText( buttonStatus(mOptionList, index) );
            detailView.setText( buttonDetail(mOptionList, index));
        });
        return view;
    }

    private View makeGroupHeader(ViewGroup parent, int index) {
        if (mOptionList == 0) return null;
        View view = getLayoutInflater().inflate(R.layout.item_sectionheader, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText( optionName(mOptionList, index) );
        // Group headers use theme colours directly instead of the row colours applied in
        // list_getView.
        view.setBackgroundColor(Utility.themeGroupHeaderBackgroundColor);
        textView.setTextColor(Utility.themeTextColor);
        return view;
    }

    private View getRowView(int index, View view, ViewGroup parent) {
        if (mOptionList == 0) return null;
        String type = optionType(mOptionList, index);

        // Both button and textedit rows share the button layout; an unknown type returns null.
        switch (type) {
            case "checkbox" : return makeToggleRow2(parent, index);
            case "choices" : return makeChoicesRow(parent, index);
            case "integer" : return makeIntegerRow(parent, index);
            case "string" : return makeStringRow2(parent, index);
            case "button" :
            case "textedit" : return makeButtonRow(parent, index);
            case "filepicker" : return makeFilePickerRow(parent, index);
            case "group" : return makeGroupHeader(parent, index);
        }

        return null;
    }

    private void onPickerDone(int index) {
        list_refreshItem(index);
    }

    public static void start(Fb2kMenuContext context) {
        PrefsAdvanced view = new PrefsAdvanced();
        // The default page starts with the full, unfiltered settings list.
        view.mOptionList = makeOptionList(null);
        context.pushView(view);
    }

    public static void start(Fb2kMenuContext context, long optionList, String title, String helpURL, long fnReset) {
        PrefsAdvanced view = new PrefsAdvanced();
        view.m_customOptions = true;
        view.mOptionList = optionList;
        // Add-refs the caller's handle so that the release in cleanup balances it.
        Utility.addRef(optionList);
        view.m_title = title;
        view.m_helpURL = helpURL;
        view.m_fnReset = fnReset;
        // Add-refs the reset callback the same way; cleanup releases it.
        Utility.addRef(fnReset);
        context.pushView(view);
    }

    /**
     * Shows a choices dialog tied to no row, over the main activity and with no reply callback, so
     * OK only stores the selection natively.
     */
    public static void offbandShowChoices(long choices, String prompt) {
        clearChoices();
        try {
            g_choices = new Choices();
            g_choices.m_currentChoices = choices;
            // Add-refs the caller's handle because clearing the holder later releases it.
            Utility.addRef(choices);
            g_choices.show(MainActivity.instance, prompt, null);
        } catch(Throwable e) {}
    }


    //native stuff
    private static native long makeOptionList(String search);
    /**
     * Row accessors take the list handle and a row index below getRowCount.
     */
    private static native String optionType(long options, int index);
    private static native String optionName(long options, int index);
    private static native String optionEditPrompt(long options, int index);
    private static native long integerGet(long options, int index);
    private static native void integerSet(long options, int index, long value);
    private static native String optionStyle(long options, int index);

    private static native long optionMin(long options, int index);
    private static native long optionMax(long options, int index);
    private static native long optionIncrement(long options, int index);
    private static native String optionFormatInt(long options, int index, long value);

    private static native String stringGet(long options, int index);
    private static native void stringSet(long options, int index, String value);
    private static native String stringGetDisplay(long options, int index);
    private static native String buttonText(long options, int index);
    private static native String choicesValue(long options, int index);

    private static native boolean booleanGet(long options, int index);
    private static native void booleanSet(long options, int index, boolean value);

    private static native String buttonStatus(long options, int index);
    private static native String buttonDetail(long options, int index);
    /**
     * Instance method, unlike most accessors, so native code receives this page with the press.
     */
    private native void buttonPressed(long options, int index, int code);

    /**
     * Returns a new handle that Choices.clear releases, or 0 when there are no choices.
     */
    private static native long makeChoices(long options, int index);
    private static native int choiceCount(long choices);
    private static native String getChoice(long choices, int index);
    private static native void setChoiceSelection(long choices, int choice);
    private static native int getChoiceSelection(long choices);

    /**
     * Called from cleanup only for the default settings list.
     */
    private native void advPrefsExiting();
    private native void onHelp();
}
