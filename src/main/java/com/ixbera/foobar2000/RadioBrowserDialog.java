/*
 * Shows a radio station search screen whose data and actions live in a native object; m_native
 * holds its handle and every query, result lookup and action passes that handle to a native
 * method. Typing restarts a 0.2-second one-shot timer, and only when the timer fires is the
 * current text sent to onSearchNative, so a burst of keystrokes produces a single search. The
 * results list reads the count, names and logo of each row from the native side every time a row
 * is drawn, and newResults only tells the adapter to redraw. Clicking an item either runs that
 * item's follow-up query or plays it. onDisposed stops the timer and releases the handle, leaving
 * it at zero.
 */
package com.ixbera.foobar2000;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public final class RadioBrowserDialog extends NavStackItemLite
{
    /**
     * Handle to the native object; it is zero after onDisposed, and every wrapper below passes it
     * unchecked.
     */
    private long m_native;
    /**
     * Latest search text. It lets a rebuilt view refill the search box, and kickSearch reads it
     * when the timer fires.
     */
    private String m_search;
    /**
     * Pending debounce timer started by onSearch, or null when no search is scheduled.
     */
    private Utility.Timer m_timer;

    RadioBrowserDialog()
    {
        // The native object has to exist before currentSearchNative below, which needs its handle.
        m_native = createNative();
        m_search = "";
        m_resultsAdapter = null;
        // Replaces the empty default with the search the native side already holds, so the box
        // shows that text when the view is built.
        m_search = currentSearchNative(m_native);
    }
    
    public static void start(Fb2kMenuContext context)
    {
        context.pushView(new RadioBrowserDialog());
    }

    protected Adapter headerItems()
    {
        HeaderBuilder hb = headerBuilder("Radio Search");
        hb.addButton(R.layout.header_bookmarks, (view) ->
        {
            openBookmarks();
        });
        return hb.build();
    }
    
    protected void onViewCreated()
    {
        Utility.applyColorsToDialog(mRootView);
        
        EditText edit = (EditText) (mRootView.findViewById(R.id.radiobrowser_search));
        // The text is set before the watcher is added, so restoring it does not start a new
        // search.
        edit.setText(m_search);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit goes through the debounce in onSearch rather than searching directly.
                onSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
                
        // Results
        if (m_resultsAdapter == null)
        {
            // The adapter is created only once; later calls to onViewCreated reuse it, so the list
            // stays bound to the same source across view rebuilds.
            m_resultsAdapter = new AdapterLite(new AdapterLite.Source()
            {
                @Override
                public int getCount()
                {
                    return resultCount();
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    // A fresh row is inflated every time and convertView is ignored, so nothing
                    // from a recycled row carries over into this one.
                    View rootView = getActivity().getLayoutInflater().inflate(R.layout.radio_browser_item, parent, false);
                    Utility.applyColorsToRow(rootView);

                    (((TextView) rootView.findViewById(R.id.text))).setText(resultName(position, 0));
                    (((TextView) rootView.findViewById(R.id.subText))).setText(resultName(position, 1));
                    
                    ImageView imageView = rootView.findViewById(R.id.image);
                    // Clears any earlier bitmap before the logo loads; rows whose logo is null or
                    // empty stay blank.
                    imageView.setImageBitmap(null);
                    
                    String logo = resultLogo(position);
                    if (logo != null && logo.length() > 0) Utility.LoadImageToView(imageView, logo);

                    return rootView;
                }
            });
        }
            
        {
            ListView list = mRootView.findViewById(R.id.radiobrowser_results);
            list.setAdapter(m_resultsAdapter);
            // See itemClicked: the click either starts a new search or plays the station.
            list.setOnItemClickListener((adapterView, view, position, intent) -> {
                 itemClicked(position);
            });
            
            list.setOnCreateContextMenuListener((menu, view, menuInfoUncast)->
            {
                RadioBrowserDialog.this.createContextMenu(menu, view, menuInfoUncast);
            });
        }
        
        // Credits
        {
            TextView credits = (TextView)(mRootView.findViewById(R.id.radio_browser_link));
            credits.setClickable(true);
            credits.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml turns the anchor into a link span, and the LinkMovementMethod set
            // above makes it respond to taps.
            credits.setText(Html.fromHtml("Powered by <a href=\"" + "https://www.radio-browser.info" + "\">radio-browser</a>"));
        }
    }

    private void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoUncast)
    {
        // The menu position is the row index in the adapter, which is also the native item index.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoUncast;
        // Items that lead to another search get no context menu
        if (itemQuery(menuInfo.position) != null) return;
        // Every menu entry acts on the position captured when the menu was built.
        menu.add("Play").setOnMenuItemClickListener((item) -> {
            playThis(menuInfo.position);
            return true;
        });
        menu.add("Play on...").setOnMenuItemClickListener((item) -> {
            startPlayOn(menuInfo.position);
            return true;
        });
        menu.add("Bookmark").setOnMenuItemClickListener((item) -> {
            bookmarkThis(menuInfo.position);
            return true;
        });
        menu.add("Station Details").setOnMenuItemClickListener((item) -> {
            openDetails(menuInfo.position);
            return true;
        });
        menu.add("Home Page").setOnMenuItemClickListener((item) -> {
            openHomePage(menuInfo.position);
            return true;
        });
    }
    
    private void openBookmarks()
    {
        // The context is created with setSwitchToView(true) before it is handed to the native
        // bookmarks code.
        Fb2kMenuContext context = new Fb2kMenuContext(this);
        context.setSwitchToView(true);
        openBookmarksN(context);
    }
    private native void openBookmarksN(Object context);
    
    void bookmarkThis(int idx) { bookmarkThisNative(m_native, idx); }
    /**
     * Stores the query, shows it in the box and searches at once. Because setText also fires the
     * watcher, one more debounced search of the same text is scheduled 0.2 s later.
     */
    private void searchThis(String text)
    {
        m_search = text;
        ((EditText) (mRootView.findViewById(R.id.radiobrowser_search))).setText(text);
        kickSearch();
    }
    /**
     * A non-null itemQuery marks an item that opens another search instead of a station; the same
     * test suppresses the context menu for such items.
     */
    private void itemClicked(int idx)
    {
        String query = itemQuery(idx);
        if (query != null)
        {
            searchThis(query);
        }
        else
        {
            playThis(idx);
        }
    }
    private void playThis(int idx) { playThisNative(m_native, idx); }
    void startPlayOn(int idx) { startPlayOnNative(m_native, idx);  }
    void openDetails(int idx) { openDetailsNative(m_native, idx); }
    void openHomePage(int idx) { openHomePageNative(m_native, idx); }
    String itemQuery(int idx) { return itemQueryNative(m_native, idx); }
    
    /**
     * Each keystroke cancels the pending timer and starts a new 0.2-second one. For example,
     * typing "jazz" quickly calls this four times, but only the last timer fires, sending "jazz"
     * once.
     */
    private void onSearch(String text)
    {
        m_search = text;
        killTimer();
        m_timer = new Utility.Timer();
        m_timer.setOnce(0.2, this::kickSearch);
    }
    
    /**
     * Does nothing when no timer is pending. It runs before each new timer is started and on
     * disposal.
     */
    private void killTimer()
    {
        if (m_timer != null)
        {
            m_timer.clear();
            m_timer = null;
        }
    }
    
    /**
     * Sends m_search as it is when the timer fires, not as it was when the timer was scheduled.
     */
    private void kickSearch()
    {
        onSearchNative(m_native, m_search);
    }
    
    private int resultCount() { return resultCountNative(m_native); }
    /**
     * The code argument selects which text to return: getView passes 0 for the main line and 1 for
     * the sub line.
     */
    private String resultName(int idx, int code) { return resultNameNative(m_native, idx, code); }
    private String resultLogo(int idx) { return resultLogoNative(m_native, idx); }

    /**
     * Redraws the list from the native data and does nothing before the adapter has been created.
     */
    private void newResults()
    {
        if (m_resultsAdapter != null)
        {
            m_resultsAdapter.notifyDataSetChanged();
        }
    }

    private AdapterLite m_resultsAdapter;
    
    @Override protected int getViewResource() { return R.layout.radio_browser; }

    public long getNativeObj() { return m_native; }
    native long createNative();
    private native void onSearchNative(long obj, String search);
    private native void playThisNative(long obj, int position);
    private native void startPlayOnNative(long obj, int position);
    private native void openDetailsNative(long obj, int position);
    private native void bookmarkThisNative(long obj, int position);
    private native void openHomePageNative(long obj, int position);
    private native String itemQueryNative(long ch, int idx);

    private native String currentSearchNative(long obj);
    private native int resultCountNative(long obj);
    private native String resultNameNative(long obj, int idx, int code);
    private native String resultLogoNative(long obj, int idx);
    
    /**
     * The timer is killed before the handle is released, so a pending kickSearch cannot fire
     * against a released object.
     */
    @Override public void onDisposed()
    {
        super.onDisposed();
        killTimer();
        Utility.release(m_native);
        m_native = 0;        
    }
}
