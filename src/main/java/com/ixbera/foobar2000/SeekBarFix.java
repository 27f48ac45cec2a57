/*
 * Lets a SeekBar work while rotated: measuring swaps the width and height specs at quarter turns,
 * and D-pad keys are remapped by the rotation so that a key press moves in the direction seen on
 * screen.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

public class SeekBarFix extends SeekBar {
    public SeekBarFix(Context context)
    {
        super(context);
    }

    public SeekBarFix(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SeekBarFix(Context context, AttributeSet attrs, int defstyle)
    {
        super(context, attrs, defstyle);
    }

    /**
     * The directions go clockwise in 45-degree steps starting at up, so index times 45 is the
     * angle of each key.
     */
    static final int[] direction_keycodes = new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP_LEFT};
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A rotation of 270 gives 270 % 180 = 90, so both quarter turns swap the specs.
        float d = getRotation() % 180;
        if (d == 90)
        {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int dir = -1;
        for(int k=0;k<direction_keycodes.length;k++)
        {
            if (keyCode == direction_keycodes[k]) {dir = k;break;}
        }
        if (dir < 0)
        {
            return super.onKeyDown(keyCode, event);
        }
        // Turns the key back by the view's rotation. At rotation 90, RIGHT has index 2 (90
        // degrees), and (90 + 270) % 360 = 0, so it becomes UP. The mapping assumes a rotation
        // that is a multiple of 45 within 0 to 360.
        dir = (dir * 45 + (360 - (int)getRotation())) % 360;
        dir /= 45;
        keyCode = direction_keycodes[dir];
        return super.onKeyDown(keyCode, event);
    }
}
