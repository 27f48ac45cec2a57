/*
 * Shows a picture from a native handle in a zoomable image view. start adds a reference to the
 * handle, and onDisposed releases it and sets it to 0. When started from another viewer, start
 * replaces the top view instead of pushing, so a run of pictures leaves only one viewer on the
 * stack.
 */
package com.ixbera.foobar2000;

import android.graphics.Bitmap;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public final class PictureViewer extends NavStackItemLite {
    private long m_retain;

    @Override
    protected int getViewResource() {return R.layout.pictureviewer;}
    @Override
    protected void onViewCreated() {
        View contents = mRootView;
        SubsamplingScaleImageView iv = contents.findViewById(R.id.picture);
        if (Utility.isAndroidTV()) {
            iv.setMaxScale(8);
        } else {
            iv.setMinimumDpi(80);
        }
        passImage(iv);
    }

    /**
     * Prefers a bitmap cloned from the handle. Failing that, it reads the handle as a string and
     * loads that as a URI; if neither yields anything, the view stays empty.
     */
    void passImage(SubsamplingScaleImageView iv) {
        Bitmap clone = Utility.cloneBitmap(m_retain);
        if (clone != null) {
            iv.setImage(ImageSource.bitmap(clone));
        } else {
            String path = Utility.getString(m_retain);
            if (path != null) {
                iv.setImage(ImageSource.uri(path));
            }
        }
    }

    @Override
    public void onDisposed() {
        super.onDisposed();
        Utility.release(m_retain);
        m_retain = 0;
    }

    public static void start(Fb2kMenuContext ctx, long bitmap) {
        PictureViewer viewer = new PictureViewer();
        viewer.m_retain = bitmap; Utility.addRef(bitmap);
        if (ctx.mParentItem instanceof PictureViewer) {
            ctx.replaceTopView(viewer);
        } else {
            ctx.pushView(viewer);
        }
    }
}
