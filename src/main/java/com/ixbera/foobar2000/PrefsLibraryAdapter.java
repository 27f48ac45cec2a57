/*
 * Adapts a native list of library folders or playlist folders to an Android list, with action rows
 * after the folder rows. Plain folder mode adds "Add Folder" and "Add Network Location"; playlist
 * and FTP modes add only "Add Folder". Clicking a folder opens a details dialog for toggling
 * indexing, rescanning, editing or forgetting it. Edits go through AddURLDialog, which calls back
 * into addThisFolder while m_editingAt holds the index being edited. The owner page is held
 * weakly, and the native handle is created in the constructor and released by dispose.
 */
package com.ixbera.foobar2000;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class PrefsLibraryAdapter extends BaseAdapter {

    /**
     * Set only by newFoldersFTP; when true, the "Add Network Location" row is dropped.
     */
    private boolean m_foldersForFTP = false;

    private native boolean addFolderNative(String folder, String title);
    private native boolean performEditNative(int idx, String newLocation, boolean readAhead);
    
    
    private native void toggleFolderNative(int idx, boolean state);
    private native boolean folderEnabled(int idx);
    private native int numFolders();
    private native boolean canEditFolder(int idx);
    private native boolean canRemoveFolder(int idx);
    private native void removeFolderNative(int idx);
    private native String folderName(int idx);
    private native String folderEditURL(int idx);
    private native boolean rescanFolder(int folder);
    
    private long mNativeObj = 0;

    private final boolean m_playlists;
	/**
	 * Held weakly so the adapter does not keep a closed page alive; editFolderAt and beginAddURL
	 * stop early once it has been cleared.
	 */
	private final WeakReference<NavStackItem> m_owner;

    long getNativeObj() {return mNativeObj;}
    boolean isPlaylists() {return m_playlists;}

    public void dispose() {
        Utility.release(mNativeObj);
        mNativeObj = 0;
    }

    public PrefsLibraryAdapter(NavStackItem owner, boolean playlists)
    {
        m_playlists = playlists;
        m_owner = new WeakReference<>(owner);
        mNativeObj = initNative(playlists);
    }
    private native long initNative(boolean playlists);

    public static PrefsLibraryAdapter newFolders(NavStackItem owner) {
        return new PrefsLibraryAdapter(owner, false);
    }
    public static PrefsLibraryAdapter newPlaylists(NavStackItem owner) {
        return new PrefsLibraryAdapter(owner, true);
    }
    public static PrefsLibraryAdapter newFoldersFTP(NavStackItem owner) {
        PrefsLibraryAdapter a = new PrefsLibraryAdapter(owner, false);
        a.m_foldersForFTP = true;
        return a;
    }

    @Override
    public int getCount()
    {
        // Example: 3 folders in plain mode give 3+2 = 5 rows, while playlist or FTP mode gives 3+1
        // = 4.
        final int extras = ((!m_foldersForFTP && !m_playlists) ? 1 : 0) + 1;
        return numFolders() + extras;
    }

    public boolean itemClickable(int pos)
    {
        return true;
    }
    
    public void itemClicked(int pos) {
        int numFolders = numFolders();
        if (pos < numFolders) { 
            folderClicked(pos);
        }
        else {
            // Positions past the folders become offsets into the action rows. With 3 folders, pos
            // 3 is offset 0 and adds a folder, and pos 4 is offset 1 and adds a network location.
            pos -= numFolders;

            if (pos == 0) {
                beginAddFolder();
            }
            else {
                beginAddURL();
            }
        }
    }
    
    /**
     * The details dialog now showing; the switch listener and the show listener read it to reach
     * the Rescan button.
     */
    private AlertDialog m_dialog = null;

    private void dismissDialog() {
        if (m_dialog != null) {
            // Exceptions from dismiss are swallowed, so a dialog whose window is already gone does
            // not stop the edit or removal that follows.
            try {m_dialog.dismiss();}
            catch(Exception e) {}
            m_dialog = null;
        }
    }
    
    private void folderClicked(int pos) {
        MainActivity ctx = m_owner.get().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(folderName(pos));
        
        // Playlist folders have no indexing switch, so they are treated as not indexed.
        boolean wasIndexingEnabled = !m_playlists && folderEnabled(pos);
        
        if (!m_playlists) {
            View view = ctx.getLayoutInflater().inflate(R.layout.library_folder_details, null);
            Switch indexingButton = (Switch) view.findViewById(R.id.switch_indexing);
            indexingButton.setChecked(wasIndexingEnabled);
            indexingButton.setOnClickListener((view2) -> {
                final boolean state = indexingButton.isChecked();
                toggleFolderNative(pos, state);
                // Rescan is enabled only while indexing is on, and this updates it as the switch
                // changes. Both the switch and the neutral button exist only outside playlist
                // mode.
                Button dialogButton = m_dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (dialogButton != null) dialogButton.setEnabled(state);
            });
            builder.setView(view);
        }
        
        if (!m_playlists) builder.setNeutralButton("Rescan", (dialog,which) -> rescanFolder(pos));
        if (canEditFolder(pos)) builder.setPositiveButton("Edit Location", (dialog,which) -> editFolderAt(pos));
        if (canRemoveFolder(pos)) builder.setNegativeButton("Forget", (dialog,which) -> removeFolderAt(pos));

        final boolean initialSwitchState = wasIndexingEnabled;
        
        m_dialog = builder.create();
        // The starting Rescan state is applied in the show listener, once the dialog's buttons
        // exist, using the indexing state captured before showing.
        m_dialog.setOnShowListener((dialog)-> {
            Button dialogButton = m_dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (dialogButton != null) dialogButton.setEnabled(initialSwitchState);
        });
        m_dialog.show();
    }

    /**
     * Icons are loaded on first use and shared by every row of this adapter.
     */
    private Bitmap m_imgFolder = null;
    private Bitmap m_imgAdd = null;
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int numFolders = numFolders();
        boolean isFolder = ( pos < numFolders );
        String textHeader;
        if (isFolder) {
            // A new row is inflated on every call and convertView is ignored, so no recycled row
            // carries stale content.
            convertView = inflater.inflate(R.layout.item_browse_simplelist, parent, false);
            textHeader = folderName(pos);
            final TextView textView = (TextView)
                    convertView.findViewById(R.id.title);
            textView.setText(textHeader);
    
            ImageView imageView = (ImageView)
                    convertView.findViewById(R.id.imageView);
            if (m_imgFolder == null) m_imgFolder = Utility.loadStockBitmapForView("folder", imageView);
            imageView.setImageBitmap(m_imgFolder);
        }
        else { // add folder/add URL
            convertView = inflater.inflate(R.layout.item_browse_simplelist, parent, false);
            // The first row after the folders is Add Folder; the second, present only in plain
            // folder mode, is Add Network Location.
            boolean add = ( pos - numFolders == 0 );
            String text = add ? "Add Folder" : "Add Network Location";
            final TextView textView = (TextView)
                    convertView.findViewById(R.id.title);
            textView.setText(text);
    
            ImageView imageView = (ImageView)
                    convertView.findViewById(R.id.imageView);
            if (m_imgAdd == null) m_imgAdd = Utility.loadStockBitmapForView("add", imageView);
            imageView.setImageBitmap(m_imgAdd);
        }
        return convertView;
    }

    @Override public Object getItem(int pos) {return pos;}

    /**
     * Items are identified only by position, so ids shift when folders are added or removed.
     */
    @Override public long getItemId(int pos) {return pos;}

    private void reloadData() {
        notifyDataSetChanged();
    }
    
    void beginAddFolder() {
        Utility.PickFolderArgs args = new Utility.PickFolderArgs();
        args.allowProfileFolder = false;
        args.title = "Add folder";
        args.context = new Fb2kMenuContext(m_owner.get());
        args.forWriting = false;
        args.callback = (folder) -> {
            // A null origUri makes addThisFolder add a new folder rather than edit one.
            addThisFolder(folder, null, null, false);
        };
        Utility.PickFolder(args);
    }

    /**
     * Index of the folder being edited through AddURLDialog, or -1 when none; set by editFolderAt.
     */
    private int m_editingAt = -1;    
    private void editFolderAt(int idx) {
        dismissDialog();
        String url = folderEditURL(idx);
        // A folder with no edit URL, or an owner that is gone, opens nothing and leaves
        // m_editingAt unchanged.
        if (url == null) return;
        NavStackItem owner = m_owner.get();
        if (owner == null) return;
        m_editingAt = idx;
        owner.pushView(new AddURLDialog(this, url));
    }

    /**
     * With origUri null, uri is added as a new folder, with parentFolder passed as the native
     * title argument. Otherwise the edit goes ahead only if the folder at m_editingAt still has
     * origUri as its edit URL, which catches a list that shifted after the edit began. With no
     * edit in progress or a mismatched URL, it returns false.
     */
    boolean addThisFolder(String uri, String parentFolder, String origUri, boolean readAhead)
    {
        if (origUri == null) return addFolderNative(uri, parentFolder);

        int editingAt = m_editingAt;

        if (editingAt >= 0) {
            String url = folderEditURL(editingAt);
            if (url != null && url.equals(origUri)) return performEditNative(m_editingAt, uri, readAhead);
        }

        return false;
    }

    private void removeFolderAt(int idx)
    {
        dismissDialog();
        // The index is checked again because the list may have changed since the details dialog
        // opened.
        if (idx < numFolders()) {
            String folder1 = folderName(idx);

            MainActivity ctx = m_owner.get().getActivity();
            AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
            String contentBrand = m_playlists ? "playlists" : "music";
            dlg.setMessage(
                    "Remove \"" + folderName(idx) + "\" from foobar2000 library?\n\n" +
                            "foobar2000 will no longer look for " + contentBrand + " in this location."
            );
            // Removal happens only after the user confirms, and removeFolderNoPrompt checks the
            // index once more at that point.
            dlg.setPositiveButton("Remove", (dialog,which)-> removeFolderNoPrompt(idx));
            dlg.setNegativeButton("Don't remove", null);
            dlg.show();
        }
    }
    private void removeFolderNoPrompt(int idx) {
        if (idx < numFolders()) {
            removeFolderNative(idx);
        }
    }

    void beginAddURL() {
        final NavStackItem owner = m_owner.get();
        if (owner == null) return;
        Fb2kMenuContext ctx = new Fb2kMenuContext(owner);
        Utility.beginAddNetFolder(ctx, (url) -> {
            addFolderNative(url, null);
            // After the location is added, the stack pops back to the owner page, closing any
            // pages pushed on top of it.
            owner.navStack().popToItem(owner);
        });
    }

}
