/*
 * Decodes bitmaps from app drawables, byte arrays or file paths through doBitmapGet, which each
 * source feeds with a BitmapGet callback. When an ImageLoadArgs carries a wanted size, the image
 * is first probed for its bounds and then decoded with a sample size; otherwise it is decoded at
 * full size. In both cases the source size is written back into the args. The 2-suffixed variants
 * store the result in GlobalRefManager and return its id. initialize must run before
 * loadImageResource because it supplies the Resources.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

// This class provides various helper functions for loading images
public class ImageTools {
    static Resources mResources;
    public static void initialize(Context ctx) {mResources = ctx.getResources();}

    /**
     * A null bitmap is stored as well and still receives an id.
     */
    public static long loadImageResource2(String name, ImageLoadArgs args) {return GlobalRefManager.add(loadImageResource(name, args));}

    public static Bitmap loadImageResource(String name, ImageLoadArgs args) {
        // Name matching is case-insensitive; an unknown name gives null.
        name = name.toLowerCase();
        final int rid;
        if (name.equals("tunefusion")) rid = R.drawable.tunefusion;
        else if (name.equals("aliencat")) rid = R.drawable.aliencat_512;
        else return null;
        return doBitmapGet(args, new BitmapGet() {
            public Bitmap get(BitmapFactory.Options options) {
                return BitmapFactory.decodeResource(mResources, rid, options);
            }
        });
    }

    /**
     * A negative quality selects PNG. Otherwise quality is a 0..1 fraction scaled to JPEG's 0..100
     * range, so 0.85 becomes 85.
     */
    public static boolean saveImage(Bitmap image, String path, float quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (quality < 0) {
                image.compress(Bitmap.CompressFormat.PNG, 0, out);
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, Math.round(quality * 100.f), out);
            }
            out.flush();
            out.close();
            return true;
        } catch (Throwable t) {
            Utility.consoleOutput("Could not save bitmap, reason: " + t.getMessage());
            return false;
        }
    }

    /**
     * Divides along the side that limits the fit: a source with a wider aspect than the target
     * divides by height, otherwise by width. Example: 2000x1000 into 500x500 has aspect 2 > 1,
     * giving 1000/500 = 2. Integer division rounds down.
     */
    static int calcSampleSize(int width, int height, int wantWidth, int wantHeight) {
        return ((float) width / (float) height) > ((float) wantWidth / (float) wantHeight) ? (height / wantHeight) : (width / wantWidth);
    }

    public static Bitmap doBitmapGet(ImageLoadArgs args, BitmapGet getter) {
        try {
            // Without a usable wanted size the image is decoded once at full size.
            if (args == null || !args.haveWantedSize()) {
                Bitmap image = getter.get(null);
                if (args != null) {
                    args.mWidth = image.getWidth();
                    args.mHeight = image.getHeight();
                }
                return image;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only pass: fills outWidth, outHeight and outMimeType without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                getter.get(options);
                if (options.outMimeType.equals("image/png")) {
                    // PNG images are always decoded at full size
                    Bitmap temp = getter.get(null);
                    args.mWidth = temp.getWidth();
                    args.mHeight = temp.getHeight();
                    return temp;
                } else {
                    args.mWidth = options.outWidth;
                    args.mHeight = options.outHeight;
                }
                options.inJustDecodeBounds = false;
                // BitmapFactory treats an inSampleSize below 1 as 1, so a target larger than the
                // source decodes at full size.
                options.inSampleSize = calcSampleSize(args.mWidth, args.mHeight, args.mWantWidth, args.mWantHeight);
                return getter.get(options);
            }
        } catch (Throwable t) {
            Utility.consoleOutput("Could not load bitmap: " + t.getMessage());
            return null;
        }
    }

    public interface BitmapGet {
        Bitmap get(BitmapFactory.Options options);
    }

    public static Bitmap bitmapFromData(final byte[] data) {
        return bitmapFromData(data, null);
    }


    public static Bitmap bitmapFromPath(final String path) {
        return bitmapFromPath(path, null);
    }

    public static Bitmap bitmapFromData(final byte[] data, final ImageLoadArgs args) {
        return doBitmapGet(args, new BitmapGet() {
            public Bitmap get(BitmapFactory.Options options) {
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        });
    }

    public static Bitmap bitmapFromPath(final String path, ImageLoadArgs args) {
        return doBitmapGet(args, new BitmapGet() {
            public Bitmap get(BitmapFactory.Options options) {
                return BitmapFactory.decodeFile(path, options);
            }
        });
    }

    /**
     * Returns the same id when scaling yields the same object, including a null input. Otherwise
     * the scaled copy is registered under a new id and the original id stays registered.
     */
    public static long resizeBitmap2(long id, int width, int height) {
        final Bitmap in = (Bitmap) GlobalRefManager.resolve(id), temp = resizeBitmap(in, width, height);
        if (in == temp) return id;
        else return GlobalRefManager.add(temp);
    }

    public static Bitmap resizeBitmap(Bitmap in, int width, int height) {
        if (in == null) return null;
        else {
            // Width and height are used exactly as given, so the aspect ratio is not preserved;
            // true enables bilinear filtering.
            return Bitmap.createScaledBitmap(in, width, height, true);
        }
    }

    public static native long loadImageNamed2(String name, int width, int height);

}
