/*
 * Edits a text setting reached through a native callback handle. start takes a reference on the
 * handle and reads the current value into m_state, typing keeps m_state in step, and onDisposed
 * writes the value back and releases the reference. Load and Save appear only when file picking is
 * available and move the text to or from a chosen document as UTF-8. Reset asks for confirmation
 * and then puts in the native default. Nothing reaches the native side until disposal.
 */
package com.ixbera.foobar2000;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

final class PrefsTextEdit extends NavStackItemLite {
    static void start(Fb2kMenuContext parent, long callback) {
        PrefsTextEdit item = new PrefsTextEdit();
        // This addRef pairs with the release in onDisposed and keeps the handle valid for the life
        // of the item.
        item.m_callback = callback; Utility.addRef(callback);
        item.m_state = getValue(callback);
        parent.pushView(item);
    }

    @Override
    protected int getViewResource() {
        return R.layout.prefs_advanced_textedit;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
    
        HeaderBuilder hb = headerBuilder(getTitle(m_callback));
        if (PickFile.available()) {
            hb.addButton("Load", this::onLoad);
            hb.addButton("Save", this::onSave);
        }
        hb.addButton("Reset", this::onReset);
		setHeaderItems(hb.build());

        EditText edit = mRootView.findViewById(R.id.textEdit);

        edit.setText(m_state);

        // Every edit updates m_state, which is what onSave writes and onDisposed stores.
        edit.addTextChangedListener(Utility.textWatcherLite(s -> m_state = s));
    }

    private void onSave(View v) {
        PickFile.startSave(this::saveHere, "text/plain", "Export UPnP Settings");
    }

    private void onLoad(View v) {
        PickFile.start(this::loadThisFile, "text/*", "Import UPnP Settings");
    }
    private void saveHere(Uri file ) {
        // Mode "wt" truncates the file, so saving a shorter text leaves no old tail.
        // try-with-resources closes both the stream and the descriptor even when the write throws.
        try (AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(file, "wt")) {
            if (fd != null) {
                try (FileOutputStream str = fd.createOutputStream()) {
                    str.write(m_state.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                Utility.toastMessage("Could not open file");
            }
        } catch (Exception ex) {
            // Any failure is shown as a toast with the exception message, and m_state is left
            // unchanged.
            Utility.toastMessage(ex.getMessage());
        }
    }
    private void setText(String val) {
        // m_state is set directly as well as the editor, so load and reset values are the ones
        // stored on disposal.
        m_state = val;
        ((EditText)mRootView.findViewById(R.id.textEdit)).setText(val);
    }
    private void loadThisFile(Uri file) {
        try (AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(file, "r"))
        {
            if (fd != null) {
                try (FileInputStream str = fd.createInputStream()) {
                    // The whole file is decoded as UTF-8 and replaces the current text.
                    String text = Utility.stringFromStream(str, StandardCharsets.UTF_8);
                    setText(text);
                }
            } else {
                Utility.toastMessage("Could not open file");
            }
        } catch (Exception ex) {
            Utility.toastMessage(ex.getMessage());
        }
    }
    private void onReset(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getTitle(m_callback));
        b.setMessage( "Reset to default settings?" );
        // Cancel has no listener, so choosing it only closes the dialog and keeps the text.
        b.setNegativeButton("Cancel", null);
        b.setPositiveButton("Reset", (x,y)->resetConfirmed());
        b.show();
    }
    private void resetConfirmed() {
        // Only the edited text changes here; the native value is replaced at disposal like any
        // other edit.
        setText(getDefaultValue(m_callback));
    }
    @Override
    public void onDisposed() {
        super.onDisposed();
        // Zero marks the handle as already released, so a second disposal neither writes nor
        // releases again.
        if (m_callback != 0) {
            setValue(m_callback, m_state);
            Utility.release(m_callback); m_callback = 0;
        }
    }
    static native String getTitle(long callback);
    static native String getValue(long callback);
    static native void setValue(long callback, String value);
    static native String getDefaultValue(long callback);
    private long m_callback = 0;
    private String m_state;
};
