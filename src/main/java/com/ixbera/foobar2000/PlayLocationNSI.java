/*
 * Asks the user for a location and passes it to native code to play it, add it to a playlist or
 * create a playlist from it. The text field starts with the last value the native side reports.
 * Play, from its button or from Enter, leaves the view before starting playback; add and create
 * keep the view open. The async methods switch a busy state on and off, or leave the view.
 */
package com.ixbera.foobar2000;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

final class PlayLocationNSI extends NavStackItemLite
        implements View.OnClickListener, View.OnKeyListener {

    public static void start(Fb2kMenuContext ctx) {
        ctx.pushView(new PlayLocationNSI());
    }
    @Override protected int getViewResource() {return R.layout.play_location;}
    @Override protected Adapter headerItems() {return headerBuilder("Play Location").build();}
    @Override
    protected void onViewCreated() {
        View contents = mRootView;
        Utility.applyColorsToDialog(contents);
        TextView edit = contents.findViewById(R.id.editText);
        edit.setText(getLastValue());
        edit.setOnKeyListener(this);
        ((Button)contents.findViewById(R.id.play)).setOnClickListener(this);
        ((Button)contents.findViewById(R.id.add)).setOnClickListener(this);
        ((Button)contents.findViewById(R.id.create)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every button hides the soft keyboard first, before its action runs.
        getActivity().hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.play:
                doPlay();break;
            case R.id.add:
                addToPlaylist(getURL());break;
            case R.id.create:
                createPlaylist(getURL());break;
        }
    }

    /**
     * Returns an empty string rather than null when the view or the field is missing, so the
     * native calls always get a string.
     */
    String getURL() {
        String rv = "";
        View contents = mRootView;
        if (contents != null) {
            TextView loc = contents.findViewById(R.id.editText);
            if (loc != null) rv = loc.getText().toString();
        }
        return rv;
    }

    /**
     * The text is read before leaving the view; getURL gives an empty string once the view is
     * gone.
     */
    private void doPlay() {
        String URL = getURL();
        returnToParent();
        playLocation(URL);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is handled, so one Enter press plays once and its key-up is ignored. Other
        // keys return false and still reach the text field.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            doPlay();
            return true;
        }
        return false;
    }
    /**
     * While busy, play and add are disabled and the progress bar shows; create stays enabled. Does
     * nothing once the view is gone.
     */
    private void toggleAsync(boolean v) {
        View contents = mRootView;
        if (contents == null) return;
        ((Button)contents.findViewById(R.id.play)).setEnabled(!v);
        ((Button)contents.findViewById(R.id.add)).setEnabled(!v);
        ProgressBar progress = contents.findViewById(R.id.progress);
        progress.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressWarnings("unused")
    private void asyncStart() {
        toggleAsync(true);
    }

    @SuppressWarnings("unused")
    private void asyncStop() {
        toggleAsync(false);
    }

    @SuppressWarnings("unused")
    private void asyncDone() {
        returnToParent();
    }


    private native void addToPlaylist(String url);
    private native void playLocation(String url);
    private native void createPlaylist(String url);
    private native String getLastValue();
}
