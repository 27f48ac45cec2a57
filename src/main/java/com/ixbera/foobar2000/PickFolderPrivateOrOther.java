/*
 * Shows a view with a header and two buttons, and reports which one the user tapped: the
 * private-folder button reports false and the other-folder button reports true. start stores the
 * title and callback before pushing the view. onViewCreated wires both buttons to done, which
 * returns to the parent and then calls the callback.
 */
package com.ixbera.foobar2000;

import android.widget.TextView;

class PickFolderPrivateOrOther extends NavStackItemLite {
    private String m_title;
    private Callback m_cb;

    interface Callback {
        void selected(boolean acquireControl);
    }

    static void start(Fb2kMenuContext ctx, String title, Callback cb) {
        PickFolderPrivateOrOther fragment = new PickFolderPrivateOrOther();
        fragment.m_title = title; fragment.m_cb = cb;
        ctx.pushView(fragment);
    }

    @Override
    protected int getViewResource() {return R.layout.pick_folder_private_or_other;}
    @Override
    protected void onViewCreated() {
        ((TextView)mRootView.findViewById(R.id.header)).setText(m_title);
        mRootView.findViewById(R.id.folder_private).setOnClickListener(v -> done(false));
        mRootView.findViewById(R.id.folder_other).setOnClickListener(v -> done(true));
    }

    void done(boolean acquire) {
        returnToParent(); m_cb.selected(acquire);
    }
}
