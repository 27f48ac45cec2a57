/*
 * Builds the media library settings page as a flat list of row descriptors. The list holds a
 * status section, rescan and error-log actions, then folder rows and playlist folder rows taken
 * from two PrefsLibraryAdapter instances. loadViewCheck builds the descriptor list lazily, and it
 * is discarded whenever either adapter reports a change, so the next count or view call rebuilds
 * it from current adapter data. Each descriptor supplies its own view, clickability and click
 * action; folder descriptors forward these to their adapter by index. The native handle is created
 * on the first onViewCreated and freed, along with both adapters, in onDisposed.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbera.foobar2000.FirstRun.FirstRunDone;

import java.util.ArrayList;

public final class PrefsLibraryNSI extends NavStackItemList {

    private long mNativeObj = 0;

    private PrefsLibraryAdapter m_adapterFolders;
    private PrefsLibraryAdapter m_adapterPlaylists;

    private native long initN();
    private native void cleanupN(long libraryInst);
    private native String[] getStatusLines();
    private native void rescanAllNow();
    private native boolean haveErrorLog();
    private native void showErrorLog();
    private native void onHelp();
    
    private long getNativeObj() {return mNativeObj;}

    public PrefsLibraryNSI() {
        // One observer serves both adapters: any change drops the cached descriptors and reloads
        // the list, which rebuilds them on the next count.
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                m_currentItems = null;
                list_reloadData();
            }
        };

        m_adapterFolders = PrefsLibraryAdapter.newFolders(this);
        m_adapterPlaylists = PrefsLibraryAdapter.newPlaylists(this);

        m_adapterFolders.registerDataSetObserver(observer);
        m_adapterPlaylists.registerDataSetObserver(observer);
    }

    public static void start(Fb2kMenuContext context) {
        context.pushView(new PrefsLibraryNSI());
    }

    @Override protected Adapter headerItems() {
        HeaderBuilder hb = headerBuilder("Media Library");
        hb.addHelp((view)-> onHelp());
        return hb.build();
    }

    @Override protected int getViewResource() {return R.layout.page_generic;}

    private Bitmap m_imgRefresh = null;
    /**
     * A new rescan row is inflated on every call; only the icon is cached.
     */
    private View makeViewRescan(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_browse_simplelist, parent, false);
        {
            TextView text = (TextView)rowView.findViewById(R.id.title);
            text.setText("Rescan All");
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            if (m_imgRefresh == null) m_imgRefresh = Utility.loadStockBitmapForView("refresh", imageView);
            imageView.setImageBitmap(m_imgRefresh);
        }
        return rowView;
    }

    private Bitmap m_imgLogs = null;
    private View makeViewLog(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_browse_simplelist, parent, false);
        {
            TextView text = (TextView) rowView.findViewById(R.id.title);
            text.setText("Show Error Log");
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            if (m_imgLogs == null) m_imgLogs = Utility.loadStockBitmapForView("list", imageView);
            imageView.setImageBitmap(m_imgLogs);
            // The row, icon and text are disabled together when there is no error log; the
            // descriptor's clickable() asks haveErrorLog separately.
            final boolean state = haveErrorLog();
            imageView.setEnabled(state);
            rowView.setEnabled(state);
            text.setEnabled(state);
        }
        return rowView;
    }
    /**
     * The defaults describe an inert row: no view, not clickable, no click action and no status.
     * Anonymous subclasses override only what differs.
     */
    private static class itemDesc {
        View makeView(View convertView, ViewGroup parent) {return null;}
        boolean clickable() {return false;}
        void onClick(View self) {}
        boolean showsStatus() {return false;}
    }
    /**
     * Null means the list is stale and loadViewCheck must rebuild it.
     */
    private ArrayList<itemDesc> m_currentItems = null;
    private void loadViewCheck() {
        if (m_currentItems == null) {
            m_currentItems = new ArrayList<>();
            m_currentItems.add(itemHeader("Status"));
            m_currentItems.add(new itemDesc() {
                View makeView(View convertView, ViewGroup parent) {return getView_statusText(convertView, parent);}
                boolean showsStatus() {return true;}
            });
            m_currentItems.add(new itemDesc() {
                View makeView(View convertView, ViewGroup parent) {return makeViewRescan(parent);}
                boolean clickable() {return true;}
                void onClick(View p) {rescanAllNow();}
            });
            m_currentItems.add(new itemDesc() {
                View makeView(View convertView, ViewGroup parent) {return makeViewLog(parent);}
                boolean clickable() {return haveErrorLog(); }
                void onClick(View p) {showErrorLog();}
            });
            m_currentItems.add(itemHeader("Media Folders"));
            // Adapter counts include their trailing add rows. For example, 2 media folders give 4
            // rows and 1 playlist folder gives 2, so the whole list is 4 status rows + 1 header +
            // 4 + 1 header + 2 = 12.
            int nFolders = m_adapterFolders.getCount();
            for (int f = 0; f < nFolders; ++f) {
                m_currentItems.add(itemFolder(m_adapterFolders, f));
            }
            m_currentItems.add(itemHeader("Playlist Folders"));
            nFolders = m_adapterPlaylists.getCount();
            for (int f =0; f<nFolders; ++f) {
                m_currentItems.add(itemFolder(m_adapterPlaylists, f));
            }            
        }
    }
    @Override protected int list_getCount() {
        // Built on demand, because the observer may have cleared the list since the last call.
        loadViewCheck();
        return m_currentItems.size();
    }

    private Bitmap m_imgInfo = null;
    private View getView_statusText(View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_browse_simplelist, parent, false);
        {
            // Status text is read from native code on every bind, which is what lets refreshStatus
            // update it by rebinding the row.
            String text = getStatusText();
            final TextView textView = (TextView) rowView.findViewById(R.id.title);
            textView.setText(text);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            if (m_imgInfo == null) m_imgInfo = Utility.loadStockBitmapForView("info", imageView);
            imageView.setImageBitmap(m_imgInfo);
        }
        return rowView;
    }
    private View getView_header(ViewGroup parent, String textHeader)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_sectionheader, parent, false);
        final TextView textView = (TextView) rowView.findViewById(R.id.textView);
        textView.setText(textHeader);
        return rowView;
    }

    @Override protected boolean list_itemClickable(int pos) {
        return list_itemDesc(pos).clickable();
    }

    private itemDesc itemHeader(String text) {
        return new itemDesc() {
            View makeView(View convertView, ViewGroup parent) {return getView_header(parent, text); }
        };
    }
    private itemDesc itemFolder(PrefsLibraryAdapter adapter, int idx) {
        return new itemDesc() {
            // The index is fixed when the list is built; the list is rebuilt whenever the adapter
            // notifies a change.
            View makeView(View convertView, ViewGroup parent) {return adapter.getView(idx, convertView, parent);}
            boolean clickable() {return adapter.itemClickable(idx); }
            void onClick(View p) {adapter.itemClicked(idx);}
        };
    }

    private itemDesc list_itemDesc(int pos) {
        loadViewCheck();
        return m_currentItems.get(pos);
    }

    @Override protected View list_getView(int pos, View convertView, ViewGroup parent)
    {
        return list_itemDesc(pos).makeView(convertView, parent);
    }

    @Override protected void list_itemClicked(int pos, View convertView) {
        list_itemDesc(pos).onClick(convertView);
    }

    @Override
    protected void onViewCreated() {
        // The handle is created only once, so recreating the view keeps the existing native
        // object.
        if (mNativeObj == 0) {
            mNativeObj= initN();
        }

        Utility.applyColorsToDialog(mRootView);
        
        super.onViewCreated();
        
        // During first run, the footer adds back and next: back returns to the parent page, and
        // next pushes the completion page.
        if (foobar2000instance.firstRunInProgress) {
            setFooterFirstRun(this::firstRun_prev, this::firstRun_next);
        }
    }

    private void firstRun_prev(View sender) {
        returnToParent();
    }

    private void firstRun_next(View sender) {
        this.pushView(new FirstRunDone());
    }

    /**
     * Only rows whose descriptor shows status are refreshed, not the whole list; nothing happens
     * when no view exists.
     */
    private void refreshStatus() {
        if (mRootView != null) {
            int count = list_getCount();
            for (int i =0; i < count; ++i) {
                itemDesc d = list_itemDesc(i);
                if (d.showsStatus()) list_refreshItem(i);
            }
        }
    }

    private String getStatusText() 
    {
        String[] lines = getStatusLines();
        return Utility.combineStrings(lines, "\n");
    }

    private void onLibraryStateChange() {
        refreshStatus();
    }

    /**
     * Each resource is freed at most once, because the handle is zeroed and the adapters are
     * nulled after disposal, so a repeat call does nothing.
     */
    private void cleanup() {
        if (mNativeObj != 0) {
            cleanupN(mNativeObj);
            mNativeObj = 0;
        }

        if (m_adapterFolders != null) {
            m_adapterFolders.dispose();
            m_adapterFolders = null;
        }

        if (m_adapterPlaylists != null) {
            m_adapterPlaylists.dispose();
            m_adapterPlaylists = null;
        }
    }
    
    @Override
    public void onDisposed() {
        super.onDisposed();
        cleanup();
    }
}
