/*
 * Runs a library search screen backed by a native object that is created in the constructor and
 * freed in onDisposed; the list, images, clicks and context menus all query native methods by row
 * index. Every change in the search box goes straight to beginSearch with no delay. reloadData,
 * refreshItem and refreshImage redraw the whole list, a single row, or just a row's image. Rows
 * are either section headers or browse items, each with its own layout, and images are requested
 * at the height of the image view. A context menu keeps a native track handle in
 * mContextMenuTracks, which is freed when the next menu is built or on disposal.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public final class SearchNSI extends NavStackItemList
{
    private long mNativeObj = 0;
    
    long getNativeObj() { return mNativeObj; }
    
    /**
     * Nothing is pushed when CanSearch returns false.
     */
    public static void Start(Fb2kMenuContext context)
    {
        if (CanSearch())
        {
            context.pushView(new SearchNSI());
        }        
    }
    SearchNSI()
    {
        mNativeObj = initNativeObj();
    }
    void reloadData() { list_reloadData(); }
    void refreshItem(int index) { list_refreshItem(index); }
    /**
     * Only rows on screen have a view; off-screen rows are skipped and get their image later, when
     * list_getView binds them.
     */
    void refreshImage(int index)
    {
        View view = list_itemViewAt(index);
        if (view != null) refreshImageInView(view, index);
    }
    
    public void refreshImageInView(View view, int index)
    {
        // Requests a square image as tall as the view; a view that has not been laid out yet
        // reports a height of 0, and that 0 is what gets passed.
        ImageView imageView = (ImageView)( view.findViewById(R.id.imageView) );
        if (imageView != null)
        {
            float size = imageView.getHeight();
            Bitmap image = itemImage(index, size, size);
            imageView.setImageBitmap(image);
            // A null image hides the view instead of leaving an empty slot.
            imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
        }
    }


    
    /**
     * Returns "<error>" in place of a null native text, so the row never shows blank or null text.
     */
    private String itemText(int idx)
    {
        String val = itemText2(idx);
        if (val == null) val = "<error>";        
        return val;
    }
    /**
     * Kept across view rebuilds so the search box can be refilled; null means nothing has been
     * typed yet.
     */
    private String m_lastSearch = null;
    
    /**
     * Native track handle for the open context menu, or zero when there is none.
     */
    private long mContextMenuTracks = 0;
    
    public void onDisposed()
    {
        super.onDisposed();
        // The zero check keeps a second onDisposed from disposing the native object twice.
        if (mNativeObj != 0)
        {
            disposeNativeObj(mNativeObj);
            mNativeObj = 0;
        }
        Utility.release(mContextMenuTracks);
        mContextMenuTracks = 0;
    }

    protected Adapter headerItems() 
    {
        HeaderBuilder hb = headerBuilder("Search");
        return hb.build();
    }
    
    protected void onViewCreated()
    {
        super.onViewCreated();
        
        Utility.applyColorsToDialog( mRootView );
        
        // Fb2kList
        {
            AbsListView list = ((AbsListView)(mRootView.findViewById(R.id.listView)));
            // Clears the image on recycled rows, so a reused row never shows the previous item's
            // picture before refreshImageInView runs.
            list.setRecyclerListener((v) -> 
            {
                ImageView img = (ImageView)(v.findViewById(R.id.imageView));
                if (img != null) img.setImageBitmap(null);
            });
            list.setOnCreateContextMenuListener((menu, view, menuInfoUncast)->
            {
                SearchNSI.this.createContextMenu(menu, view, menuInfoUncast);
            });
        }
        
        // Search box
        {
            EditText search = searchBox();
            // The text is restored before the watcher is added, so restoring it does not start a
            // search.
            if (m_lastSearch != null) search.setText( m_lastSearch );
            search.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    String str = s.toString();
                    m_lastSearch = str;
                    // The search starts on every keystroke; there is no debounce here.
                    SearchNSI.this.beginSearch(str);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {}
            });
            // Focus is requested before the focus listener is attached, so this first focus does
            // not trigger toggleKeyboard.
            search.requestFocus();
            search.setOnFocusChangeListener((view, hasFocus) -> {
                toggleKeyboard(view, hasFocus);
            });
        }
    }
    
    private EditText searchBox()
    {
        return mRootView != null ? (EditText)( mRootView.findViewById(R.id.searchBox) ) : null;
    }
    
    /**
     * Looks up the search box itself and does nothing when the view has not been built.
     */
    private void toggleKeyboard(boolean opened)
    {
        EditText field = searchBox();
        if (field != null)
        {
            toggleKeyboard(field, opened);
        }
    }
    
    private void toggleKeyboard(View view, boolean opened)
    {
        // Any failure, such as a missing activity, is swallowed and leaves the keyboard as it was.
        try 
        {
            // Show or hide soft keyboard.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (opened)
            {
                inputManager.showSoftInput(view, 0);
            }
            else
            {
                inputManager.hideSoftInputFromWindow (view.getWindowToken(), 0);
            }
        }
        catch (Throwable t) {}
    }
    

    protected int list_getCount() { return itemCount(); }
    protected View list_getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        boolean header = itemIsSectionHeader(position);
        int resID = header ? R.layout.item_sectionheader : R.layout.item_browse;
        // convertView is reused only if its id matches the root id of the required layout, so a
        // header row is never reused as a browse row or the reverse.
        View rootView = (convertView != null && convertView.getId() == BrowseItem.rootViewID(resID)) ? convertView : null;
        if (rootView == null) rootView = inflater.inflate(resID, parent, false);
        
        if (header)
        {
            TextView text1 = (TextView)( rootView.findViewById(R.id.textView) );
            text1.setText( itemText(position) );
            // The header background is always themed; the text colour is themed only when system
            // colours are not preferred.
            rootView.setBackgroundColor(Utility.themeGroupHeaderBackgroundColor);
            if (!Utility.preferSystemColors) text1.setTextColor(Utility.themeTextColor);
        }
        else
        {
            TextView title = (TextView)(rootView.findViewById(R.id.title));
            title.setText( itemText(position) );
            if (!Utility.preferSystemColors)
            {
                title.setTextColor( Utility.themeTextColor );
                rootView.setBackgroundColor(Utility.themeBackgroundColor);
            }

            // The prefix and check mark are always hidden, and the disclosure arrow is shown only
            // for folders.
            rootView.findViewById(R.id.titlePrefix).setVisibility(View.GONE);
            rootView.findViewById(R.id.disclosureImage).setVisibility(itemIsFolder(position) ? View.VISIBLE : View.GONE );
			rootView.findViewById(R.id.checkMarkImage).setVisibility(View.GONE);

            refreshImageInView(rootView, position);
        }         
        
        Utility.applyColorsToRow( rootView );
        
        return rootView;
    }
    
    /**
     * Forwards the first visible row and the visible row count to native code.
     */
    protected void list_trimVisibility(int first, int count) { trimVisibility(first, count); }

    protected void list_itemClicked(int index, View view)
    {
        // Hides the keyboard before the native side handles the click.
        toggleKeyboard(false);
        itemClicked(index, new Fb2kMenuContext(this));
    }
    
    private void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoUncast)
    {
        // The previous menu's handle is released first, so at most one track handle is held at a
        // time.
        Utility.release(mContextMenuTracks); mContextMenuTracks = 0;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoUncast;
        // Positions at or beyond the native item count get no menu.
        if (menuInfo.position < itemCount())
        {
            mContextMenuTracks = itemTracks(menuInfo.position);
            Utility.prepareContextMenu(menu, mContextMenuTracks, itemText(menuInfo.position), new Fb2kMenuContext(this), null);
        }
    }

    public static native boolean CanSearch();
    @Override protected int getViewResource() { return R.layout.search; }
    private native long initNativeObj();
    private native void disposeNativeObj(long obj);

    private native void beginSearch(String text);
    private native int itemCount();
    private native String itemText2(int idx);
    private native boolean itemIsSectionHeader(int idx);
    private native boolean itemIsFolder(int idx);
    private native Bitmap itemImage(int idx, float wantWidth, float wantHeight);
    private native void itemClicked(int idx, Object parent);
    private native long itemTracks(int idx);
    private native void trimVisibility(int first, int count);
}
