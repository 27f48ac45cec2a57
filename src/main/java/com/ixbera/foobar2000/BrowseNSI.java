/*
 * Backs one browse screen, shown as a list or a grid. Its items, title, header and footer buttons,
 * icons, album art and saved scroll position all come from a native object held in mObj. The Java
 * side builds the row views and passes user actions back to that native object. Native code pushes
 * changes through newData, itemChanged and itemImageChanged. These rebuild or refresh the
 * pre-built mItems array and then reload the adapter. Reorder mode swaps every row for an
 * up/down/delete row, and each move goes through swapItemsN. Once onDisposed runs, mObj is zero
 * and every native call guarded by that check is skipped.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

//! Music browsing support (controller hooks to native)
public final class BrowseNSI extends NavStackItemList implements ScaleGestureDetector.OnScaleGestureListener {
    //! Used to implement album-art-only view; updated with gridViewPictureOnlyRefresh().
    boolean m_gridViewPictureOnly = false;
    //! True if displaying in grid.
    boolean m_gridView = false;
    //! We use pre-constructed objects for the items, not BaseAdapter.
    private BrowseItemBase[] mItems = null;
    /**
     * Never null after the constructor. It is the header label and is replaced only by
     * changeViewProperties.
     */
    private String mTitle = null;
    //! True if user is actively reordering the items by drag-dropping.
    private boolean mReordering = false;
    //! Used for clean reloads of data.
    private final TreeMap<Long, BrowseItemBase> mReuseItems = new TreeMap<>();
    //! Used for clean reloads of data.
    private final TreeMap<String, BrowseItemSeparator> mReuseSeparators = new TreeMap<>();
    //! Used to restore selection when reloading items. Updated by OnItemSelectedListener,
    //! set to -1 when the selection is cleared or the data is reloaded.
    int m_restoreItemSelected = -1;
    //! Creation time; used to ignore button clicks right after creation.
    private final long m_timeInit = System.currentTimeMillis();
    //! Magic to not reuse old views when moving elements in currently visible range.
    private boolean inSwapItemsFromDrag = false;
    //! Current zooming state; onScaleBegin / End
    private boolean m_zooming = false;
    /*! Pointer to native-side object. Native code can call methods with this named convention
        <li>itemChanged
        <li>itemImageChanged
        <li>newData
     */
    private long mObj;
    /**
     * Row ids come from each item's getItemId, so they stay the same across reloads.
     */
    @Override protected boolean list_hasStableIds() {return true;}

    /**
     * A null title becomes an empty string. All fields are set before initialize hands the native
     * pointer over.
     */
    BrowseNSI(long obj, String title, boolean gridView) {
        if (title == null) {
            title = "";
        }
        m_gridView = gridView;
        mTitle = title;
        mObj = obj;
        // Reads config key UI.albumsGridViewImageOnly, which defaults to false.
        m_gridViewPictureOnly = gridViewPictureOnlyRefreshGet();
        initialize(obj);

    }
    private native void initialize(long obj);
    //! Returns pointer to native object. Native code can be reached using this pointer.
    private long getNativeObj() {return mObj;}
    public String getTitle() {return mTitle;}

    private native long getScrollPosition(long obj);

    @Override public void onHidden() {
        super.onHidden();
        onHiddenN(mObj);
    }
    @Override public void onShown() {
        super.onShown();
        onShownN(mObj);
    }
    /**
     * Native dispose runs once: mObj is zeroed right after, so a second call skips it.
     */
    @Override public void onDisposed() {
        super.onDisposed();
        if (mObj != 0) {
            onDisposedN(mObj); mObj = 0;
        }
        if (mItems != null) {
            disposeItems(mItems); mItems = null;
            // With mItems now null, the reload makes list_getCount report zero rows.
            reloadData();
        }
    }
    private static native void onShownN(long obj);
    private static native void onHiddenN(long obj);
    private native void trimVisibilityN(long obj, int first, int count);
    private native void onDisposedN(long obj);
    private native BrowseItemBase[] makeItems(long obj, boolean canUseObsoleteObjects);

    private View viewForItem(int position) {
        return Utility.listGetItemView(getListView(), position);
    }
    /**
     * Returns false when the row has no view, for example when it is scrolled off screen, and also
     * when the list is gone.
     */
    private boolean isFullyVisible(int position) {
        final View view = viewForItem(position);
        if (view == null) return false;
        final AbsListView list = getListView();
        if (list == null) return false;
        return view.getTop() >= 0 && view.getBottom() <= list.getHeight();
    }
    /**
     * Records the position so selection can be restored later. On TV with an existing selection,
     * it scrolls only when the row is not fully visible and then selects 300 ms later. In every
     * other case it only smooth-scrolls. Positions at or beyond the item count are ignored, and
     * any exception is swallowed.
     */
    private void itemEnsureVisible(final int position) {
        try {
            if (mItems != null && position < mItems.length) {
                final AbsListView list = getListView();
                if (list != null) {
                    m_restoreItemSelected = position;
                    if (Utility.isAndroidTV() && list.getSelectedItemPosition() != -1) {
                        if (!isFullyVisible(position)) {
                            list.smoothScrollToPosition(position);
                            // Select after the scroll animation so the list does not jump back.
                            list.postDelayed(() -> selectWithoutScrolling(position), 300);
                        }
                    } else {
                        list.smoothScrollToPosition(position);
                    }
                }
            }
        } catch (Throwable e) {}
    }
    /**
     * Keeps the row at its current top offset so selecting it does not move it. Does nothing if
     * the row still has no view.
     */
    private void selectWithoutScrolling(int position) {
        final AbsListView list = getListView();
        final View view = viewForItem(position);
        if (view != null) list.setSelectionFromTop(position, view.getTop());
    }
    /**
     * Updates only a row that currently has a view. An off-screen row gets its image the next time
     * getView builds it.
     */
    private void itemImageChanged(int position) {
        if (mItems != null && position < mItems.length) {
            final View view = list_itemViewAt(position);
            if (view != null) mItems[position].updateImageInView(view, position);
        }
    }
    /**
     * Drops the item's cached state first so the row refresh rebuilds it from current data.
     */
    private void itemChanged(int position) {
        if (mItems != null && position < mItems.length) {
            mItems[position].invalidate();
            list_refreshItem(position);
        }
    }
    /**
     * Removing the entry means each old object can be handed back at most once per reload.
     */
    private BrowseItemBase tryReuseItem(long obj) {return mReuseItems.remove(obj);}
    private BrowseItemBase tryReuseSeparator(String title) {return mReuseSeparators.remove(title);}

    /**
     * Each of these forwards to native with mObj first and, where present, the item's own native
     * pointer second.
     */
    void itemDelete2(long caller) {itemDelete2N(mObj, caller);}
    private native void itemDelete2N(long obj, long caller);
    boolean itemWillGetIcon(int position) {return itemWillGetIconN(mObj, position);}
    Bitmap itemGetIcon(long obj, int position, int width, int height) {return itemGetIconN(mObj, obj, position, width, height);}
    private native Bitmap itemGetIconN(long obj, long obj2, int position, int width, int height);
    private native boolean itemWillGetIconN(long obj, int position);
    Bitmap itemGetAlbumArt(long obj, int position, int width, int height) {return itemGetAlbumArtN(mObj, obj, position, width, height);}
    private native Bitmap itemGetAlbumArtN(long obj, long obj2, int position, int width, int height);
    @Override protected int list_getCount() {
        if (mItems == null) return 0;
        return mItems.length;
    }
    /**
     * Returns null when there are no items or the position is past the end.
     */
    @Override protected View list_getView(int position, View convertView, ViewGroup parent) {
        if (mItems == null) return null;
        if (position >= mItems.length) {
            return null;
        }
        final BrowseItemBase item = mItems[position];
        if (mReordering) return getReorderView(item, convertView, parent, position);
        return item.getView(getActivity(), convertView, parent, position);
    }
    /**
     * Reuses the recycled view only if it is an item_reorder row. Listeners are rebound on every
     * call because a recycled row may now stand for a different position.
     */
    private View getReorderView(BrowseItemBase item, View originalView, ViewGroup parent, final int position) {
        View view = originalView;
        if (view == null || view.getId() != R.id.item_reorder) view = null;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_reorder, parent, false);
        }

        View btn = view.findViewById(R.id.btnDelete);
        if (btn != null) {
            btn.setVisibility(item.canDelete() ? View.VISIBLE : View.GONE);
            btn.setOnClickListener((v)->onItemDeleteFromReorder(item, position));
        }
        btn = view.findViewById(R.id.btnDown);
        if (btn != null) {
            // Disabled on the last row: with 5 items at position 4, 4+1<5 is false.
            btn.setEnabled(position + 1 < list_getCount());
            btn.setOnClickListener(v -> onItemMoveDown(position));
        }
        btn = view.findViewById(R.id.btnUp);
        if (btn != null) {
            btn.setEnabled(position > 0);
            btn.setOnClickListener(v -> onItemMoveUp(position));
        }
        TextView t = view.findViewById(R.id.title);
        if (t != null) t.setText(item.getTitle());
        return view;
    }
    /**
     * Unlike list_swapItems, this neither sets inSwapItemsFromDrag nor touches mItems; only native
     * is asked to swap.
     */
    private void onItemMoveDown(int position) {
        if (position + 1 < list_getCount()) swapItemsN(mObj, position, position + 1);
    }
    private void onItemMoveUp(int position) {
        if (position > 0) swapItemsN(mObj, position - 1, position);
    }
    /**
     * Deletion is left to the item itself.
     */
    private void onItemDeleteFromReorder(BrowseItemBase item, int position) {item.requestDelete();}
    //! Ignores button clicks right after creation.
    private boolean canClickButton() {return System.currentTimeMillis() - m_timeInit > 250;}
    private void endReorder(View view) {reorderToggled(false);}
    /**
     * Requires a non-empty list and the 250 ms guard. The drag hint toast is skipped on TV.
     */
    private void beginReorder(View view) {
        if (mItems != null && mItems.length != 0 && canClickButton()) {
            reorderToggled(true);
            if (!Utility.isAndroidTV()) Utility.toastMessage("Long-tap an item to begin dragging", true);
        }
    }

    /**
     * Items are loaded on first creation, before super.onViewCreated. The selection restore below
     * reads mItems.length.
     */
    @Override protected void onViewCreated() {
        if (mItems == null) {
            newData(false);
        }
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        AbsListView list = mRootView.findViewById(R.id.listView);
        if (list instanceof ListView) {
            //DPAD user support; let user tab through items and open them with dpad_center.
            ((ListView)list).setItemsCanFocus(true);
        }
        if (list instanceof ReorderingListView) {
            ((ReorderingListView) list).m_ScaleGestureDetector = new ScaleGestureDetector(getActivity(), this);
        }
        list.requestFocus();
        final int restoreItemSelected = m_restoreItemSelected;
        // Restores only an in-range saved selection. A value of -1 from a reload or cleared
        // selection is skipped.
        if (restoreItemSelected >= 0 && restoreItemSelected < mItems.length) {
            list.setSelection(restoreItemSelected);
        }
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_restoreItemSelected = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                m_restoreItemSelected = -1;
            }
        });
        // Clears the bitmap of a recycled row so it does not keep showing old art.
        list.setRecyclerListener(view -> {
            ImageView iv = view.findViewById(R.id.imageView);
            if (iv != null) iv.setImageBitmap(null);
        });
        list.setOnCreateContextMenuListener(this::createContextMenu);
        refreshButtonVisibility();
        // Builds one Button per native footer name. A click passes that name to native through a
        // single shared menu context.
        final String[] footerButtonNames = footerButtonNames();
        if (footerButtonNames != null && footerButtonNames.length > 0) {
            Fb2kMenuContext ctx = new Fb2kMenuContext(this);
            getFooterView().setAdapter(new AdapterFixed(footerButtonNames.length, (position, convertView, parent) -> {
                Button button = new Button(getActivity());
                final String name = footerButtonNames[position];
                button.setText(name);
                button.setOnClickListener(v -> BrowseNSI.this.footerButtonHook(name, ctx));
                return button;
            }));
        }
    }
    private native boolean footerButtonHook(String name, Fb2kMenuContext ctx);
    private native String[] footerButtonNames();
    /**
     * Both header handlers apply the creation guard before passing their fixed name to native.
     */
    private void onButtonHelp(View btn) {
        if (!canClickButton()) return;
        headerButtonHook("help", new Fb2kMenuContext(this));
    }

    private void onButtonAdd(View btn) {
        if (!canClickButton()) return;
        headerButtonHook("add", new Fb2kMenuContext(this));
    }
    private native boolean headerButtonHook(String name, Fb2kMenuContext ctx);

    /**
     * Does nothing when the state is unchanged. Otherwise it reloads so getView switches between
     * normal and reorder rows, and redraws the header if a view exists.
     */
    private void reorderToggled(boolean newReorderingState) {
        if (newReorderingState != mReordering) {
            mReordering = newReorderingState;
            list_reloadData();
            if (mRootView != null) refreshButtonVisibility();
        }
    }
    private native String[] headerButtonNames();
    /**
     * Rebuilds the header from the native name list. While reordering, only the end button is
     * shown. Tools appears only when no tools-root browser is on the main stack.
     */
    void refreshButtonVisibility() {
        if (mRootView == null) return;
        final List<String> buttons = Arrays.asList(headerButtonNames());
        boolean reorderEnabled = buttons.contains("reorder");
        final HeaderBuilder builder = headerBuilder();
        builder.addLabel(mTitle);
        if (mReordering) {
            builder.addButton(R.layout.header_edit_end, this::endReorder);
        } else {
            if (reorderEnabled) builder.addButton(R.layout.header_edit, this::beginReorder);
            if (buttons.contains("search")) builder.addButton(R.layout.header_search, this::launchSearch);
            if (buttons.contains("tools") && findToolsRoot() == null) builder.addButton(R.layout.header_tools, this::showTools);
            if (buttons.contains("add")) builder.addButton(R.layout.header_add, this::onButtonAdd);
            if (buttons.contains("help")) builder.addHelp(this::onButtonHelp);
        }
        setHeaderItems(builder.build());
    }
    /**
     * Native handles tools first. If it returns false, the generic tools root is shown.
     */
    private void showTools(View view) {
        if (!canClickButton()) return;
        Fb2kMenuContext ctx = new Fb2kMenuContext(this);
        if (!headerButtonHook("tools", ctx)) Utility.showToolsRoot(ctx);
    }
    /**
     * Same pattern: native search hook first, then SearchNSI as the fallback.
     */
    private void launchSearch(View view) {
        if (!canClickButton()) return;
        Fb2kMenuContext ctx = new Fb2kMenuContext(this);
        if (!headerButtonHook("search", ctx)) SearchNSI.Start(ctx);
    }
    /**
     * The child view index is the adapter position minus the first visible position, e.g. position
     * 12 with first visible 10 uses child 2.
     */
    private void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView<?> list = (AdapterView<?>)v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        if (info.position < mItems.length) {
            final BrowseItemBase item = mItems[info.position];
            final int first = list.getFirstVisiblePosition();
            item.prepareContextMenu(menu, list, list.getChildAt(info.position - first));
        }
    }
    /**
     * There are three cases. A BrowseItem with clickShowsMenu opens the context menu on its row.
     * An album header opens the item after it, e.g. a header at 3 opens item 4; a header in last
     * place opens itself. Anything else opens itself.
     */
    @Override protected void list_itemClicked(int position, View view) {
        if (mItems == null || position < 0 || position >= mItems.length) return;
        final BrowseItemBase item = mItems[position];
        if (item instanceof BrowseItem && ((BrowseItem)item).clickShowsMenu()) {
            View actual = list_itemViewAt(position);
            actual.showContextMenu();
        } else if (item instanceof BrowseItemAlbumHeader && position + 1 < mItems.length) {
            mItems[position + 1].open(new Fb2kMenuContext(mStack.get(), this));
        } else {
            item.open(new Fb2kMenuContext(mStack.get(), this));
        }
    }
    /**
     * Only enabled BrowseItem rows and album headers are clickable; separators and other item
     * types are not.
     */
    @Override protected boolean list_itemClickable(int position) {
        if (mItems == null || position < 0 || position >= mItems.length) return false;
        final BrowseItemBase item = mItems[position];
        if (item instanceof BrowseItem) {
            return !((BrowseItem)item).isDisabled();
        } else if (item instanceof BrowseItemAlbumHeader) {
            return true;
        }
        return false;
    }

    /**
     * Scroll position is kept on the native side and only while the native object is alive.
     */
    @Override protected void list_saveScrollPosition() {
        if (mObj != 0) {
            long scrollPos = list_currentScrollPosition();
            setScrollPosition(mObj, scrollPos);
        }
    }
    private native void setScrollPosition(long obj, long position);
    @Override protected long list_initialScrollPosition() {
        return getScrollPosition(mObj);
    }
    @Override protected void list_trimVisibility(int first, int count) {
        if (mObj != 0) trimVisibilityN(mObj, first, count);
    }


    //! Releases all items in the array.
    private static void disposeItems(BrowseItemBase[] arr) {if (arr != null) for (BrowseItemBase obj : arr) obj.release();}
    //! Reloads list of items from native code.
    private void newData(boolean reuse) {
        // Ignored during a drag swap because list_swapItems already keeps the array in step.
        if (inSwapItemsFromDrag) return;
        final BrowseItemBase[] oldArray = mItems;
        if (reuse && oldArray != null) {
            for (BrowseItemBase item : oldArray) {
                if (item instanceof BrowseItem) {
                    final BrowseItem temp = (BrowseItem) item;
                    mReuseItems.put(temp.getNativeObj(), temp);
                } else if (item instanceof BrowseItemAlbumHeader) {
                    final BrowseItemAlbumHeader temp = (BrowseItemAlbumHeader) item;
                    mReuseItems.put(temp.getNativeObj(), temp);
                } else if (item instanceof BrowseItemSeparator) {
                    final BrowseItemSeparator temp = (BrowseItemSeparator) item;
                    mReuseSeparators.put(temp.getTitle(), temp);
                }
            }
        }
        mItems = makeItems(mObj, reuse);
        for (BrowseItemBase item : mItems) item.setOwner(this);
        for (BrowseItemBase item : mReuseItems.values()) {
            item.release();
        } mReuseItems.clear();
        mReuseSeparators.clear();
        reloadData();
    }
    /** Reloads adapter (after reordering list etc). Does not recall makeItems.
     *  Used by source reordering.
     */
    private void reloadData() {
        // A reload invalidates positions, so the saved selection is dropped.
        m_restoreItemSelected = -1;
        list_reloadData();
    }
    /**
     * Reloads only when the config value actually changed.
     */
    private void gridViewPictureOnlyRefresh() {
        final boolean value = gridViewPictureOnlyRefreshGet();
        if (m_gridViewPictureOnly != value) {
            m_gridViewPictureOnly = value;
            reloadData();
        }
    }
    private static boolean gridViewPictureOnlyRefreshGet() {
        return Utility.getConfigBool("UI.albumsGridViewImageOnly", false);
    }
    /**
     * The grid flag picks the layout. changeViewProperties calls reloadView when the flag changes.
     */
    @Override protected int getViewResource() {
        if (m_gridView) {
            return R.layout.fragment_browse_grid;
        }
        return R.layout.fragment_browse;
    }
    /**
     * Forces the list view to exist, then scrolls to the native-saved position. Failures are
     * ignored.
     */
    private void restoreScrollPos() {try{
        list_listView(); list_scrollHere(list_initialScrollPosition());}catch (Exception e) {}}
    public boolean isSimpleList() {return isSimpleListN(mObj);} private native boolean isSimpleListN(long obj);
    public boolean isToolsRoot() {return isToolsRootN(mObj);} private native boolean isToolsRootN(long obj);
    /** Called by native code; not intended for invocation from Java code otherwise. */
    private void beginRename (int index, String value) {
        if (mItems != null) {
            final BrowseItemBase item = mItems[index];
            if (item instanceof BrowseItem) {
                ((BrowseItem) item).beginRename(list_itemViewAt(index), value);
            }
        }
    }
    private native void swapItemsN(long obj, int idx1, int idx2);
    @Override protected boolean list_canReorder() {
        return mReordering;
    }
    /**
     * The flag stops newData from rebuilding during the native swap. The Java array is then
     * swapped to match, e.g. swapping 2 and 3 exchanges those two entries before the reload.
     */
    @Override protected void list_swapItems(int idx1, int idx2) {
        if (mItems == null) return;
        inSwapItemsFromDrag = true;
        swapItemsN(mObj, idx1, idx2);
        inSwapItemsFromDrag = false;
        BrowseItemBase temp = mItems[idx1];
        mItems[idx1] = mItems[idx2];
        mItems[idx2] = temp;
        reloadData();
    }
    /**
     * Returns 0 when there are no items or the position is out of range.
     */
    @Override protected long list_getItemId(int position) {
        if (mItems == null) return 0;
        if (position < 0 || position >= mItems.length) return 0;
        return mItems[position].getItemId();
    }
    /** Switches between grid and list view and/or changes the title. */
    private void changeViewProperties(boolean isGrid, String displayText) {
        if (m_gridView == isGrid && displayText == null) return;
        if (displayText != null) mTitle = displayText;
        if (m_gridView != isGrid) {
            m_gridView = isGrid;
            reloadData();
        }
        reloadView();
    }
    /** Returns true if a pinch at the given point hits an album header. */
    private boolean zoomHitTest(float x, float y) {
        return itemAtPoint(x,y) instanceof BrowseItemAlbumHeader;
    }
    /**
     * Checks each visible row's bounds against the point and returns the first match. Returns null
     * when nothing matches.
     */
    private BrowseItemBase itemAtPoint(float x, float y) {
        final AbsListView list = list_listView();
        int index = list.getFirstVisiblePosition();
        final int last = list.getLastVisiblePosition();
        while(index <= last && index < mItems.length) {
            final View view = viewForItem(index);
            if (view != null && x >= view.getLeft() && x <= view.getRight() && y >= view.getTop() && y <= view.getBottom()) {
                return mItems[index];
            }
            ++index;
        }
        return null;
    }

    /**
     * A pinch on an album header opens the picture viewer for that header's tracks.
     */
    private void zoomHere(float x, float y) {
        if (mItems == null) return;
        final BrowseItemBase item = itemAtPoint(x,y);
        if (item instanceof BrowseItemAlbumHeader) {
            final BrowseItemAlbumHeader header = (BrowseItemAlbumHeader)item;
            Utility.openPicViewer(new Fb2kMenuContext(this), header.mAlbumTracks);
        }
    }
    /**
     * Acts at most once per gesture. It fires only on an outward pinch (factor above 1), and
     * clearing m_zooming stops repeats.
     */
    @Override public boolean onScale(ScaleGestureDetector detector) {
        if (m_zooming) {
            if (detector.getScaleFactor() > 1.0f) {
                m_zooming = false;
                zoomHere(detector.getFocusX(), detector.getFocusY());
                return true;
            }
        }
        return false;
    }
    /**
     * Accepting the gesture only over an album header means pinches elsewhere are not tracked.
     */
    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (zoomHitTest(detector.getFocusX(), detector.getFocusY())) {
            return (m_zooming = true);
        }
        return false;
    }
    @Override public void onScaleEnd(ScaleGestureDetector detector) {
        m_zooming = false;
    }
    //! Searches the main navigation stack for the tools root browser.
    static BrowseNSI findToolsRoot() {
        for (NavStackItem item = NavStack.StackMain.mTopItem; item != null; item = item.mPrevious) {
            if (item instanceof BrowseNSI) {
                final BrowseNSI nsi = (BrowseNSI) item;
                if (nsi.isToolsRoot()) return nsi;
            }
        }
        return null;
    }
}
