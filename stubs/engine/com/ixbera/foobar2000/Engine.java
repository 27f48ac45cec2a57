package com.ixbera.foobar2000;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the player's native engine (libfoobar2000), which can't be had here: the state
 * that the shadows of the app's native methods share. It keeps what the Java side sets and gives
 * it back, takes lists from real input (the audio files under the library's folders) and calls
 * the Java side back where it waits for the engine. Reset between tests by the shadows' resetter.
 */
public final class Engine {
    private Engine() {}

    // ---- handles: every object the Java side holds as a long, reference counted ----
    private static final class Ref {
        final Object obj;
        int count = 1;
        Ref(Object o) { obj = o; }
    }
    private static final Map<Long, Ref> handles = new HashMap<>();
    private static long nextHandle = 1;

    /** A new handle with one reference, owned by the caller. */
    static synchronized long newHandle(Object obj) {
        final long h = nextHandle++;
        handles.put(h, new Ref(obj));
        return h;
    }
    static synchronized Object get(long h) {
        final Ref r = handles.get(h);
        return r == null ? null : r.obj;
    }
    static <T> T get(long h, Class<T> cls) {
        final Object o = get(h);
        return cls.isInstance(o) ? cls.cast(o) : null;
    }
    static synchronized void addRef(long h) {
        final Ref r = handles.get(h);
        if (r != null) r.count++;
    }
    static void release(long h) {
        Object gone = null;
        synchronized (Engine.class) {
            final Ref r = handles.get(h);
            if (r != null && --r.count == 0) {
                handles.remove(h);
                gone = r.obj;
            }
        }
        if (gone instanceof Disposable) ((Disposable) gone).dispose();
    }
    static synchronized boolean alive(long h) { return handles.containsKey(h); }

    /** Engine objects that give something up when their last reference goes. */
    interface Disposable { void dispose(); }

    // ---- threads ----
    private static Handler mainHandler;
    static synchronized Handler main() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
    static boolean onMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }
    /** Runs now when on the main thread, else posts there. */
    static void onMain(Runnable r) {
        if (onMainThread()) r.run(); else main().post(r);
    }

    private static ExecutorService workers = Executors.newFixedThreadPool(2);
    static void inWorkerThread(Runnable r) { workers.execute(r); }

    /** Calls queued for foobar2000instance.inMainThread, asked for through queueMainThreadCall. */
    private static final ConcurrentLinkedQueue<Runnable> mainCalls = new ConcurrentLinkedQueue<>();
    static void queueMainThreadCall(Runnable r) {
        mainCalls.add(r);
        foobar2000instance.instance.queueMainThreadCall();
    }
    static void runMainThreadCall() {
        final Runnable r = mainCalls.poll();
        if (r != null) r.run();
    }

    /** An engine thread, started the way the engine starts one: through Utility.startThread. */
    static void startThread(Runnable r) {
        Utility.startThread(newHandle(r), 0);
    }
    static void threadEntry(long h) {
        final Runnable r = get(h, Runnable.class);
        release(h);
        if (r != null) r.run();
    }

    /** Timers of registerTimerN: the object runs every span seconds until its handle goes. */
    static final class Timer implements Disposable, Runnable {
        final long delayMS;
        final Object what;
        long handle;
        boolean live = true;
        Timer(double span, Object w) { delayMS = Math.max(1, Math.round(span * 1000)); what = w; }
        @Override public void run() {
            if (!live) return;
            Utility.callRunnable(what);
            if (live) main().postDelayed(this, delayMS);
        }
        @Override public void dispose() {
            live = false;
            main().removeCallbacks(this);
        }
    }
    static long registerTimer(double span, Object what) {
        final Timer t = new Timer(span, what);
        t.handle = newHandle(t);
        main().postDelayed(t, t.delayMS);
        return t.handle;
    }

    /** Handles that the Java side completes: callCompletionNotify and callStringReceiver. */
    static void complete(long h, int status) {
        final Object o = get(h);
        if (o instanceof java.util.function.IntConsumer) ((java.util.function.IntConsumer) o).accept(status);
    }
    @SuppressWarnings("unchecked")
    static void complete(long h, String value) {
        final Object o = get(h);
        if (o instanceof java.util.function.Consumer) ((java.util.function.Consumer<String>) o).accept(value);
    }

    static boolean appActive, suspended;

    // ---- settings ----
    private static final Map<String, String> config = new HashMap<>();
    private static final class ConfigNotify {
        final String name;
        final Runnable proc;
        ConfigNotify(String n, Runnable p) { name = n; proc = p; }
    }
    private static final List<Long> configNotifies = new ArrayList<>();

    static synchronized String getConfig(String name) { return config.get(name); }
    static String getConfigString(String name, String def) {
        final String v = getConfig(name);
        return v == null ? def : v;
    }
    static int getConfigInt(String name, int def) {
        final String v = getConfig(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }
    static boolean getConfigBool(String name, boolean def) { return getConfigInt(name, def ? 1 : 0) != 0; }

    static void setConfig(String name, String value) {
        synchronized (Engine.class) {
            if (value.equals(config.get(name))) return;
            config.put(name, value);
        }
        final List<Runnable> procs = new ArrayList<>();
        synchronized (Engine.class) {
            for (long h : configNotifies) {
                final ConfigNotify n = get(h, ConfigNotify.class);
                if (n != null && n.name.equals(name)) procs.add(n.proc);
            }
        }
        for (Runnable r : procs) onMain(r);
        if (name.equals(cfgSkin)) onMain(Utility::applyTheme);
    }

    static long addConfigNotify(String name, Runnable proc) {
        final long h = newHandle(new ConfigNotify(name, proc));
        synchronized (Engine.class) {
            configNotifies.add(h);
            configNotifies.removeIf(x -> !alive(x));
        }
        return h;
    }

    // ---- theme, from the skin that UI.skinPath names ----
    static final String cfgSkin = "UI.skinPath";
    static boolean isThemeBlack() {
        final String skin = getConfig(cfgSkin);
        if (skin == null) return Utility.isDefaultThemeBlack();
        return !skin.equals("Default:White");
    }
    /** The skin's name=#RRGGBB lines (res/raw/black or white). */
    static Map<String, String> skin() {
        final Map<String, String> rv = new HashMap<>();
        final byte[] data = isThemeBlack() ? Utility.readBlackSkin() : Utility.readWhiteSkin();
        if (data == null) return rv;
        for (String line : new String(data).split("\n")) {
            line = line.trim();
            final int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            rv.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return rv;
    }
    /** A skin colour as the engine hands it over: red in the lowest byte, then green, then blue. */
    static int skinColor(String name) {
        final String v = skin().get(name);
        if (v == null || !v.startsWith("#")) return 0;
        final int rgb = Integer.parseInt(v.substring(1), 16);
        return ((rgb >> 16) & 0xFF) | (rgb & 0xFF00) | ((rgb & 0xFF) << 16);
    }

    // ---- console ----
    static final class ConsoleLine {
        final long time;
        final String text;
        ConsoleLine(String t) { time = System.currentTimeMillis(); text = t; }
    }
    static final List<ConsoleLine> console = Collections.synchronizedList(new ArrayList<>());
    static void consoleOutput(String msg) {
        for (String line : msg.split("\n")) console.add(new ConsoleLine(line));
    }
    static String[] consoleLines() {
        final boolean stamps = getConfigBool("console.showTimestamps", false);
        final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
        synchronized (console) {
            final String[] rv = new String[console.size()];
            for (int i = 0; i < rv.length; i++) {
                final ConsoleLine l = console.get(i);
                rv[i] = stamps ? "[" + fmt.format(new Date(l.time)) + "] " + l.text : l.text;
            }
            return rv;
        }
    }

    // ---- profile and library ----
    static String dataPath;
    static String profilePath() { return dataPath + "/profile"; }
    static String profileMusicPath() { return profilePath() + "/music"; }

    static final String[] audioExtensions = {".mp3", ".flac", ".wav", ".ogg", ".opus", ".m4a", ".aac", ".wma", ".ape", ".wv"};
    static boolean isAudioFile(String name) {
        final String n = name.toLowerCase(Locale.ROOT);
        for (String e : audioExtensions) if (n.endsWith(e)) return true;
        return false;
    }

    /** The library's folders besides the profile music folder, which is always one of them. */
    static final List<String> libraryFolders = Collections.synchronizedList(new ArrayList<>());
    static List<File> libraryTracks = new ArrayList<>();
    private static CountDownLatch scanDone = new CountDownLatch(0);

    static void initialize(String path) {
        dataPath = path;
        new File(profileMusicPath()).mkdirs();
        consoleOutput("foobar2000 engine stand-in: profile " + profilePath());
        rescan();
    }

    /** Scans the library's folders on an engine thread. */
    static synchronized void rescan() {
        final CountDownLatch done = scanDone = new CountDownLatch(1);
        startThread(() -> {
            final List<File> found = new ArrayList<>();
            final List<String> roots = new ArrayList<>();
            roots.add(profileMusicPath());
            synchronized (libraryFolders) { roots.addAll(libraryFolders); }
            for (String root : roots) scan(new File(root), found);
            Collections.sort(found);
            synchronized (Engine.class) { libraryTracks = found; }
            consoleOutput("Library scan: " + found.size() + " tracks");
            done.countDown();
        });
    }
    private static void scan(File dir, List<File> out) {
        final File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) scan(f, out);
            else if (isAudioFile(f.getName())) out.add(f);
        }
    }
    static List<File> tracks() {
        try {
            scanDone.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (Engine.class) { return new ArrayList<>(libraryTracks); }
    }

    static String title(File track) {
        final String n = track.getName();
        final int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }
    static String album(File track) { return track.getParentFile().getName(); }

    // ---- browsing: the pages that BrowseNSI shows and their items ----
    static class Item {
        String title, subTitle = "", detail = "", prefix = "";
        boolean disclosure;
        java.util.function.Consumer<Fb2kMenuContext> open;
        Item(String t) { title = t; }
    }
    static class Page implements Disposable {
        final String title;
        final boolean grid;
        final java.util.function.Supplier<List<Item>> source;
        List<Item> items = new ArrayList<>();
        BrowseNSI view;
        Page(String t, boolean g, java.util.function.Supplier<List<Item>> src) { title = t; grid = g; source = src; }
        BrowseItemBase[] makeItems() {
            items = source.get();
            final BrowseItemBase[] rv = new BrowseItemBase[items.size()];
            for (int i = 0; i < rv.length; i++) {
                final long h = newHandle(items.get(i));
                rv[i] = BrowseItem.create(h);
                release(h);
            }
            return rv;
        }
        @Override public void dispose() { view = null; }
    }
    static void push(Fb2kMenuContext ctx, Page page) {
        ctx.pushBrowseView(newHandle(page), page.title, page.grid);
    }

    /** The browse root: the library's views. */
    static void showBrowseRoot(Fb2kMenuContext ctx) {
        push(ctx, new Page("Library", false, () -> {
            final List<Item> rv = new ArrayList<>();
            final Item albums = new Item("Albums");
            albums.disclosure = true;
            albums.open = c -> push(c, albumsPage());
            rv.add(albums);
            final Item all = new Item("All Tracks");
            all.disclosure = true;
            all.open = c -> push(c, tracksPage("All Tracks", tracks()));
            rv.add(all);
            return rv;
        }));
    }
    static Page albumsPage() {
        return new Page("Albums", true, () -> {
            final Map<String, List<File>> albums = new java.util.TreeMap<>();
            for (File f : tracks()) albums.computeIfAbsent(album(f), k -> new ArrayList<>()).add(f);
            final List<Item> rv = new ArrayList<>();
            for (Map.Entry<String, List<File>> e : albums.entrySet()) {
                final Item i = new Item(e.getKey());
                i.subTitle = e.getValue().size() + (e.getValue().size() == 1 ? " track" : " tracks");
                i.disclosure = true;
                i.open = c -> push(c, tracksPage(e.getKey(), e.getValue()));
                rv.add(i);
            }
            return rv;
        });
    }
    static Page tracksPage(String title, List<File> list) {
        return new Page(title, false, () -> {
            final List<Item> rv = new ArrayList<>();
            for (File f : list) {
                final Item i = new Item(title(f));
                i.detail = album(f);
                rv.add(i);
            }
            return rv;
        });
    }

    /**
     * The app's statics outlive a test in Robolectric's class loader: cleared as in a new process.
     */
    static void resetApp() {
        final Object[][] fields = {
            {foobar2000instance.class, "instance", null}, {foobar2000instance.class, "firstRunInProgress", false},
            {MainActivity.class, "instance", null}, {MainActivity.class, "g_screenRequired", false},
            {MainService.class, "instance", null}, {MainService.class, "m_mainBroadcastReceiver", null},
            {MainService.class, "InfoWatcher", null}, {MainService.class, "ducking", false},
            {MainNotification.class, "mChannel", null}, {MainNotification.class, "mNotify", null},
            {MainNotification.class, "g_userShutdown", false}, {MainNotification.class, "g_ctx", null},
            {MainNotification.class, "InfoWatcher_", null}, {MainNotification.class, "stubImages", null},
            {Utility.class, "g_globalContext", null}, {Utility.class, "g_contextMenuObj", 0L},
            {Utility.class, "theToast", null},
        };
        for (Object[] f : fields) {
            org.robolectric.util.ReflectionHelpers.setStaticField((Class<?>) f[0], (String) f[1], f[2]);
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(NavStack.class, "StackMain", new NavStack(R.id.navhost));
    }

    /** Back to a new profile, for the next test. */
    static synchronized void reset() {
        for (Ref r : handles.values()) if (r.obj instanceof Timer) ((Timer) r.obj).live = false;
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        workers.shutdownNow();
        workers = Executors.newFixedThreadPool(2);
        handles.clear();
        config.clear();
        configNotifies.clear();
        mainCalls.clear();
        console.clear();
        libraryFolders.clear();
        libraryTracks = new ArrayList<>();
        scanDone = new CountDownLatch(0);
        dataPath = null;
    }
}
