package com.ixbera.foobar2000;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Debounces edits across all editors. Each change queues its editor once and restarts a 1-second
 * timer. When the timer fires, every queued editor reports its text; this runs on the
 * java.util.Timer thread, and holds the class lock so that no edit comes in during it.
 */
public final class EditNotify implements TextWatcher {
    static List<EditNotify> g_pending = new LinkedList<>();
    static Timer g_timer = null;

    static synchronized void startTimer() {
        // Only the most recent change schedules a flush, and cancelling ends the old Timer's
        // thread.
        cancelTimer();
        TimerTask action = new TimerTask() {
            public void run() {flushPending();}
        };
        g_timer = new Timer();
        g_timer.schedule(action, 1000);
    }

    static synchronized void cancelTimer() {
        if (g_timer != null) {
            g_timer.cancel();
            g_timer = null;
        }
    }

    static synchronized void flushPending() {
        for (EditNotify ent : g_pending) {
            ent.flush();
        }
        g_pending.clear();
        cancelTimer();
    }

    public interface Callback {
        void edited(String newValue);
    }

    EditNotify(EditText source, Callback cb) {
        m_editor = source;
        m_cb = cb;
    }

    private final EditText m_editor;
    private final Callback m_cb;

    public static void setup(EditText editor, Callback cb) {
        editor.addTextChangedListener(new EditNotify(editor, cb));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Reports the editor's text at flush time, not the text of any single change.
     */
    private void flush() {
        m_cb.edited(m_editor.getText().toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The contains check yields one callback per editor per flush, however many changes came
        // in.
        synchronized (EditNotify.class) {
            if (!g_pending.contains(this)) g_pending.add(this);
            startTimer();
        }
    }
}
