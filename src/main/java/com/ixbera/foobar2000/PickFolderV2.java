package com.ixbera.foobar2000;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class PickFolderV2 extends NavStackItemList {
    /**
     * A null value means the storage device list is shown instead of a folder.
     */
    private File mCurrentFolder = null;
    private DetectStorage.Entry[] mStorageDevices = null;
    private File[] mCurrentView = null;
    /**
     * Image handles from Utility.loadStockImage, where 0 means not loaded yet; they are released
     * in onDisposed.
     */
    private long mIconFolder = 0, mIconUtils = 0;
    /**
     * Icon size in pixels, taken from the first row's image layout params before any icon is
     * loaded.
     */
    private int mImageX = 0, mImageY = 0;

    private final Utility.PickFolderArgs m_args;

    PickFolderV2(Utility.PickFolderArgs args) {
        m_args = args;
        // The roots are worked out once, so later device list views and root checks all use the
        // same entries.
        mStorageDevices = roots(args.context.context(), args.allowProfileFolder);
    }

    @Override public void onDisposed() {
        super.onDisposed();
        if (mIconFolder != 0) {
            Utility.release(mIconFolder); mIconFolder = 0;
        }
        if (mIconUtils != 0) {
            Utility.release(mIconUtils); mIconUtils = 0;
        }
    }

    /**
     * Device list rows show a name from DetectStorage.autoFolderName matched against the roots
     * rather than the raw path.
     */
    private String folderName(File F) {
        if (F == null)
            return ("All Storage Devices");
        else
            return DetectStorage.autoFolderName(F.getPath(), mStorageDevices);
    }

    /**
     * When allowed, the profile music folder is put first; for example, two storage folders give
     * three entries, with the profile at index 0.
     */
    private static DetectStorage.Entry[] roots(Context ctx, boolean allowProfileFolder) {
        DetectStorage.Entry[] arr = DetectStorage.getStorageFolders(ctx);
        if (allowProfileFolder) {
            DetectStorage.Entry p = new DetectStorage.Entry("foobar2000 music folder", Utility.profileMusicPath());
            DetectStorage.Entry[] a2 = new DetectStorage.Entry[arr.length + 1];
            a2[0] = p;
            for (int walk = 0; walk < arr.length; ++walk) a2[walk + 1] = arr[walk];
            arr = a2;
        }
        return arr;
    }

    public static void start(Utility.PickFolderArgs args) {
        PickFolderV2 obj = new PickFolderV2(args);
        // If the initial path cannot be listed, the picker opens on the device list.
        if (!obj.navigateToPath(args.initialPath)) obj.navigateTo(null);
        args.context.pushView( obj );
    }

    boolean navigateToPath(String path) {
        File p = null;
        if (path != null && !path.isEmpty()) {
            // trim file:// URI
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
            }
            p = new File(path);
        }
        return navigateTo(p);
    }

    // javaPath may be null for "on this device" view.
    private boolean navigateTo(File javaPath) {
        // The new entries are built in a local array first, so a failed listing leaves the current
        // view unchanged.
        try {
            if (javaPath == null) {
                mCurrentView = new File[mStorageDevices.length];
                for (int walk = 0; walk < mCurrentView.length; ++walk) {
                    mCurrentView[walk] = new File( mStorageDevices[walk].path );
                }
            } else {
                String[] current = Utility.listSubFolders(javaPath.getPath());
                // A null listing is turned into an exception so that it, like any other failure,
                // returns false.
                if (current == null) throw new Exception();
                File[] newView = new File[current.length];
                for (int walk = 0; walk < newView.length; ++walk) newView[walk] = new File(javaPath, current[walk]);
                mCurrentView = newView;
            }
        } catch (Exception e) {
            return false;
        }
        // The state is set before reloading, so the adapter counts and rows come from the new
        // folder.
        mCurrentFolder = javaPath;
        list_reloadData();
        refreshFolderInfo();
        return true;
    }

    private void refreshFolderInfo() {
        if (mRootView != null) {
            // The header reads for example "Choose Folder: /sdcard/Music". Select, up and
            // new-folder are disabled on the device list because there is no folder to act on.
            String text = m_args.title; if (text == null) text = ("Choose Folder");
            if (mCurrentFolder != null) {
                text = text + ": " + mCurrentFolder.getPath();
            }
            setHeaderText(text);
            Button btn = mRootView.findViewById(R.id.select);
            if (btn != null) btn.setEnabled(mCurrentFolder != null);
            btn = mRootView.findViewById(R.id.upOneLevel);
            if (btn != null) btn.setEnabled(mCurrentFolder != null);
            // The new-folder button is only updated in writing mode; otherwise onViewCreated hides
            // it.
            if (m_args.forWriting) {
                btn = mRootView.findViewById(R.id.new_folder);
                if (btn != null) btn.setEnabled(mCurrentFolder != null);
            }
        }
    }

    private void upOneLevel(View v) {
        if (mCurrentFolder == null) return;
        // At a storage root, going up returns to the device list instead of the real parent
        // directory. A null parent from getParentFile also leads to the device list.
        if (DetectStorage.isRootFolder(mCurrentFolder.getPath(), mStorageDevices)) {
            navigateTo(null); return;
        }

        navigateTo(mCurrentFolder.getParentFile());
    }

    private void dismiss() {
        returnToParent();
    }

    private void onSelect(View v) {
        // This is reachable only while select is enabled, which means mCurrentFolder is non-null.
        m_args.callback.onFolder( "file://" + mCurrentFolder.getPath() );
        dismiss();
    }

    @Override protected void onViewCreated() {
        super.onViewCreated();

        Utility.applyColorsToDialog(mRootView);

        mRootView.findViewById(R.id.select).setOnClickListener(this::onSelect);
        mRootView.findViewById(R.id.upOneLevel).setOnClickListener(this::upOneLevel);
        final View v_new = mRootView.findViewById(R.id.new_folder);
        if (v_new != null) {
            if (m_args.forWriting) {
                v_new.setOnClickListener(this::onNewFolder);

            } else {
                v_new.setVisibility(View.GONE);
            }
        }

        refreshFolderInfo();
    }

    private void onNewFolder(View v) {
        if (mCurrentFolder == null || !m_args.forWriting) return;
        pushView( new PickFolderNewFolder(this::onNewFolderName) );
    }

    /**
     * Creates the folder inside the current one and then opens it. An existing name and a failed
     * mkdir each throw with their own message, and the message is shown as a toast.
     */
    private void onNewFolderName(String name) {
        if (mCurrentFolder == null) return;

        try {
            File created = new File(mCurrentFolder, name);
            if (created.exists()) throw new Exception("\"" + name + "\" already exists");
            if (!created.mkdir()) throw new Exception("\"" + name + "\" could not be created");
            navigateTo(created);
        } catch (Exception e) {
            Utility.toastMessage(e.getMessage(), false);
        }
    }

    private int folderCount() {
        int c = 0;
        if (mCurrentView != null) c = mCurrentView.length;
        return c;
    }

    // Allow path to be entered manually.
    // Show at index (folders + 1) if no folders, index (folders) otherwise.

    @Override protected int list_getCount() {
        // Folders, or one placeholder row if there are none, plus a manual-path row on the device
        // list. Two roots give 3 rows, and an empty folder gives 1.
        int f = folderCount();
        if (f == 0) f++;
        if (mCurrentFolder == null) f++;
        return f;
    }
    /**
     * Returns -1 inside a folder, so no position matches. On the device list the row comes after
     * the roots, or after the placeholder if there are none.
     */
    private int indexEnterManually() {
        if (mCurrentFolder == null) {
            int f = folderCount(); if (f == 0) ++f; return f;
        } else return -1;
    }

    private long loadImage(String name) {
        return Utility.loadStockImage(name,mImageX,mImageY);
    }
    private long iconFolder() {
        // Loaded on first use at the captured size and reused for every row.
        if (mIconFolder == 0) mIconFolder = loadImage("folder");
        return mIconFolder;
    }
    private long iconUtils() {
        if (mIconUtils == 0) mIconUtils = loadImage("menu");
        return mIconUtils;
    }

    @Override protected View list_getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater l = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = l.inflate(R.layout.pick_folder_item,parent,false);
        }
        TextView textView = (TextView)view.findViewById(R.id.textView);
        ImageView imageView = (ImageView)view.findViewById(R.id.icon);
        String text;
        boolean enabled = true;
        long icon = 0;
        if (mImageX == 0 || mImageY == 0) {
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            mImageX = param.width;
            mImageY = param.height;
        }
        if (position == indexEnterManually()) {
            text = "Specify path manually...";
            icon = iconUtils();
        } else {
            int f = folderCount();
            // With no folders, row 0 is the disabled placeholder and has no icon.
            if (f == 0) {
                text = "<no sub-folders found>";
                enabled = false;
            } else if (mCurrentFolder == null) {
                text = folderName( mCurrentView[position] );
                icon = iconFolder();
            } else {
                text = mCurrentView[position].getName();
                icon = iconFolder();
            }
        }

        textView.setText( text );
        textView.setEnabled( enabled );
        if (icon != 0) {
            imageView.setImageBitmap( Utility.getBitmap(icon) );
            imageView.setVisibility(View.VISIBLE);
        } else {
            // The bitmap is cleared so a recycled row does not keep the icon from an earlier row.
            imageView.setVisibility(View.GONE); imageView.setImageBitmap(null);
        }

        return view;
    }

    @Override protected void list_itemClicked(int position, View v) {
        if (position == indexEnterManually()) {
            // The picker is swapped for the manual entry view instead of pushing it on top.
            navStack().replaceItem(this, new SpecifyManually(m_args));
            return;
        }
        // The bound check skips the placeholder and manual rows.
        if (mCurrentView != null && position < folderCount())
            navigateTo( mCurrentView[position] );
    }

    @Override protected int getViewResource() {
        return R.layout.pick_folder;
    }

    /**
     * Manual path entry. OK is enabled only for text starting with "/". Done builds a new picker
     * and swaps it in only if that picker can list the path; otherwise this view stays open with
     * no message.
     */
    private static class SpecifyManually extends NavStackItemLite {
        private String mPath = "";
        private final Utility.PickFolderArgs m_args;

        SpecifyManually(Utility.PickFolderArgs args) {m_args = args;}

        private void onEdit(String text) {
            mPath = text;
            updateButton();
        }

        @Override protected void onViewCreated() {
            Utility.applyColorsToDialog(mRootView);

            final Button btnOK = mRootView.findViewById(R.id.OK);
            final Button btnCancel = mRootView.findViewById(R.id.Cancel);
            btnOK.setOnClickListener( v -> Done() );
            btnCancel.setOnClickListener(v -> Cancel() );

            updateButton();

            final EditText edit = mRootView.findViewById(R.id.editPath);
            edit.setText( mPath );

            edit.addTextChangedListener( Utility.textWatcherLite(this::onEdit) );
        }

        void updateButton() {
            if (mRootView != null) {
                Button btn = mRootView.findViewById(R.id.OK);
                if (btn != null) {
                    // For example "/storage" enables OK, while "storage" or an empty field does
                    // not.
                    btn.setEnabled( mPath.startsWith("/") );
                }
            }
        }

        void Cancel() {
            getActivity().hideSoftKeyboard();
            returnToParent();
        }

        void Done() {
            if (!mPath.isEmpty()) {
                getActivity().hideSoftKeyboard();
                // The trial picker gets the same args, so title, callback and writing mode carry
                // over.
                PickFolderV2 trial = new PickFolderV2(m_args);
                if (trial.navigateToPath(mPath)) {
                    navStack().replaceItem(this, trial);
                }
            }
        }

        @Override protected int getViewResource() {
            return R.layout.pick_folder_custom;
        }
    }
}
