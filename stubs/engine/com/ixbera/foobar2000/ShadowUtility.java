package com.ixbera.foobar2000;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Engine stand-in: Utility's native methods, answered from Engine's state.
 */
@Implements(value = Utility.class, isInAndroidSdk = false)
public class ShadowUtility {
    @Implementation protected static String getConfigString(String name, String defaultValue) { return Engine.getConfigString(name, defaultValue); }
    @Implementation protected static void setConfigString(String name, String value) { Engine.setConfig(name, value); }
    @Implementation protected static int getConfigInt(String name, int defaultValue) { return Engine.getConfigInt(name, defaultValue); }
    @Implementation protected static void setConfigInt(String name, int value) { Engine.setConfig(name, Integer.toString(value)); }
    @Implementation protected static long addConfigNotify(String name, Runnable proc) { return Engine.addConfigNotify(name, proc); }

    @Implementation protected static void addRef(long obj) { Engine.addRef(obj); }
    @Implementation protected static void release(long obj) { Engine.release(obj); }
    @Implementation protected static void releaseLater(long obj, float seconds) {
        Engine.main().postDelayed(() -> Engine.release(obj), Math.round(seconds * 1000));
    }
    @Implementation protected static void callCompletionNotify(long ref, int status) { Engine.complete(ref, status); }
    @Implementation protected static void callStringReceiver(long ref, String value) { Engine.complete(ref, value); }
    @Implementation protected static String getString(long obj) { return Engine.get(obj, String.class); }

    @Implementation protected static void consoleOutput(String msg) { Engine.consoleOutput(msg); }
    @Implementation protected static String profilePath() { return Engine.profilePath(); }
    @Implementation protected static String profileMusicPath() { return Engine.profileMusicPath(); }

    @Implementation protected static long registerTimerN(double span, Object window) { return Engine.registerTimer(span, window); }
    @Implementation protected static void inWorkerThread(Runnable r) { Engine.inWorkerThread(r); }
    @Implementation protected static void inCpuWorkerThread(Runnable r) { Engine.inWorkerThread(r); }
    @Implementation protected static void threadEntryProc(long what) { Engine.threadEntry(what); }

    @Implementation protected static boolean isThemeBlack() { return Engine.isThemeBlack(); }
    @Implementation protected static int readColorText() { return Engine.skinColor("text"); }
    @Implementation protected static int readColorBackground() { return Engine.skinColor("background"); }
    @Implementation protected static int readColorHighlight() { return Engine.skinColor("highlight"); }
    @Implementation protected static int readColorGray() { return Engine.skinColor("gray"); }
    @Implementation protected static int readColorDisabled() { return Engine.skinColor("disabled"); }
    @Implementation protected static int readColorGroupHeaderBackground() { return Engine.skinColor("groupheader"); }
    @Implementation protected static String readColorSysTheme() { return Engine.skin().get("systheme"); }

    @Implementation protected static String[] makeBrowseContextMenu(long items, String place, Fb2kMenuContext ctx) { return Engine.contextMenu(Engine.get(items)); }
    @Implementation protected static void execBrowseContextMenu(long items, String place, String command, Fb2kMenuContext ctx) { Engine.execContextMenu(Engine.get(items), command, ctx); }
    @Implementation protected static String menuCommandDelete() { return "delete"; }
    @Implementation protected static String menuCommandRename() { return "rename"; }
    @Implementation protected static void startPickItem(Fb2kMenuContext parent, Utility.PickItemListener listener, String title, Utility.PickerItem[] items, int index) {
        Engine.pickItem(parent, listener, title, items, index);
    }
    @Implementation protected static void spawnToolsRoot(Fb2kMenuContext ctx) { Engine.showToolsRoot(ctx); }
    @Implementation protected static void openPicViewer(Object ctx, long obj) {
        final java.util.List<java.io.File> list = Engine.tracksOf(Engine.get(obj));
        final java.io.File pic = list.isEmpty() ? null : Engine.albumPicture(list.get(0).getParentFile());
        if (pic == null) {
            Utility.toastMessage("No picture");
            return;
        }
        final long h = Engine.newHandle(pic.getPath());
        PictureViewer.start((Fb2kMenuContext) ctx, h);
        Engine.release(h);
    }
    @Implementation protected static int arrayItemCount(long arr) {
        final Object o = Engine.get(arr);
        return o instanceof Engine.OptionList ? ((Engine.OptionList) o).rows.size() : 0;
    }
    @Implementation protected static String formatDecibels(float value) {
        return Math.abs(value) < 0.05f ? "0.0 dB" : String.format(java.util.Locale.US, "%+.1f dB", value);
    }
    @Implementation protected static int trackCount(long track) { return Engine.tracksOf(Engine.get(track)).size(); }
    @Implementation protected static String formatTrackInfoWithIndex(long track, int index, String spec) {
        final java.util.List<java.io.File> list = Engine.tracksOf(Engine.get(track));
        if (index < 0 || index >= list.size()) return "";
        final java.io.File f = list.get(index);
        return spec.replace("%title%", Engine.title(f)).replace("%album%", Engine.album(f)).replace("%path%", f.getPath());
    }
    @Implementation protected static long loadStockImage(String which, int width, int height) {
        final Bitmap b = Engine.stockImage(which, width, height);
        return b == null ? 0 : Engine.newHandle(b);
    }

    /** A stock image or a picture file, decoded on a worker; the reply comes through DeliverImageAsync. */
    @Implementation protected static void LoadImageAsyncNative(String which, int width, int height, Object reply) {
        Engine.inWorkerThread(() -> {
            Bitmap b = Engine.stockImage(which, width, height);
            java.io.File file = new java.io.File(which);
            // a network picture (a station's logo) is fetched once into the cache
            if (b == null && Engine.isNetwork(which)) {
                try { file = Engine.fetch(which); } catch (java.io.IOException e) { Engine.consoleOutput("Image " + which + ": " + e.getMessage()); }
            }
            if (b == null && file.isFile()) {
                b = Engine.sized(GlobalRefManager.add(ImageTools.bitmapFromPath(file.getPath(), Engine.loadArgs(width, height))), width, height);
            }
            final long h = b == null ? 0 : Engine.newHandle(b);
            Engine.main().post(() -> {
                org.robolectric.util.ReflectionHelpers.callStaticMethod(Utility.class, "DeliverImageAsync",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Object.class, reply),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, h));
                Engine.release(h);
            });
        });
    }
    @Implementation protected static boolean canShowCurrentCover(String p) { return Engine.currentPicture(p) != null; }
    @Implementation protected static void showCurrentCover(String p) {
        final java.io.File pic = Engine.currentPicture(p);
        if (pic == null) return;
        final long h = Engine.newHandle(pic.getPath());
        PictureViewer.start(foobar2000instance.browseTopContext(), h);
        Engine.release(h);
    }

    /** FileSystem's failures reach the engine object that asked. */
    @Implementation protected static void setRethrow(long notify, String what) {
        final Engine.ErrorSink sink = Engine.get(notify, Engine.ErrorSink.class);
        if (sink != null) sink.message = what;
    }
    /** A tree of the storage provider ("primary:Music") is its folder on that storage volume, where
     *  the app may read the device's storage; otherwise null, and the tree is read through FileSystem. */
    @Implementation protected static String fb2kNativePathFromTreeUri(String uri) {
        if (!Utility.testFSPermissions(false)) return null;
        final android.net.Uri tree = android.net.Uri.parse(uri);
        if (!"com.android.externalstorage.documents".equals(tree.getAuthority())) return null;
        final String id = android.provider.DocumentsContract.getTreeDocumentId(tree);
        final int colon = id.indexOf(':');
        final android.os.storage.StorageManager sm = Utility.anyContext().getSystemService(android.os.storage.StorageManager.class);
        for (android.os.storage.StorageVolume v : sm.getStorageVolumes()) {
            final String volume = v.isPrimary() ? "primary" : v.getUuid();
            if (colon > 0 && id.substring(0, colon).equals(volume) && v.getDirectory() != null) {
                final java.io.File folder = new java.io.File(v.getDirectory(), id.substring(colon + 1));
                return folder.isDirectory() ? folder.getPath() : null;
            }
        }
        return null;
    }
    /** A location as the library page shows it. */
    @Implementation protected static String pathToDisplay(String p) { return Engine.folderTitle(p); }
    @Implementation protected static String pathToDisplayShort(String p) { return Engine.folderTitle(p); }
    @Implementation protected static String fb2kPathFromTreeUri(String uri) { return Engine.treeRoots.contains(uri) ? uri : null; }
    @Implementation protected static void startPickFolderV4(Fb2kMenuContext parent, Object reply, String[] roots, boolean forWriting) {
        Engine.pickFolder(parent, reply, roots);
    }
    @Implementation protected static String[] listSubFolders(String path) { return Engine.subFolders(path); }
    /** A network folder: the location dialog answers, and the answer goes to endAddNetFolder. */
    @Implementation protected static void beginAddNetFolderNative(Fb2kMenuContext ctx, Object result) {
        final long h = Engine.newHandle((java.util.function.Consumer<String>) url -> Utility.endAddNetFolder(result, url));
        AddURLDialog.start(ctx, h, null, true);
        Engine.release(h);
    }
    @Implementation protected static void endSaveAs(Object result) {
        final java.util.function.Consumer<Object> save = Engine.pendingSave;
        Engine.pendingSave = null;
        if (save != null) save.accept(result);
    }

    @Implementation protected static int FTPDefaultPort() { return 2121; }
    @Implementation protected static void FTPOpenHelp() { Utility.openWebBrowser("https://wiki.hydrogenaud.io/"); }
    @Implementation protected static boolean FTPisRunning() { return Engine.ftpRunning; }
    @Implementation protected static String FTPaddress() { return Engine.ftpRunning ? Engine.ftpAddress : null; }
    /** Started on the address the page gives and the ftp.port setting; stopped with null. */
    @Implementation protected static void FTPtoggle(boolean enable, String param) {
        if (enable && param != null) {
            Engine.ftpAddress = "ftp://" + param + ":" + Engine.getConfigInt(Engine.cfgFtpPort, FTPDefaultPort());
            Engine.ftpRunning = true;
            Engine.consoleOutput("FTP server running at " + Engine.ftpAddress);
        } else if (!enable && Engine.ftpRunning) {
            Engine.ftpRunning = false;
            Engine.consoleOutput("FTP server stopped");
        }
    }

    @Implementation protected static Bitmap getBitmap(long obj) { return Engine.get(obj, Bitmap.class); }
    /** The handle's bitmap, handed over; no handle recycles a bitmap, so others may keep it too. */
    @Implementation protected static Bitmap detachBitmap(long obj) { return Engine.get(obj, Bitmap.class); }

    @Resetter
    public static void reset() {
        Engine.reset();
        Engine.resetApp();
    }
}
