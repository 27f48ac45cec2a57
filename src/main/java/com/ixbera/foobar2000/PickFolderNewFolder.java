/*
 * Collects a name for a new folder in a small dialog view and passes it back to the caller. A text
 * watcher keeps m_name in step with the edit field, and the create button is enabled only while
 * nameValid accepts that name. When create is tapped, done hands the name to the callback and pops
 * this view.
 */
package com.ixbera.foobar2000;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PickFolderNewFolder extends NavStackItemLite {
    private String m_name = "";
    private final Callback m_callback;

    interface Callback {
        void newFolderName(String folderName);
    }

    PickFolderNewFolder(Callback cb) {
        m_callback = cb;
    }

    @Override protected void onViewCreated() {
        super.onViewCreated();

        Utility.applyColorsToDialog(mRootView);

        mRootView.findViewById(R.id.new_folder_create).setOnClickListener( view -> done() );

        final EditText edit = edit();

        // The stored name is put into the field before the watcher is attached, so restoring it
        // does not run afterTextChanged.
        edit.setText(m_name);

        edit.addTextChangedListener( new TextWatcher() {
            @Override public void afterTextChanged(Editable editable) {
                m_name = editable.toString();
                refreshButton();
            }

            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        } );

        refreshButton();
    }

    private boolean nameValid() {
        // Rejects an empty name, a leading dot, and a leading or trailing space; for example "a b"
        // is accepted but ".x" and "x " are not.
        return m_name.length() > 0 && !m_name.startsWith(".") && !m_name.startsWith(" ") && !m_name.endsWith(" ");
    }

    private void refreshButton() {
        // The view may not exist yet, so the button update is skipped until the view has been
        // created.
        if (mRootView == null) return;
        boolean valid = nameValid();
        mRootView.findViewById(R.id.new_folder_create).setEnabled( valid );
    }

    private EditText edit() {
        return mRootView.findViewById(R.id.new_folder_name);
    }

    private void done() {
        getActivity().hideSoftKeyboard();
        // The callback gets the name before this view returns to its parent.
        m_callback.newFolderName(m_name);
        returnToParent();
    }

    @Override protected int getViewResource() {
        return R.layout.pick_folder_new_folder;
    }
}
