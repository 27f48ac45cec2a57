/*
 * Music-folder page of the first-run sequence on the FTP transfer path. A list backed by a
 * PrefsLibraryAdapter lets the user pick folders, and Next moves on to FTPServerPage. The adapter
 * is created with the page, handed to the list when the view is built, and disposed with the page.
 */
package com.ixbera.foobar2000.FirstRun;

import android.view.View;
import android.widget.ListView;

import com.ixbera.foobar2000.FTPServerPage;
import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.PrefsLibraryAdapter;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;

public class FirstRunChooseFolders extends NavStackItemLite implements View.OnClickListener {
        @Override
    public void onDisposed() {
        super.onDisposed();
        if (m_adapter != null) {m_adapter.dispose(); m_adapter = null;}
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setHeaderText("Music Folders");
        Utility.applyColorsToDialog(mRootView);
        final ListView lv = (ListView)mRootView.findViewById(R.id.listFolders);
        lv.setAdapter(m_adapter);
        // Taps are forwarded by position to the adapter, which handles the folder selection
        // itself; the adapter is looked up at tap time, not captured.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            m_adapter.itemClicked(position);
        });
        setFooterFirstRun(this, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.prev:
                returnToParent();
                break;
            case R.id.next:
                onNext();
                break;
        }
    }

    private void onNext () {
        pushView(new FTPServerPage());
    }
    
    @Override
    protected int getViewResource() {return R.layout.first_run_folders;}
    /**
     * Built at construction, before any view exists, so a rebuilt view is bound to the same
     * adapter; onDisposed releases it and sets it to null.
     */
    private PrefsLibraryAdapter m_adapter = PrefsLibraryAdapter.newFoldersFTP(this);
}
