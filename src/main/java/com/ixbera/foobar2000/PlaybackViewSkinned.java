/*
 * A view whose drawing and input handling are done by a native object, created in onDraw for the
 * current size and freed when the view leaves the window. Touches, a long press, an outward pinch
 * and D-pad or select keys are turned into small integer codes and passed to native methods; touch
 * and zoom events are dropped while no native object exists. The most recently attached view is
 * kept in a static weak reference, and context menu creation goes through it. It chooses between
 * the playback menu and the artwork menu by the m_triggerMenuAA flag, which showMoreAA sets around
 * showContextMenu.
 */
package com.ixbera.foobar2000;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import java.lang.ref.WeakReference;

final class PlaybackViewSkinned extends View implements
        ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Weak, so a view that was removed can still be garbage collected.
     */
    static WeakReference<PlaybackViewSkinned> mInstance;
    
    private long getNativeObj() {return mNativeObj;}
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector m_scaleGestureDetector;
    /**
     * True from an accepted scale begin until the first zoom event or the end of the gesture.
     */
    private boolean m_zooming;
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Only spreading fingers count, and the flag is cleared once the zoom event is sent, so a
        // single pinch sends it at most once.
        if (m_zooming && detector.getScaleFactor() > 1.0f) {
            sendUserEvent(eventZoom, detector.getFocusX(), detector.getFocusY());
            m_zooming = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch is accepted only where the native hit test allows a zoom at the focus point;
        // returning false tells the detector to ignore the rest of that gesture.
        if (mNativeObj != 0) if (eventHitTest(mNativeObj, eventZoom, Math.round(detector.getFocusX()), Math.round(detector.getFocusY()))) {
            m_zooming=true;
            return true;
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        m_zooming = false;
    }

    public PlaybackViewSkinned(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        
        // Key focus lets the D-pad handlers run, but the view does not take focus when touched.
        setFocusable(true);
        setFocusableInTouchMode(false);
        
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                sendUserEvent(eventLongPress, e);
            }
        });
        
        m_scaleGestureDetector = new ScaleGestureDetector(context, this);
        
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (mNativeObj == 0) return false;
    
            // The scale detector sees every event, including those the gesture detector then
            // consumes.
            m_scaleGestureDetector.onTouchEvent(event);
            if (mGestureDetector.onTouchEvent(event)) return true;
    
            final int action = MotionEventCompat.getActionMasked(event);
            int evtType;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    evtType = eventDown;
                    break;
                case MotionEvent.ACTION_MOVE:
                    evtType = eventMove;
                    break;
                case MotionEvent.ACTION_UP:
                    evtType = eventUp;
                    break;
                // Other actions, such as a second pointer going down, go to the base view.
                default:
                    return super.onTouchEvent(event);
            }
    
            sendUserEvent(evtType, event);
    
            return true;
        } catch (Exception e) {
            Utility.consoleOutput("User input handling failure");
            Utility.printException(e);
            return false;
        }

    }
    
    private void sendUserEvent( int what, MotionEvent e) {
        sendUserEvent(what, e.getX(), e.getY());
    }
    
    private void sendUserEvent( int what, float mouseX, float mouseY) {
        // Code 0 means no event and is dropped; coordinates are rounded, so 12.5 becomes 13.
        if (what != 0) {
            if (mNativeObj != 0) onUserEvent(mNativeObj, what, Math.round(mouseX), Math.round(mouseY));
        }
    }
    
    /**
     * The flag is true only while showContextMenu runs, so only a menu built during that call
     * becomes the artwork menu.
     */
    private void showMoreAA() {m_triggerMenuAA = true; showContextMenu(); m_triggerMenuAA = false;}

    private void showMore(int obtrusive, int offsetX, int offsetY, int cx) {
        // Clearing the flag makes the menu built here the playback menu.
        m_triggerMenuAA = false;
        showContextMenu();
    }
    
    private long mNativeObj = 0;

    private void clearNativeObj() {
        // Zeroing the handle makes the input paths skip native calls and lets the next onDraw
        // build a new object.
        if (mNativeObj != 0) {
            freeNativeObj(mNativeObj);
            mNativeObj = 0;
        }
    }
    
    @Override protected void onAttachedToWindow() {
        // Whichever view attached last becomes the one that the static menu setup uses.
        mInstance = new WeakReference<>(this);
        super.onAttachedToWindow();
    }
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Freed after the base class detaches; onDraw builds a new object if the view is drawn
        // again.
        clearNativeObj();
    }
    
    private void onShowArt() {
        final String what = getActiveAA();
        if (Utility.canShowCurrentCover(what)) {
            Utility.showCurrentCover(what);
            // The switch to browse happens only when a cover could be shown.
            MainActivity.instance.switchToBrowse();
        }
    }
    
    static PlaybackViewSkinned instance() {
        return mInstance == null ? null : mInstance.get();
    }
    
    /**
     * Works on the last attached view rather than on a given receiver, and returns false when that
     * view is gone.
     */
    public static boolean setupContextMenu(ContextMenu menu) {
        final PlaybackViewSkinned ins = instance();
        if (ins == null) return false;
        ins.setupContextMenuInner(menu);
        return true;
    }

    private void setupContextMenuInner(ContextMenu menu) {
        if (m_triggerMenuAA) {
            PlaybackMenu.setupAA( menu, getActiveAA() , this::setActiveAA);
        } else {
            PlaybackMenu.setup( menu, contextMenuFlags() );
        }
    }
    
    private boolean m_triggerMenuAA = false;
    
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        setupContextMenu(menu);
    }
    
    
    boolean handleDPAD(int keyCode, final int keySub) {
        // Maps each direction key to horizontal and vertical steps of -1, 0 or 1, with up and left
        // negative, while center, enter and space become 0,0. Keys not listed return false, so the
        // callers pass them on to the base view.
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return onDPAD( 0, -1, keySub);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return onDPAD( 0, 1, keySub);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return onDPAD( -1, 0, keySub);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return onDPAD( 1, 0, keySub);
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                return onDPAD( -1, -1, keySub);
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                return onDPAD( -1, 1, keySub);
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                return onDPAD( 1, -1, keySub);
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                return onDPAD( 1, 1, keySub);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                return onDPAD( 0, 0, keySub);
            default:
                return false;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Tracking is needed for the system to call onKeyLongPress for these keys.
            event.startTracking();
        }
        // Keys the native side does not take go to the base view.
        return handleDPAD(keyCode, keyDown) || super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return handleDPAD(keyCode, keyUp) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return handleDPAD(keyCode, keyLongPress) || super.onKeyLongPress(keyCode, event);
    }
    
    /**
     * keySub values passed to onDPAD to tell a press, a release and a long press apart.
     */
    private static final int keyDown = 1;
    private static final int keyUp = 2;
    /**
     * Event codes for onUserEvent and eventHitTest; sendUserEvent drops code 0.
     */
    private final int eventDown = 1;
    private final int eventUp = 2;
    private final int eventMove = 3;
    private final int eventLongPress = 4;
    private final int eventZoom = 5;
    private static final int keyLongPress = 4;

    /**
     * Size that the current native object was created for.
     */
    private int mWidth = 0, mHeight = 0;
    
    native boolean sliderHitTest(int x, int y);
    private native void onUserEvent(final long nativeObj, final int what, final int x, final int y);
    private native boolean eventHitTest(final long nativeObj, final int what, final int x, final int y);

    private native boolean canHandleGesture(final long nativeObj);
    
    private native boolean onDPAD(final int direction_h, final int direction_v, final int keySub);
    
    private native int contextMenuFlags();
    
    private native long newNativeObj(int w, int h, int flags);
    private native void freeNativeObj(long nativeObj);
    private native void drawNative(long nativeObj, Canvas dc, int x, int y, int cx, int cy);
    private native String getActiveAA();
    private native void setActiveAA(String what);
    
    private Rect mRCClip = new Rect();
    
    /**
     * Returns 2 on a TV; otherwise 1 when the view area in density-independent pixels is at least
     * 480000, and 0 below that. For example, a 1080 by 2340 pixel view at density 2.75 is about
     * 393 by 851 dp, roughly 334000, so it gets 0. A density of zero or less skips the division
     * and also gives 0.
     */
    private int getSizeClass() {
        if (Utility.isAndroidTV()) return 2;
        final float mult = Utility.anyContext().getResources().getDisplayMetrics().density;
        if (mult > 0) {
            final float avgPainted = (mWidth / mult) * (mHeight / mult);
            if (avgPainted >= 480000) return 1;
        }
        return 0;
    }
    
    @Override protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        // A missing object or a size change rebuilds the native object, so its size and size class
        // match the view being drawn.
        if (mNativeObj == 0 || w != mWidth || h != mHeight) {
            clearNativeObj();
            mWidth = w; mHeight = h;
            final int sizeClass = getSizeClass();
            mNativeObj = newNativeObj(mWidth, mHeight, sizeClass);
        }
        // getClipBounds returns false for an empty clip, which skips drawing; otherwise only the
        // clipped rectangle is passed to the native draw.
        if (canvas.getClipBounds(mRCClip))
            drawNative(mNativeObj, canvas, mRCClip.left, mRCClip.top, mRCClip.width(), mRCClip.height());
    }
    
}
