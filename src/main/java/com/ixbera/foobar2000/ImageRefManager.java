/*
 * Keeps bitmaps in one static map keyed by int handles, guarded by the class lock, so callers can
 * pass an int instead of the object; handle 0 means no image.
 */
package com.ixbera.foobar2000;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.TreeMap;

public class ImageRefManager {
    static Map<Integer,Bitmap> mContent = new TreeMap<>();
    static int mIncrement = 0;

    public static int addImage( Bitmap bmp )
    {
        int retVal = 0;
        if (bmp != null)
        {
            synchronized ( ImageRefManager.class )
            {
                // Pre-increment makes the first handle 1, leaving 0 for null input.
                retVal = ++mIncrement;
                mContent.put(retVal,bmp);
            }
        }
        return retVal;
    }

    public static Bitmap resolveImage( int handle )
    {
        Bitmap retVal = null;
        if (handle != 0)
        {
            synchronized ( ImageRefManager.class )
            {
                retVal = mContent.get(handle);
            }
        }
        return retVal;
    }

    public static void removeImage( int handle )
    {
        if (handle != 0)
        {
            synchronized ( ImageRefManager.class )
            {
                Bitmap prev = mContent.remove(handle);
                if (prev != null)
                {
                    // Removal also recycles, so a bitmap got earlier from resolveImage must not be
                    // drawn afterward.
                    prev.recycle();
                }
            }
        }
    }
}
