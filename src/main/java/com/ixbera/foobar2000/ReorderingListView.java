/*
 * Turns a long press on a row into a drag. The gesture detector records the pressed position.
 * While a drag is running, each move event is mapped to the row under the finger and walked toward
 * it through the ReorderListener, one neighbour swap at a time. Up or cancel ends the drag.
 * Outside a drag, touches go to ListView as usual.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place after a long press. Each step over a
 * neighbour is reported as a swap of two adjacent positions; the listener swaps its data.
 */
public class ReorderingListView extends ListView {
    /**
     * canDragItem is asked only when a long press lands on a row; swapItems always gets two
     * positions one apart.
     */
    public interface ReorderListener {
        void swapItems(int a, int b);
        boolean canDragItem(int position);
    }

    /**
     * When set, it gets every touch event, for pinch gestures.
     */
    public ScaleGestureDetector m_ScaleGestureDetector;

    private ReorderListener m_listener;
    /**
     * The dragged row's current position, which follows each swap; INVALID_POSITION when no drag
     * is running.
     */
    private int m_dragPosition = INVALID_POSITION;
    private final GestureDetector m_longPressDetector;

    public ReorderingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                beginDrag(pointToPosition((int) e.getX(), (int) e.getY()));
            }
        });
    }

    /**
     * Null turns reordering off.
     */
    public void setReorderListener(ReorderListener listener) {
        m_listener = listener;
        // Any drag in progress is dropped, so a new listener is never handed a position from the
        // old one.
        m_dragPosition = INVALID_POSITION;
    }

    private void beginDrag(int position) {
        if (m_listener != null && position != INVALID_POSITION && m_listener.canDragItem(position)) {
            m_dragPosition = position;
        }
    }

    private void dragTo(int position) {
        // Moves one row at a time, so every swap is of two neighbours.
        while (m_listener != null && position != INVALID_POSITION && position != m_dragPosition) {
            final int next = position > m_dragPosition ? m_dragPosition + 1 : m_dragPosition - 1;
            m_listener.swapItems(m_dragPosition, next);
            m_dragPosition = next;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detectors get each event before the drag check. The event that begins a long press
        // therefore still reaches ListView.
        if (m_ScaleGestureDetector != null) m_ScaleGestureDetector.onTouchEvent(ev);
        m_longPressDetector.onTouchEvent(ev);
        if (m_dragPosition == INVALID_POSITION) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_dragPosition = INVALID_POSITION;
                break;
        }
        // During a drag every event is consumed here, so ListView neither scrolls nor clicks rows.
        return true;
    }
}
