package com.ixbera.foobar2000;

import java.io.File;

/**
 * Engine stand-in: what the TuneFUSION pages' shadows (package ...TuneFUSION) reach of Engine.
 */
public final class TuneFusionStandIn {
    private TuneFusionStandIn() {}

    public static long tuneFusionCommon() { return Engine.tuneFusion(); }
    public static long tuneFusionView(Object page) { return Engine.tuneFusionView(page); }
    public static String paired() { Engine.tuneFusion(); return Engine.tuneFusion.paired(); }
    public static void sync() { Engine.sync(); }
    public static boolean syncing() { return Engine.tuneFusion != null && Engine.tuneFusion.syncing; }
    public static int percentDone() {
        final Engine.TuneFusion tf = Engine.tuneFusion;
        return tf == null || tf.total == 0 ? 0 : tf.done * 100 / tf.total;
    }
    public static String status() { return Engine.tuneFusion == null ? "" : Engine.tuneFusion.status; }
    public static String peer() { return Engine.peer(); }
    public static boolean passCodeMatches(String code) {
        final String expected = Engine.getConfig(Engine.cfgPeerPassCode);
        return code != null && expected != null && expected.equals(code.trim());
    }
    public static void pair() { Engine.setConfig(Engine.cfgPaired, Engine.peer()); }
    /** The status pages then show nothing paired and no sync. */
    public static void unpair() {
        Engine.removeConfig(Engine.cfgPaired);
        Engine.tuneFusion();
        Engine.tuneFusion.status = "";
        Engine.tfRefresh();
    }
    public static String userFolder() { return Engine.getConfig(Engine.cfgUserFolder); }
    public static void setUserFolder(String path) {
        if (path == null) Engine.removeConfig(Engine.cfgUserFolder); else Engine.setConfig(Engine.cfgUserFolder, path);
    }
    public static boolean destinationHasFiles() {
        Engine.tuneFusion();
        final File[] files = Engine.tuneFusion.destination().listFiles();
        return files != null && files.length > 0;
    }
    public static void clearDestination() { Engine.tuneFusion(); Engine.clearDestination(); }
    public static void release(long h) { Engine.release(h); }
    public static long newHandle(Object o) { return Engine.newHandle(o); }
    public static void later(double seconds, Runnable r) {
        final long[] t = new long[1];
        t[0] = Engine.registerTimer(seconds, (Runnable) () -> {
            Engine.release(t[0]);
            r.run();
        });
    }
    public static void inWorkerThread(Runnable r) { Engine.inWorkerThread(r); }
    public static void onMain(Runnable r) { Engine.main().post(r); }
}
