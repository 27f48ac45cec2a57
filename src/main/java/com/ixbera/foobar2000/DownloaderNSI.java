/*
 * Runs a download page backed by a native object whose handle comes from initN and is released
 * once in onDisposed. The page shows a list of download options with one checked choice, two
 * progress bars, item, speed and ETA labels, and the download destination. setTitle,
 * setDownloadState and onDiscoverySuccess store their values in fields and refresh the views that
 * exist. One button starts or cancels a download depending on the native state. enableControls
 * decides after each state change which controls are shown and usable.
 */
package com.ixbera.foobar2000;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloaderNSI extends NavStackItemLite {

    /**
     * Each call copies the option array and the selection into locals. A null array gives a count
     * of 0, rows are recycled through the passed view, and the checkmark is visible only on the
     * selected row.
     */
    private final AdapterLite mAdapter = new AdapterLite(new AdapterLite.Source() {
        @Override
        public int getCount() {
            String[] drops = mDownloadOptions;
            if (drops == null) return 0;
            return drops.length;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String[] drops = mDownloadOptions;
            int selected = mSelectedOption;
            if (drops == null) return null;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.item_downloader, viewGroup, false);
                Utility.applyColorsToRow(view);
            }
            TextView text = view.findViewById(R.id.text);
            text.setText(drops[i]);
            View check = view.findViewById(R.id.checkmark);
            check.setVisibility(selected == i ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    });

    /**
     * Zero means released. onDisposed zeroes it after cleanupN, so cleanup runs at most once.
     */
    private long mNativeObj;

    /**
     * Cached so that updateDownloadState can write them again when the view is created; the ETA
     * starts as the "--:--" placeholder.
     */
    private String mTitle = "", mItem = "", mSpeed = "", mETA = "--:--";
    private int mProgress1 = 0, mProgress2 = 0;

    /**
     * Null until onDiscoverySuccess fetches the options. The selection index keeps its value, 0 by
     * default, across refreshes.
     */
    public String[] mDownloadOptions = null;
    public int mSelectedOption = 0;

    static public void start(Fb2kMenuContext ctx, long nativeObj) {
        // Pushes a new page wrapping the given native object onto the context's view stack.
        ctx.pushView(new DownloaderNSI(nativeObj));
    }

    private DownloaderNSI(long nativeObj) {
        mNativeObj = initN(nativeObj);
    }

    long getNativeObj() {
        return mNativeObj;
    }

    private native long initN(long nativeObj);

    @Override
    public void onDisposed() {
        super.onDisposed();
        if (mNativeObj != 0) {
            cleanupN();
            mNativeObj = 0;
        }
    }

    private native void cleanupN();

    private native void onStartDownload(int selection);
    private native void onCancelDownload();

    private native boolean isReady();
    private native boolean isDownloading();

    private native String[] getDownloadOptions();

    private native String getDownloadPath();
    private native String getDownloadPathLabel();
    private native void setDownloadPath(String path);

    /**
     * Loads the option list from native code, redraws the list, and re-evaluates the controls that
     * depend on readiness.
     */
    private void onDiscoverySuccess() {
        mDownloadOptions = getDownloadOptions();
        mAdapter.notifyDataSetChanged();
        enableControls();
    }

    /**
     * The same button starts a download with the current selection, or cancels one that is
     * running.
     */
    private void onButtonGo() {
        if (isDownloading()) {
            onCancelDownload();
        } else {
            onStartDownload(mSelectedOption);
        }
    }

    @Override
    protected void onViewCreated() {
        Utility.applyColorsToDialog(mRootView);
        ListView lv = mRootView.findViewById(R.id.listView);
        lv.setAdapter(mAdapter);
        // Choosing a row only records the index and redraws the checkmarks; downloading starts
        // only from the Go button.
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            mSelectedOption = i;
            mAdapter.notifyDataSetChanged();
        });

        mRootView.findViewById(R.id.buttonGo).setOnClickListener(v -> {
            onButtonGo();
        });
        mRootView.findViewById(R.id.downloadDestinationPick).setOnClickListener(v -> {
            pickDownloadLocation();
        });
        refreshView();
    }

    private void downloadLocationPicked(String path) {
        // Saves the chosen path natively, shows its label, and re-evaluates the Go button, which
        // stays disabled while the path is empty.
        setDownloadPath(path);
        updateDownloadPath();
        enableControls();
    }

    private void pickDownloadLocation() {
        // The picker opens at the current download path, allows the profile folder, and asks for a
        // writable location.
        Utility.PickFolderArgs args = new Utility.PickFolderArgs();
        args.title = "Choose download destination";
        args.initialPath = getDownloadPath();
        args.allowProfileFolder = true;
        args.context = new Fb2kMenuContext(this);
        args.forWriting = true;
        args.callback = this::downloadLocationPicked;
        Utility.PickFolder(args);
    }

    /**
     * Applies all cached and native state to a newly created view: header title, progress values,
     * header text, destination label, then control states.
     */
    void refreshView() {
        refreshHeader();
        updateDownloadState();
        refreshHeaderText();
        updateDownloadPath();
        enableControls();
    }

    private void updateDownloadPath() {
        // Unlike updateText, this does not check mRootView for null; its callers run once the view
        // exists.
        TextView tv = mRootView.findViewById(R.id.downloadDestination);
        tv.setText("Download to: " + getDownloadPathLabel());
    }

    @Override
    protected int getViewResource() {
        return R.layout.downloader;
    }

    /**
     * Stores the title and rebuilds the header, since headerItems reads mTitle.
     */
    private void setTitle(String text) { mTitle = text; refreshHeader(); }

    /**
     * Does nothing when there is no view; the cached fields are written when the view is next
     * built.
     */
    private void updateText(String text, int controlID) {
        if (mRootView != null) {
            TextView tv = mRootView.findViewById(controlID);
            tv.setText(text);
        }
    }

    /**
     * Caches the values first, so they survive until a view exists, then pushes them to any
     * current view.
     */
    private void setDownloadState(int progress1, int progress2, String item, String speed, String timeLeft) {
        mProgress1 = progress1;
        mProgress2 = progress2;
        mItem = item; mSpeed = speed; mETA = timeLeft;
        updateDownloadState();
    }

    private void updateDownloadState() {
        if (mRootView != null) {
            ((ProgressBar)mRootView.findViewById(R.id.progress1)).setProgress(mProgress1);
            ((ProgressBar)mRootView.findViewById(R.id.progress2)).setProgress(mProgress2);
            updateText(mItem, R.id.labelItem);
            updateText(mSpeed, R.id.labelSpeed);
            updateText(mETA, R.id.labelETA);
        }
    }

    private native String getHeaderText();

    private void refreshHeaderText() {
        updateText(getHeaderText(), R.id.label);
    }

    @Override
    protected Adapter headerItems()
    {
        return headerBuilder(mTitle).build();
    }

    /**
     * Controls count as active when native code is ready or a download is running. The list is
     * shown when active but accepts taps only while not downloading. Go needs an active state and
     * a non-empty path, and reads "Cancel download" during a download. The destination picker is
     * locked while downloading. For example, ready, idle, with an empty path gives a usable list
     * and a disabled Go button.
     */
    private void enableControls() {
        if (mRootView != null) {
            boolean active = isReady();
            boolean downloading = isDownloading();
            if (downloading) active = true;

            View lv = mRootView.findViewById(R.id.listView);
            lv.setVisibility(active ? View.VISIBLE : View.GONE);
            lv.setEnabled(active && !downloading);
            Button btn = mRootView.findViewById(R.id.buttonGo);
            btn.setEnabled(active && !getDownloadPath().isEmpty());
            btn.setText(downloading ? "Cancel download" : "Begin download");

            mRootView.findViewById(R.id.downloadDestinationPick).setEnabled(active && !downloading);
        }
    }
}
