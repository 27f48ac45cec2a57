/*
 * Wraps one native browse entry for display in a BrowseNSI page. It holds a reference-counted
 * native handle, forwards each text and state query to native code, and builds or recycles a list
 * or grid row view for the entry. The owning page is held weakly via setOwner. getView, icon
 * loading, rename and delete all go through that owner, and getView returns null once the owner is
 * gone. Delete shows an optional native confirmation before the native delete and then asks the
 * owner to drop the item. Rename first offers native code the chance to handle it and otherwise
 * opens a text prompt.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class BrowseItem extends BrowseItemBase {

    /**
     * Instances come only from create; the reference taken here is dropped by release.
     */
    private BrowseItem(long nativeObj) {
        mNativeObj = nativeObj;
        Utility.addRef(mNativeObj);
    }

    long getNativeObj() {return mNativeObj;}
    /**
     * Must be called before getView, the rename, delete or icon code, or isSimpleList, since those
     * call mOwner.get() directly. A weak reference keeps an item from holding its page alive.
     */
    public void setOwner(BrowseNSI br) {
        mOwner = new WeakReference<>(br);
    }
    /**
     * The handle is zeroed so later native calls get 0 and not a released handle.
     */
    public void release() {
        Utility.release(mNativeObj); mNativeObj = 0;
    }

    static BrowseItemBase create(long nativeItem) {
        return new BrowseItem(nativeItem);
    }

    private native boolean isDisabledN(long obj);
    private native boolean isGrayedN(long obj);
    private native boolean isCheckedN(long obj);
    private native boolean clickShowsMenuN(long obj);

    /**
     * These natives take no handle argument and act on this object directly.
     */
    private native boolean performDelete();
    private native boolean performRename(String newVal);
    private native boolean canClickImageN(long obj);
    private native void imageClickedN(long obj, Fb2kMenuContext ctx);
    private native void openN(long obj, Fb2kMenuContext ctx);
    private native boolean haveAlbumPicture();

    private native boolean renameShim(Fb2kMenuContext ctx);
    private native String renameFallbackMessage();
    private native String getRenamePromptN(long obj);
    private native String getRenameEditClassN(long obj);
    /**
     * Every getter asks native code afresh and nothing is cached here, so this has nothing to
     * clear.
     */
    public void invalidate() {
    }

    public boolean canDelete() {return canDeleteN();}
    public void requestDelete() {performDelete3();}
    private native boolean canDeleteN();
    private native String deletePrompt();

    private native String getTitleN(long obj);
    private native String getTitlePrefixN(long obj);
    private native String getRenameValN(long obj);
    private native String getDetailN(long obj);
    private native String getSubTitleN(long obj);
    private native boolean isDisclosureN(long obj);


    private long mNativeObj = 0;
    private WeakReference<BrowseNSI> mOwner = null;

    public String getTitle() {return getTitleN(mNativeObj);}
    public String getRenameVal() {return getRenameValN(mNativeObj);}
    private String getTitlePrefix() {return getTitlePrefixN(mNativeObj);}
    private String getDetail() { return getDetailN(mNativeObj); }
    private String getSubTitle() { return getSubTitleN(mNativeObj);}
    private boolean isDisclosure() {return isDisclosureN(mNativeObj);}
    private boolean isChecked() { return isCheckedN(mNativeObj); }
    public boolean isDisabled() { return isDisabledN(mNativeObj); }
    public boolean isGrayed() { return isGrayedN(mNativeObj); }
    public boolean clickShowsMenu() { return clickShowsMenuN(mNativeObj); }
    public String getRenamePrompt() { return getRenamePromptN(mNativeObj); }
    public String getRenameEditClass() { return getRenameEditClassN(mNativeObj); }
    public boolean canClickImage() { return canClickImageN(mNativeObj); }
    public void imageClicked(Fb2kMenuContext ctx) { imageClickedN(mNativeObj, ctx); }
    public void open(Fb2kMenuContext ctx) { openN(mNativeObj, ctx); }


    /**
     * This item type never asks to be pruned.
     */
    public boolean shouldPrune(BrowseItemBase m) {
        return false;
    }

    /**
     * Null and empty both count as no subtitle, which selects the layouts without a subtitle line.
     */
    private boolean haveSubTitle() {
        final String subTitle = getSubTitle();
        return subTitle != null && subTitle.isEmpty() == false;
    }

    /**
     * Treated as not a simple list once the owner has been collected.
     */
    private boolean isSimpleList() {
        BrowseNSI br = mOwner.get(); if (br == null) return false;
        return br.isSimpleList();
    }

    /**
     * The owner's list is updated only if the native delete reports success and the owner still
     * exists.
     */
    private void performDelete2() {
        if (performDelete()) {
            BrowseNSI br = mOwner.get(); if (br != null) br.itemDelete2(mNativeObj);
        }
    }

    /**
     * Grid cells use the whole cell's layout width and list rows use the image view's layout
     * height; callers pass the value as both icon width and height.
     */
    private int imgSize(View v) {
        if (mOwner.get().m_gridView) {
            return v.getLayoutParams().width;
        } else {
            final View iview = v.findViewById(R.id.imageView);
            return iview.getLayoutParams().height;
        }
    }

    /**
     * Maps a layout to the id of its root view so that recycled views can be checked. Layouts not
     * listed give 0, and a recycled view is kept only when its id equals the returned value.
     */
    static public int rootViewID(int viewLayout) {
        switch (viewLayout) {
            case R.layout.item_browse_withsubtitle:
                return R.id.itemBrowseWithSub;
            case R.layout.item_sectionheader:
                return R.id.item_sectionheader;
            case R.layout.item_browse_grid_fallback:
                return R.id.itemBrowseGridFallback;
            case R.layout.item_browse_grid:
                return R.id.itemBrowseGrid;
            case R.layout.item_browse_grid_fallback_subtitle:
                return R.id.itemBrowseGridFallbackSubtitle;
            case R.layout.album_header:
                return R.id.albumHeader;
            case R.layout.item_browse:
                return R.id.itemBrowse;
            default:
                break;
        }
        return 0;
    }

    /**
     * Asks the owner for a square icon. The image stays visible while the owner says an icon is
     * still coming, so pending art keeps its space; otherwise it collapses.
     */
    public void updateImageInView(View itemView, int position) {
        ImageView iv =  itemView.findViewById(R.id.imageView);
        if (iv != null) {
            final int sz = imgSize(itemView);
            final BrowseNSI nsi = mOwner.get();
            final Bitmap icon = nsi.itemGetIcon(mNativeObj, position, sz, sz);
            iv.setImageBitmap(icon);
            iv.setVisibility(icon != null || nsi.itemWillGetIcon(position) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Chooses the row layout from the owner's mode. A grid with text gets the image-text layout,
     * with a subtitle variant. A picture-only grid uses the picture layout when native code has
     * album art, else a fallback with or without a subtitle. A list uses the simple-list layout or
     * the plain or subtitle one.
     */
    public View getView(Context context, View convertView, ViewGroup parent, int position) {
        String stxt = this.getTitle(), sSub = this.getSubTitle(), sDet = this.getDetail();
        // The disabled look follows isGrayed; isDisabled plays no part here.
        final boolean isDisabled = this.isGrayed(), isEnabled = isDisabled == false;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int itemLayoutID;

        final BrowseNSI mOwner = this.mOwner.get();
        if (mOwner == null) {
            /* owner already gone */
            return null;
        }

        if (mOwner.m_gridView) {
            if (mOwner.m_gridViewPictureOnly == false) {
                if (this.haveSubTitle()) {
                    itemLayoutID = R.layout.item_browse_grid_imagetext_subtitle;
                } else {
                    itemLayoutID = R.layout.item_browse_grid_imagetext;
                }
            } else {
                if (this.haveAlbumPicture()) {
                    itemLayoutID = R.layout.item_browse_grid;
                } else if (this.haveSubTitle()) {
                    itemLayoutID = R.layout.item_browse_grid_fallback_subtitle;
                } else {
                    itemLayoutID = R.layout.item_browse_grid_fallback;
                }
            }
        } else if (isSimpleList()) {
            itemLayoutID = R.layout.item_browse_simplelist;
        } else {
            if (this.haveSubTitle()) itemLayoutID = R.layout.item_browse_withsubtitle;
            else itemLayoutID = R.layout.item_browse;
        }

        // A recycled view of another layout is discarded and a fresh one is inflated.
        if (convertView != null) {
            if ( convertView.getId() != BrowseItem.rootViewID(itemLayoutID) ) {
                convertView = null;
            }
        }
        if (convertView == null) convertView = inflater.inflate(itemLayoutID, parent, false);

        // Theme colours are applied only when system colours are not preferred; otherwise the
        // layout's colours stay.
        final int clrText = isDisabled ? Utility.themeDisabledColor : Utility.themeTextColor;
        convertView.setEnabled(isEnabled);
        {
            TextView txt = convertView.findViewById(R.id.title);
            if (txt != null) {
                txt.setText(stxt);
                txt.setEnabled(isEnabled);
                if (Utility.preferSystemColors == false) txt.setTextColor(clrText);
            }
        }
        {
            TextView txt = convertView.findViewById(R.id.subTitle);
            if (txt != null) {
                txt.setText(sSub);
                txt.setEnabled(isEnabled);
                if (Utility.preferSystemColors == false) txt.setTextColor(clrText);
            }
        }
        {
            TextView txtD = convertView.findViewById(R.id.detail);
            if (txtD != null) {
                if (Utility.preferSystemColors == false) txtD.setTextColor(clrText);
                // Visibility is set on every bind because a recycled view may still show the
                // previous item's detail.
                if (sDet.length() > 0) {
                    txtD.setVisibility(View.VISIBLE);
                    txtD.setText(sDet);
                    txtD.setEnabled(isEnabled);
                }
                else txtD.setVisibility(View.GONE);
            }
        }
        {
            TextView txtD = convertView.findViewById(R.id.titlePrefix);
            if (txtD != null) {
                if (Utility.preferSystemColors == false) txtD.setTextColor(clrText);
                final String pfix = this.getTitlePrefix();
                // A null or empty prefix hides the prefix view.
                if (pfix != null && pfix.length() > 0) {
                    txtD.setVisibility(View.VISIBLE);
                    txtD.setText(pfix);
                } else {
                    txtD.setVisibility(View.GONE);
                }
            }
        }
        { /* checkmark image */
            TextView txtCheckmark = convertView.findViewById(R.id.checkMarkImage);
            if (txtCheckmark != null) {
                if (Utility.preferSystemColors == false) txtCheckmark.setTextColor(clrText);
                if (this.isChecked()) {
                    txtCheckmark.setVisibility(View.VISIBLE);
                } else txtCheckmark.setVisibility(View.GONE);
            }
        }
        { /* disclosure image */
            TextView txtDisclosure = convertView.findViewById(R.id.disclosureImage);
            if (txtDisclosure != null) {
                if (Utility.preferSystemColors == false) txtDisclosure.setTextColor(clrText);
                if (this.isDisclosure()) {
                    txtDisclosure.setVisibility(View.VISIBLE);
                } else txtDisclosure.setVisibility(View.GONE);
            }
        }
        /* album art */
        updateImageInView(convertView, position);

        ImageView iv =  convertView.findViewById(R.id.imageView);
        if (iv != null) {
            // The click re-checks canClickImage and builds its context from the owner at click
            // time, since both can change after binding. Non-clickable images have clicking turned
            // off instead.
            if (this.canClickImage()) {
                iv.setOnClickListener(it -> {
                    if (this.canClickImage())
                        this.imageClicked(new Fb2kMenuContext(this.mOwner.get()));
                });
            } else {
                iv.setClickable(false);
            }
        }

        return convertView;
    }

    /**
     * If the native shim takes over the rename, nothing else happens here. Otherwise, when the
     * rename value equals the title, the subtitle is shown as a description, with null treated as
     * empty. An unchanged value in the callback is ignored.
     */
    void beginRename(View myView, String inFallback) {
        final Fb2kMenuContext ctx = new Fb2kMenuContext(mOwner.get());
        if (renameShim(ctx)) return;
        String fallback = inFallback == null ? renameFallbackMessage() : inFallback;
        String renameVal = getRenameVal();
        boolean haveAutoDesc = renameVal.equals( getTitle() );
        String desc = haveAutoDesc ? getSubTitle() : "";
        if (desc == null) desc = "";


        RenameItemNSI.run(ctx, renameVal, desc, newVal -> {
            if (renameVal.equals(newVal)) return;
            endRename(newVal, myView);
        }, getRenamePrompt(), getRenameEditClass(), fallback);

    }
    /**
     * After a successful native rename, the title is read back from native code rather than set to
     * newVal, so the row shows the native result.
     */
    private void endRename(String newVal, View myView) {
        if ( performRename(newVal) ) {
            if (myView != null) {
                TextView txt = myView.findViewById(R.id.title);
                if (txt != null) txt.setText( this.getTitle() );
            }
        }
    }
    /**
     * An empty native prompt deletes at once; otherwise the deletion runs only when the query
     * reports choice 1.
     */
    private void performDelete3() {
        final String prompt = deletePrompt();
        if (prompt.length() > 0) {
            foobar2000instance.popupQuery("Delete", prompt, 3, (which) -> {
               if (which == 1) performDelete2();
            });
        } else {
            performDelete2();
        }
    }

    /**
     * Delete and rename commands from the menu are routed through this item's confirmation and
     * rename flows; the hook returns false for any other command.
     */
    @Override public void prepareContextMenu(ContextMenu menu, AdapterView<?> parent, View v) {
        final Utility.ContextMenuHook hook = cmd -> {
            if (cmd.equals(Utility.menuCommandDelete())) {
                performDelete3();
                return true;
            } else if (cmd.equals(Utility.menuCommandRename())) {
                beginRename(v, null);
                return true;
            }
            return false;
        };
        final Fb2kMenuContext ctx = new Fb2kMenuContext(this.mOwner.get());
        Utility.prepareContextMenu(menu, mNativeObj, "", ctx, hook);
    }
}
