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
 * Stand-in for the player's native engine (the library foobar2000instance loads), which can't be
 * had here: the state that the shadows of the app's native methods share. It keeps what the Java side sets and gives
 * it back, takes lists from real input (the audio files under the library's folders) and calls
 * the Java side back where it waits for the engine. Reset between tests by the shadows' resetter.
 */
public final class Engine {
    private Engine() {}

    // ---- handles: every object the Java side holds as a long, reference counted ----
    private static final class Ref {
        Object obj;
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
        if (name.equals("Android.useDimScreen") || name.equals("Android.useSkinnedPlaybackScreen")) onMain(Utility::playbackScreenModeChanged);
        if (name.equals("Android.keepDisplayUpAlways")) onMain(Utility::keepDisplayUpAlwaysChanged);
        if (name.equals("UI.albumsGridViewImageOnly")) {
            synchronized (pages) {
                for (Page p : pages) {
                    if (p.grid) onMain(() -> { if (p.view != null) org.robolectric.util.ReflectionHelpers.callInstanceMethod(p.view, "gridViewPictureOnlyRefresh"); });
                }
            }
        }
    }

    /** Back to unset, as if never set. */
    static synchronized void removeConfig(String name) { config.remove(name); }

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
    /** The two skins, each read and parsed once. */
    private static final Map<Boolean, Map<String, String>> skinFiles = new java.util.concurrent.ConcurrentHashMap<>();
    static Map<String, String> skin() {
        final boolean black = isThemeBlack();
        Map<String, String> rv = skinFiles.get(black);
        if (rv == null) {
            rv = readSkin(black);
            // a skin that could not be read is tried again next time
            if (!rv.isEmpty()) skinFiles.put(black, rv);
        }
        return rv;
    }
    /** The skin's name=#RRGGBB lines (res/raw/black or white). */
    private static Map<String, String> readSkin(boolean black) {
        final Map<String, String> rv = new HashMap<>();
        final byte[] data = black ? Utility.readBlackSkin() : Utility.readWhiteSkin();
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
    /** Open console pages, told of new lines. */
    static final List<ConsoleNSI> consoleListeners = Collections.synchronizedList(new ArrayList<>());
    /** The log file in the profile folder while logging is on. */
    static File consoleLog;
    static void consoleOutput(String msg) {
        final List<Object> added = new ArrayList<>();
        for (String line : msg.split("\n")) {
            final ConsoleLine l = new ConsoleLine(line);
            console.add(l);
            added.add(format(l));
            logLine(l);
        }
        main().post(() -> {
            synchronized (consoleListeners) {
                for (ConsoleNSI c : consoleListeners) org.robolectric.util.ReflectionHelpers.callInstanceMethod(c, "updateConsole",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Object[].class, added.toArray()));
            }
        });
    }
    static String format(ConsoleLine l) {
        if (!getConfigBool("console.showTimestamps", false)) return l.text;
        return "[" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(l.time)) + "] " + l.text;
    }
    static String[] consoleLines() {
        synchronized (console) {
            final String[] rv = new String[console.size()];
            for (int i = 0; i < rv.length; i++) rv[i] = format(console.get(i));
            return rv;
        }
    }
    static void clearConsole() {
        console.clear();
        onMain(() -> {
            synchronized (consoleListeners) {
                for (ConsoleNSI c : consoleListeners) org.robolectric.util.ReflectionHelpers.callInstanceMethod(c, "refreshConsole");
            }
        });
    }
    private static synchronized void logLine(ConsoleLine l) {
        if (consoleLog == null) return;
        try (java.io.FileWriter w = new java.io.FileWriter(consoleLog, true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(l.time)) + " " + l.text + "\n");
        } catch (java.io.IOException e) {
            consoleLog = null;
        }
    }
    /** Logging to a file starts with the lines so far. */
    static synchronized void toggleLogging() {
        if (consoleLog != null) {
            consoleLog = null;
            return;
        }
        consoleLog = new File(profilePath(), "console.log");
        synchronized (console) { for (ConsoleLine l : console) logLine(l); }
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

    /** A folder of the library: a path, or a document tree's URI read through FileSystem. */
    static final class Folder {
        String location, title;
        boolean enabled = true;
        final boolean own, playlists;
        Folder(String l, String t, boolean o, boolean p) { location = l; title = t; own = o; playlists = p; }
    }
    /** Media folders, then playlist folders; the engine's own (the profile music folder, and the
     *  device's music folder once storage may be read) can't be removed or edited. */
    static final List<Folder> folders = Collections.synchronizedList(new ArrayList<>());
    static List<Folder> folders(boolean playlists) {
        final List<Folder> rv = new ArrayList<>();
        synchronized (folders) {
            for (Folder f : folders) {
                if (f.title == null) f.title = ownFolderName();
                if (f.playlists == playlists) rv.add(f);
            }
        }
        return rv;
    }
    /** The profile music folder's name as the Java side gives it: the first root of its folder
     *  picker, which needs the main screen; null before there is one. */
    static String ownFolderName() {
        if (NavStack.StackMain.getActivity() == null) return null;
        final Utility.PickFolderArgs args = new Utility.PickFolderArgs();
        args.allowProfileFolder = true;
        args.context = new Fb2kMenuContext(NavStack.StackMain, null);
        final DetectStorage.Entry[] roots = org.robolectric.util.ReflectionHelpers.callStaticMethod(Utility.class, "pickFolderRoots",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Utility.PickFolderArgs.class, args));
        return roots[0].name;
    }
    static boolean addFolder(String location, String title, boolean playlists) {
        if (location == null || location.trim().isEmpty()) return false;
        synchronized (folders) {
            for (Folder f : folders) if (f.location.equals(location) && f.playlists == playlists) return false;
            folders.add(new Folder(location, title != null ? title : folderTitle(location), false, playlists));
        }
        foldersChanged();
        if (!playlists) rescan();
        return true;
    }
    /** How a location shows: a storage root's name and the path below it, or the tree's folder. */
    static String folderTitle(String location) {
        if (location.startsWith("content://")) {
            final android.net.Uri u = android.net.Uri.parse(location);
            try {
                final String id = android.provider.DocumentsContract.getTreeDocumentId(u);
                return id.substring(id.indexOf(':') + 1).isEmpty() ? id : id.substring(id.indexOf(':') + 1);
            } catch (IllegalArgumentException e) {
                return location;
            }
        }
        if (location.contains("://")) return location;
        return DetectStorage.autoFolderName(location, DetectStorage.getStorageFolders(Utility.anyContext()));
    }
    /** The open library pages and folder lists show the folders as they are now. */
    static final List<Object> libraryViews = Collections.synchronizedList(new ArrayList<>());
    static void foldersChanged() {
        onMain(() -> {
            synchronized (libraryViews) {
                for (Object v : libraryViews) {
                    if (v instanceof PrefsLibraryAdapter) org.robolectric.util.ReflectionHelpers.callInstanceMethod(v, "reloadData");
                }
            }
        });
    }
    static void libraryStateChanged() {
        onMain(() -> {
            synchronized (libraryViews) {
                for (Object v : libraryViews) {
                    if (v instanceof PrefsLibraryNSI) org.robolectric.util.ReflectionHelpers.callInstanceMethod(v, "onLibraryStateChange");
                }
            }
        });
    }
    /** A library view's handle: it hears of changes until the Java side releases it. */
    static long viewHandle(Object view) {
        libraryViews.add(view);
        return newHandle((Disposable) () -> libraryViews.remove(view));
    }
    static void refreshAutoFolders() {
        final MainActivity a = MainActivity.instance;
        final String music = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC).getPath();
        if (a != null && (a.isPermissionGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                || a.isPermissionGranted(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE))) {
            synchronized (folders) {
                boolean have = false;
                for (Folder f : folders) have |= f.location.equals(music);
                if (!have) folders.add(new Folder(music, "Music", true, false));
            }
            foldersChanged();
        }
        rescan();
    }
    static List<File> libraryTracks = new ArrayList<>();
    /** Tracks found in document trees, by the path they show under, to their document's URI. */
    static final Map<File, String> documents = new java.util.concurrent.ConcurrentHashMap<>();
    static final List<String> errorLog = Collections.synchronizedList(new ArrayList<>());
    static final List<String> treeRoots = Collections.synchronizedList(new ArrayList<>());
    static volatile boolean scanning;
    private static CountDownLatch scanDone = new CountDownLatch(0);

    static void initialize(String path) {
        firstImageWork();
        dataPath = path;
        new File(profileMusicPath()).mkdirs();
        folders.add(new Folder(profileMusicPath(), null, true, false));
        initDspChain();
        consoleOutput("Engine stand-in: profile " + profilePath());
        rescan();
    }

    /** Scans the library's enabled media folders on an engine thread. */
    static synchronized void rescan() {
        final CountDownLatch done = scanDone = new CountDownLatch(1);
        scanning = true;
        toggleWork(true);
        libraryStateChanged();
        startThread(() -> {
            final List<File> found = new ArrayList<>();
            final List<String> errors = new ArrayList<>();
            final Map<File, String> docs = new HashMap<>();
            for (Folder f : folders(false)) {
                if (!f.enabled) continue;
                final String error = scanOne(f, found, docs);
                if (error != null) errors.add(f.title + ": " + error);
            }
            commitScan(found, docs, errors);
            scanning = false;
            done.countDown();
            toggleWork(false);
            libraryStateChanged();
            refreshPages();
        });
    }
    /** What a scan found becomes the library. */
    static void commitScan(List<File> found, Map<File, String> docs, List<String> errors) {
        Collections.sort(found);
        synchronized (Engine.class) {
            libraryTracks = found;
            documents.clear();
            documents.putAll(docs);
            errorLog.clear();
            errorLog.addAll(errors);
        }
        consoleOutput("Library scan: " + found.size() + " tracks");
        for (String e : errors) consoleOutput("Library scan error: " + e);
    }
    /** A rescan that shows its progress, folder by folder; cancel keeps what the last scan found. */
    static void rescanWithProgress(Fb2kMenuContext ctx) {
        final List<Folder> media = folders(false);
        final List<File> found = new ArrayList<>();
        final Map<File, String> docs = new HashMap<>();
        final List<String> errors = new ArrayList<>();
        final Task t = runTask(ctx, "Rescanning the library", 4, media.size(), (task, i) -> {
            final Folder f = media.get(i);
            if (f.enabled) {
                final String error = scanOne(f, found, docs);
                if (error != null) errors.add(f.title + ": " + error);
            }
            task.page.setItem(f.title);
            task.page.setProgress((i + 1) * 100 / media.size());
        }, () -> {
            commitScan(found, docs, errors);
            libraryStateChanged();
            refreshPages();
        });
        t.page.setItem("Starting");
    }
    /** The service stays in the foreground while the engine works. */
    static void toggleWork(boolean active) {
        main().post(() -> { if (foobar2000instance.instance != null) foobar2000instance.instance.toggleWork(active); });
    }
    static String scanOne(Folder f, List<File> found, Map<File, String> docs) {
        if (f.location.startsWith("content://")) return scanTree(f, found, docs);
        if (isNetwork(f.location)) return scanHttp(f, found, docs);
        return scanFolder(new File(f.location), found);
    }
    private static String scanFolder(File dir, List<File> out) {
        if (!dir.isDirectory()) return "can't read " + dir.getPath();
        scan(dir, out);
        return null;
    }
    static void scan(File dir, List<File> out) {
        final File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) scan(f, out);
            else if (isAudioFile(f.getName())) out.add(f);
        }
    }
    /** A failure that FileSystem reports through Utility.setRethrow. */
    static final class ErrorSink { String message; }
    /** A document tree, listed through FileSystem as the engine does; its tracks show under
     *  /documents/<the tree's folder>. */
    private static String scanTree(Folder f, List<File> out, Map<File, String> docs) {
        final android.net.Uri tree = android.net.Uri.parse(f.location);
        final ErrorSink sink = new ErrorSink();
        final long h = newHandle(sink);
        try {
            final android.net.Uri top = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, android.provider.DocumentsContract.getTreeDocumentId(tree));
            final Object item = FileSystem.findItem(top.toString(), h);
            if (item == null) return sink.message;
            scanTree(item, new File("/documents", f.title), out, docs, h);
            return sink.message;
        } catch (IllegalArgumentException e) {
            return "not a folder: " + f.location;
        } finally {
            release(h);
        }
    }
    private static void scanTree(Object folder, File shown, List<File> out, Map<File, String> docs, long sink) {
        final Object[] items = FileSystem.listContents(folder, FileSystem.flagAll, sink);
        if (items == null) return;
        for (Object item : items) {
            final String name = FileSystem.getName(item);
            if (FileSystem.isFolder(item)) {
                // a folder is renamed through its document too
                docs.put(new File(shown, name), FileSystem.getUri(item));
                scanTree(item, new File(shown, name), out, docs, sink);
            } else if (isAudioFile(name)) {
                final File track = new File(shown, name);
                out.add(track);
                docs.put(track, FileSystem.getUri(item));
            }
        }
    }
    /** A track's bytes: a file, or a document opened through FileSystem. */
    static java.nio.channels.FileChannel openTrack(File f) throws java.io.IOException {
        String doc = documents.get(f);
        if (doc == null && f.getPath().matches("^(https?|content):/[^/].*")) doc = f.getPath().replaceFirst("^(https?|content):/", "$1://");
        if (doc == null) return new java.io.RandomAccessFile(f, "r").getChannel();
        if (doc.startsWith("http")) return new java.io.RandomAccessFile(fetch(doc), "r").getChannel();
        final ErrorSink sink = new ErrorSink();
        final long h = newHandle(sink);
        try {
            final Object pfd = FileSystem.openURI(doc, "r", h);
            if (pfd == null) throw new java.io.FileNotFoundException(sink.message);
            return new android.os.ParcelFileDescriptor.AutoCloseInputStream((android.os.ParcelFileDescriptor) pfd).getChannel();
        } finally {
            release(h);
        }
    }
    /** One fetch of a URL at a time: another caller of the same URL waits for it. */
    private static final Map<String, Object> fetching = new java.util.concurrent.ConcurrentHashMap<>();
    /** A network track's bytes, fetched once into the profile's cache. */
    static File fetch(String url) throws java.io.IOException {
        synchronized (fetching.computeIfAbsent(url, k -> new Object())) {
            return fetchNow(url);
        }
    }
    private static File fetchNow(String url) throws java.io.IOException {
        final File cache = new File(profilePath(), "cache/" + Integer.toHexString(url.hashCode()));
        if (cache.isFile()) return cache;
        cache.getParentFile().mkdirs();
        final File part = new File(cache.getPath() + ".part");
        final HttpResult r;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(part)) {
            r = http(url, credentials(url), out, null, null);
        }
        final String error = httpError(r);
        if (error != null) {
            part.delete();
            if (r.status == 401) needCredentials(url);
            throw new java.io.IOException(error);
        }
        if (!part.renameTo(cache)) throw new java.io.IOException("can't keep " + url);
        return cache;
    }
    /** Playback met a login: the location dialog asks for it. */
    static void needCredentials(String url) {
        main().post(() -> AddURLDialog.playbackWantsNetCredentials(url));
    }
    /** A network folder's audio files, from its listings; they show under /network/host. */
    private static String scanHttp(Folder f, List<File> out, Map<File, String> docs) {
        return scanHttp(f.location.endsWith("/") ? f.location : f.location + "/", new File("/network", f.title.replaceAll("^\\w+://", "")), out, docs);
    }
    private static String scanHttp(String url, File shown, List<File> out, Map<File, String> docs) {
        final HttpResult r = http(url, credentials(url), null, null, null);
        final String error = httpError(r);
        if (error != null) return error;
        for (String entry : listing(r)) {
            if (entry.endsWith("/")) {
                final String sub = scanHttp(url + android.net.Uri.encode(entry.substring(0, entry.length() - 1)) + "/", new File(shown, entry), out, docs);
                if (sub != null) return sub;
            } else if (isAudioFile(entry)) {
                final File track = new File(shown, entry);
                out.add(track);
                docs.put(track, url + android.net.Uri.encode(entry));
            }
        }
        return null;
    }
    static List<File> tracks() {
        try {
            scanDone.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (Engine.class) { return new ArrayList<>(libraryTracks); }
    }
    static String[] statusLines() {
        final List<Folder> media = folders(false);
        int enabled = 0;
        for (Folder f : media) if (f.enabled) enabled++;
        final List<String> rv = new ArrayList<>();
        rv.add(scanning ? "Scanning..." : tracks().size() + (libraryTracks.size() == 1 ? " track" : " tracks") + " in the library");
        rv.add(enabled + " of " + media.size() + " media folders indexed");
        if (!errorLog.isEmpty()) rv.add(errorLog.size() + (errorLog.size() == 1 ? " folder" : " folders") + " could not be read");
        return rv.toArray(new String[0]);
    }

    /** Display titles of tracks that have one of their own (radio stations, documents other apps hand over). */
    static final Map<File, String> titles = new java.util.concurrent.ConcurrentHashMap<>();
    static String title(File track) {
        final String own = titles.get(track);
        if (own != null) return own;
        final String n = track.getName();
        final int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }
    static String album(File track) { return track.getParentFile().getName(); }

    // ---- browsing: the pages that BrowseNSI shows and their items ----
    /** A row of a browse page: a folder to open, a track of the library, an entry of the queue. */
    static class Item {
        String title, subTitle = "", detail = "", prefix = "";
        boolean disclosure, checked;
        /** What the row stands for: its tracks, and the file or album folder it is. */
        List<File> tracks = new ArrayList<>();
        File file, folder;
        int queueIndex = -1;
        java.util.function.Consumer<Fb2kMenuContext> open;
        Item(String t) { title = t; }
        String key() { return title + "|" + (file != null ? file : folder) + "|" + queueIndex; }
    }
    /** An album's header row: the section and the album's tracks. */
    static class AlbumSection {
        final File folder;
        final List<File> tracks;
        AlbumSection(File f, List<File> t) { folder = f; tracks = t; }
    }
    /** A list of tracks handed to the Java side (pick tracks, search rows, the benchmark). */
    static class TrackList {
        final List<File> tracks;
        TrackList(List<File> t) { tracks = new ArrayList<>(t); }
    }

    static class Page implements Disposable {
        String title;
        boolean grid, toolsRoot, simpleList, nowPlaying;
        java.util.function.Supplier<List<Object>> source;
        /** Rows as built: Item, String (a separator) or AlbumSection. */
        List<Object> rows = new ArrayList<>();
        String[] headerButtons = {"search", "tools"};
        String[] footerButtons = {};
        BrowseNSI view;
        long scrollPosition = -1;
        final Map<Integer, android.graphics.Bitmap> icons = new HashMap<>();
        Page(String t, boolean g, java.util.function.Supplier<List<Object>> src) { title = t; grid = g; source = src; }

        BrowseItemBase[] makeItems(boolean reuse) {
            rows = source.get();
            icons.clear();
            final BrowseItemBase[] rv = new BrowseItemBase[rows.size()];
            for (int i = 0; i < rv.length; i++) {
                final Object row = rows.get(i);
                if (row instanceof String) {
                    final Object old = reuse && view != null ? org.robolectric.util.ReflectionHelpers.callInstanceMethod(view, "tryReuseSeparator",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, row)) : null;
                    rv[i] = old != null ? (BrowseItemBase) old : BrowseItemSeparator.create((String) row);
                } else if (row instanceof AlbumSection) {
                    final long section = newHandle(row), list = newHandle(new TrackList(((AlbumSection) row).tracks));
                    rv[i] = BrowseItemAlbumHeader.create(section, list);
                    release(section);
                    release(list);
                } else {
                    rv[i] = makeItem((Item) row, reuse);
                }
            }
            return rv;
        }
        /** A row whose handle the page handed out before is taken back through tryReuseItem. */
        private final Map<String, Long> handed = new HashMap<>();
        private BrowseItemBase makeItem(Item item, boolean reuse) {
            final Long old = handed.get(item.key());
            if (reuse && old != null && view != null && alive(old)) {
                setObject(old, item);
                final Object same = org.robolectric.util.ReflectionHelpers.callInstanceMethod(view, "tryReuseItem",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, old));
                if (same != null) return (BrowseItemBase) same;
            }
            final long h = newHandle(item);
            handed.put(item.key(), h);
            final BrowseItemBase rv = BrowseItem.create(h);
            release(h);
            return rv;
        }
        int indexOf(long itemHandle) {
            final Object o = get(itemHandle);
            for (int i = 0; i < rows.size(); i++) if (rows.get(i) == o) return i;
            return -1;
        }
        /** The page rebuilds its rows from the engine's state. */
        void newData() {
            onMain(() -> {
                if (view != null) org.robolectric.util.ReflectionHelpers.callInstanceMethod(view, "newData",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
            });
        }
        /** One row shows a new state. */
        void changed(int position) {
            onMain(() -> {
                if (view != null) org.robolectric.util.ReflectionHelpers.callInstanceMethod(view, "itemChanged",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, position));
            });
        }
        void swap(int a, int b) {}
        boolean delete(Item item) { return false; }
        @Override public void dispose() { view = null; pages.remove(this); }
    }
    static final List<Page> pages = Collections.synchronizedList(new ArrayList<>());
    static synchronized void setObject(long h, Object obj) {
        final Ref r = handles.get(h);
        if (r != null) r.obj = obj;
    }

    static void push(Fb2kMenuContext ctx, Page page) {
        pages.add(page);
        ctx.pushBrowseView(newHandle(page), page.title, page.grid);
    }
    /** Every open page shows the library and queue as they are now. */
    static void refreshPages() {
        synchronized (pages) { for (Page p : pages) p.newData(); }
    }

    static Item folderItem(String title, java.util.function.Consumer<Fb2kMenuContext> open) {
        final Item i = new Item(title);
        i.disclosure = true;
        i.open = open;
        return i;
    }
    static Item trackItem(File f, List<File> context) {
        final Item i = new Item(title(f));
        i.file = f;
        i.detail = album(f);
        i.tracks.add(f);
        i.open = c -> { userEvent(); play(context, context.indexOf(f)); };
        return i;
    }
    /** The library's albums: its tracks by folder, in order. */
    static Map<File, List<File>> albums(List<File> tracks) {
        final Map<File, List<File>> rv = new java.util.TreeMap<>();
        for (File f : tracks) rv.computeIfAbsent(f.getParentFile(), k -> new ArrayList<>()).add(f);
        return rv;
    }

    /** The browse root: the library's views. */
    static void showBrowseRoot(Fb2kMenuContext ctx) {
        final Page root = new Page("Library", false, () -> {
            final List<Object> rv = new ArrayList<>();
            rv.add(folderItem("Albums", c -> push(c, albumsPage())));
            rv.add(folderItem("All Tracks", c -> push(c, allTracksPage())));
            rv.add(folderItem("Now Playing", c -> push(c, nowPlayingPage())));
            return rv;
        });
        root.headerButtons = new String[] {"search", "tools", "help"};
        push(ctx, root);
    }
    static Page albumsPage() {
        return new Page("Albums", true, () -> {
            final List<Object> rv = new ArrayList<>();
            for (Map.Entry<File, List<File>> e : albums(tracks()).entrySet()) {
                final Item i = folderItem(e.getKey().getName(), c -> push(c, albumPage(e.getKey())));
                i.folder = e.getKey();
                i.tracks = e.getValue();
                i.subTitle = e.getValue().size() + (e.getValue().size() == 1 ? " track" : " tracks");
                rv.add(i);
            }
            return rv;
        });
    }
    /** An album: its header, then its tracks. */
    static Page albumPage(File folder) {
        return new Page(folder.getName(), false, () -> {
            final List<File> list = albums(tracks()).getOrDefault(folder, new ArrayList<>());
            final List<Object> rv = new ArrayList<>();
            rv.add(new AlbumSection(folder, list));
            for (File f : list) rv.add(trackItem(f, list));
            return rv;
        });
    }
    /** Every track, in sections by album. */
    static Page allTracksPage() {
        return new Page("All Tracks", false, () -> {
            final List<File> all = tracks();
            final List<Object> rv = new ArrayList<>();
            for (Map.Entry<File, List<File>> e : albums(all).entrySet()) {
                rv.add(e.getKey().getName());
                for (File f : e.getValue()) rv.add(trackItem(f, all));
            }
            return rv;
        });
    }

    static String[] contextMenu(Object thing) {
        final List<String> rv = new ArrayList<>();
        final Item item = thing instanceof Item ? (Item) thing : null;
        final List<File> list = tracksOf(thing);
        if (list.isEmpty()) return new String[0];
        java.util.Collections.addAll(rv, "Play", "play", "Add to Now Playing...", "enqueue", "Pick tracks...", "pick", "Properties", "properties",
                "Decoding speed test", "benchmark");
        if (item != null && item.folder != null) java.util.Collections.addAll(rv, "Rename folder...", "renamefolder", "Copy to new folder...", "copyfolder");
        if (item != null && (item.file != null || item.queueIndex >= 0)) java.util.Collections.addAll(rv, "Delete", "delete");
        if (item != null && item.file != null) java.util.Collections.addAll(rv, "Rename", "rename");
        return rv.toArray(new String[0]);
    }
    static List<File> tracksOf(Object thing) {
        if (thing instanceof Item) return ((Item) thing).tracks;
        if (thing instanceof AlbumSection) return ((AlbumSection) thing).tracks;
        if (thing instanceof TrackList) return ((TrackList) thing).tracks;
        return new ArrayList<>();
    }
    static void execContextMenu(Object thing, String action, Fb2kMenuContext ctx) {
        final List<File> list = tracksOf(thing);
        final Item item = thing instanceof Item ? (Item) thing : null;
        switch (action) {
            case "play": play(list, 0); break;
            case "enqueue":
                Utility.startPickItem(ctx, which -> enqueue(list, which == 1), "Add to Now Playing",
                        new Utility.PickerItem[] {new Utility.PickerItem("At the end"), new Utility.PickerItem("After the current track")}, 0);
                break;
            case "pick": {
                final long h = newHandle(new TrackList(list));
                ctx.pushContextMenuPickTracks(h);
                release(h);
                break;
            }
            case "benchmark": {
                final long h = newHandle(new TrackList(list));
                BenchmarkNSI.start(ctx, h);
                release(h);
                break;
            }
            case "properties": {
                final StringBuilder info = new StringBuilder();
                long size = 0;
                for (File f : list) size += f.length();
                info.append(list.size()).append(list.size() == 1 ? " track, " : " tracks, ").append(size).append(" bytes");
                if (list.size() == 1) info.append("\n").append(list.get(0).getPath());
                foobar2000instance.instance.popupMessage("Properties", info.toString());
                break;
            }
            case "renamefolder": {
                final long h = newHandle((java.util.function.Consumer<String>) name -> {
                    if (!renameFile(item.folder, name)) Utility.toastMessage("Can't rename to: " + name);
                });
                Utility.inputTextN(ctx, "Folder name", item.folder.getName(), h);
                release(h);
                break;
            }
            case "copyfolder": {
                final long h = newHandle((java.util.function.Consumer<String>) name -> copyToNewFolder(item, name));
                Utility.inputFolderNameN(ctx, h);
                release(h);
                break;
            }
        }
    }

    /** Renames a library file or folder; a file keeps its extension. */
    static boolean renameFile(File f, String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/")) return false;
        String newName = name.trim();
        final String doc = documents.get(f);
        if (doc != null) {
            final int dot = f.getName().lastIndexOf('.');
            final ErrorSink sink = new ErrorSink();
            final long h = newHandle(sink);
            final Object item = FileSystem.findItem(doc, h);
            final boolean ok = item != null && FileSystem.rename(item, dot > 0 && !FileSystem.isFolder(item) ? newName + f.getName().substring(dot) : newName, h);
            release(h);
            if (!ok) consoleOutput("Rename failed: " + sink.message);
            if (ok) rescanNow();
            return ok;
        }
        if (f.isFile()) {
            final int dot = f.getName().lastIndexOf('.');
            if (dot > 0) newName += f.getName().substring(dot);
        }
        final File to = new File(f.getParentFile(), newName);
        if (to.exists() || !f.renameTo(to)) return false;
        rescanNow();
        return true;
    }
    static boolean deleteFile(File f) {
        final String doc = documents.get(f);
        if (doc != null) {
            final ErrorSink sink = new ErrorSink();
            final long h = newHandle(sink);
            final Object item = FileSystem.findItem(doc, h);
            final boolean ok = item != null && FileSystem.remove(item, false, h);
            release(h);
            if (!ok) consoleOutput("Delete failed: " + sink.message);
            if (ok) rescanNow();
            return ok;
        }
        if (!f.delete()) return false;
        rescanNow();
        return true;
    }
    static void copyToNewFolder(Item item, String name) {
        if (name == null) return;
        final File to = new File(item.folder.getParentFile(), name.trim());
        if (name.trim().isEmpty() || to.exists() || !to.mkdirs()) {
            Utility.toastMessage("Can't create folder: " + name);
            return;
        }
        try {
            for (File f : item.tracks) java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        } catch (java.io.IOException e) {
            consoleOutput("Copy failed: " + e.getMessage());
        }
        rescanNow();
    }
    /** Scans again and waits, then every open page shows the result. */
    static void rescanNow() {
        rescan();
        tracks();
        refreshPages();
    }

    // ---- playback: the play queue (the now-playing list) and the player ----
    static final List<File> queue = Collections.synchronizedList(new ArrayList<>());
    static volatile int current = -1;
    static volatile boolean playing, paused;
    /** Position when last started, paused or sought, and the clock (uptime) it was taken at. */
    static volatile long positionBase, positionClock;
    static volatile long lastUserEvent = -1;
    static volatile boolean quieten;
    static volatile String imageType = "Front cover";
    static String lastLocation = "";
    /** Counts track starts: what onTrack hands over, 0 when nothing plays. */
    static volatile long trackCookie;

    static long clock() { return android.os.SystemClock.uptimeMillis(); }
    static File nowPlaying() {
        synchronized (queue) { return current >= 0 && current < queue.size() ? queue.get(current) : null; }
    }
    static long duration() {
        final File f = nowPlaying();
        return f == null ? 0 : durationMS(f);
    }
    /** Follows the clock while playing, up to the track's end. */
    static long position() {
        long p = positionBase + (playing && !paused ? clock() - positionClock : 0);
        final long d = duration();
        return d > 0 ? Math.min(p, d) : p;
    }
    static void userEvent() { lastUserEvent = clock(); }

    /** Plays list[index], the list becoming the queue. */
    static void play(List<File> list, int index) {
        synchronized (queue) {
            final List<File> copy = new ArrayList<>(list);
            queue.clear();
            queue.addAll(copy);
        }
        current = Math.max(0, index);
        refreshPages();
        startTrack();
    }
    static void startTrack() {
        final boolean wasStopped = !playing;
        playing = nowPlaying() != null;
        paused = false;
        positionBase = 0;
        positionClock = clock();
        trackCookie = playing ? trackCookie + 1 : 0;
        currentChanged();
        startAudio();
        scheduleEnd();
        fireWatchers(w -> w.onTrack(playing ? trackCookie : 0));
        // from stopped to playing is a change of the play state too
        if (wasStopped && playing) fireWatchers(w -> w.onPause(false));
    }
    static void stop() {
        playing = paused = false;
        positionBase = 0;
        startAudio();
        scheduleEnd();
        fireWatchers(w -> w.onTrack(0));
    }
    static void setPaused(boolean p) {
        if (!playing || paused == p) return;
        positionBase = position();
        positionClock = clock();
        paused = p;
        scheduleEnd();
        fireWatchers(w -> w.onPause(p));
    }
    static void seek(long ms) {
        final long d = duration();
        if (!playing || d <= 0) return;
        positionBase = Math.max(0, Math.min(ms, d));
        positionClock = clock();
        startAudio();
        scheduleEnd();
        fireWatchers(w -> w.onSeek());
    }
    /** userPlay: starts when stopped, toggles pause otherwise. */
    static void userPlay() {
        userEvent();
        if (playing) {
            setPaused(!paused);
            return;
        }
        if (queue.isEmpty()) queue.addAll(tracks());
        if (current < 0 || current >= queue.size()) current = 0;
        refreshPages();
        startTrack();
    }
    static void next() {
        synchronized (queue) {
            if (current + 1 >= queue.size()) return;
            current++;
        }
        startTrack();
    }
    static void prev() {
        if (position() > 3000 || current <= 0) {
            if (playing) seek(0);
            return;
        }
        current--;
        startTrack();
    }

    /** The track's end moves to the next one, and after the last the player stops. */
    private static final Runnable endOfTrack = () -> {
        if (!playing || paused) return;
        if (current + 1 < queue.size()) next(); else stop();
    };
    static void scheduleEnd() {
        main().removeCallbacks(endOfTrack);
        final long d = duration();
        if (playing && !paused && d > 0) main().postDelayed(endOfTrack, Math.max(0, d - position()));
    }

    /** The watchers registered through PlaybackStatusWatcher, told of changes on the main thread. */
    static final class Watcher implements Disposable {
        final PlaybackStatusWatcher java;
        volatile boolean watching;
        Watcher(PlaybackStatusWatcher w) { java = w; }
        void start() {
            if (watching) return;
            watching = true;
            call("onTrack", long.class, playing ? trackCookie : 0L);
        }
        void call(String name, Class<?> type, Object arg) {
            main().post(() -> {
                if (!watching) return;
                if (type == null) org.robolectric.util.ReflectionHelpers.callInstanceMethod(java, name);
                else org.robolectric.util.ReflectionHelpers.callInstanceMethod(java, name,
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(type, arg));
            });
        }
        void onTrack(long cookie) { call("onTrack", long.class, cookie); }
        void onPause(boolean p) { call("onPause", boolean.class, p); }
        void onSeek() { call("onSeek", null, null); }
        void onInfoChange() { call("onInfoChange", null, null); }
        @Override public void dispose() { watching = false; watchers.remove(this); }
    }
    static final List<Watcher> watchers = Collections.synchronizedList(new ArrayList<>());
    static void fireWatchers(java.util.function.Consumer<Watcher> event) {
        synchronized (watchers) { for (Watcher w : watchers) event.accept(w); }
        synchronized (skins) { for (Skin s : skins) s.view.postInvalidate(); }
    }
    /** The current album's picture, else the stock art; 0 when nothing plays. */
    static long currentImage(int width, int height) {
        final File f = nowPlaying();
        if (f == null || !playing) return 0;
        android.graphics.Bitmap b = albumArt(f.getParentFile(), width, height);
        if (b == null) b = defaultCover(width, height);
        return b == null ? 0 : newHandle(b);
    }
    /** The kinds of art the playing album has: its picture file is its front cover. */
    static String[] availableArt() {
        final File f = nowPlaying();
        return f != null && albumPicture(f.getParentFile()) != null ? new String[] {"Front cover"} : new String[0];
    }
    static File currentPicture(String type) {
        final File f = nowPlaying();
        return f != null && "Front cover".equals(type) ? albumPicture(f.getParentFile()) : null;
    }
    /** 1-based place of the track in its album's folder. */
    static String indexInAlbum(File f) {
        final List<File> album = albums(tracks()).get(f.getParentFile());
        final int i = album == null ? -1 : album.indexOf(f);
        return i < 0 ? "" : Integer.toString(i + 1);
    }

    // ---- audio: a PCM .wav track's samples go out through AudioOutput ----
    private static volatile int audioGeneration;
    /** (Re)starts the writer for the current track from the current position. */
    static void startAudio() {
        final int gen = ++audioGeneration;
        final File f = nowPlaying();
        if (!playing || f == null || !f.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) return;
        startThread(() -> writeAudio(f, gen));
    }
    private static void writeAudio(File f, int gen) {
        try (java.nio.channels.FileChannel in = openTrack(f)) {
            final java.nio.ByteBuffer hb = header(in);
            final int channels = hb.getShort(22), rate = hb.getInt(24), bits = hb.getShort(34);
            final int frame = channels * bits / 8;
            if (frame <= 0 || rate <= 0) return;
            final int mask = channels == 1 ? android.media.AudioFormat.CHANNEL_OUT_MONO : android.media.AudioFormat.CHANNEL_OUT_STEREO;
            final AudioOutput out = AudioOutput.create(rate, channels, mask, bits, rate / 2 * frame);
            if (out == null) return;
            long written = position() * rate / 1000;
            final long total = (in.size() - 44) / frame;
            boolean wasPaused = false;
            try {
                while (gen == audioGeneration && playing) {
                    if (paused != wasPaused) {
                        wasPaused = paused;
                        out.setPause(wasPaused);
                    }
                    out.setVolume(quieten ? getConfigInt(cfgQuieten, 25) / 100f : 1f);
                    // keeps a quarter second ahead of the position
                    final long want = Math.min(total, (position() + 250) * rate / 1000);
                    if (!wasPaused && written < want) {
                        final int frames = (int) Math.min(want - written, Math.max(1, out.canWrite()));
                        final byte[] buf = new byte[frames * frame];
                        final int n = in.read(java.nio.ByteBuffer.wrap(buf), 44 + written * frame);
                        if (n <= 0) break;
                        out.write(buf, n);
                        written += n / frame;
                    } else if (written >= total) {
                        out.forcePlay();
                        break;
                    } else {
                        Thread.sleep(5);
                    }
                }
            } finally {
                if (gen != audioGeneration) out.flush();
                out.close();
            }
        } catch (Exception e) {
            consoleOutput("Audio output failed: " + e);
        }
    }

    /** A path, file: URI or URL the user opened; a folder stands for its audio files. */
    static List<File> resolveLocation(String location) {
        final List<File> rv = new ArrayList<>();
        if (location == null || location.trim().isEmpty()) return rv;
        String l = location.trim();
        if (l.startsWith("file://")) l = android.net.Uri.parse(l).getPath();
        final File f = new File(l);
        if (l.startsWith("content://")) {
            // a document another app hands over: titled by the provider's name for it
            final Object item = FileSystem.findItem(l, 0);
            if (item != null) titles.put(f, title(new File(FileSystem.getName(item))));
        }
        if (l.contains("://")) rv.add(f);
        else if (f.isDirectory()) { scan(f, rv); Collections.sort(rv); }
        else if (f.isFile()) rv.add(f);
        return rv;
    }
    static void openLocation(String location) {
        final List<File> list = resolveLocation(location);
        if (list.isEmpty()) {
            Utility.toastMessage("Nothing to play at " + location);
            return;
        }
        userEvent();
        play(list, 0);
    }

    /** The now-playing pages mark the current entry. */
    static void currentChanged() {
        synchronized (pages) {
            for (Page p : pages) {
                if (!p.nowPlaying) continue;
                for (int i = 0; i < p.rows.size(); i++) {
                    final Object row = p.rows.get(i);
                    if (!(row instanceof Item)) continue;
                    final Item it = (Item) row;
                    final boolean now = it.queueIndex == current;
                    if (it.checked != now) {
                        it.checked = now;
                        p.changed(i);
                    }
                }
            }
        }
    }
    static void enqueue(List<File> list, boolean next) {
        synchronized (queue) {
            final int at = next && current >= 0 ? current + 1 : queue.size();
            queue.addAll(at, list);
        }
        Utility.toastMessage("Added " + list.size() + (list.size() == 1 ? " track" : " tracks") + " to Now Playing");
        refreshPages();
    }
    /** The queue in the user's order: reorder and delete change it. */
    static Page nowPlayingPage() {
        final Page p = new Page("Now Playing", false, () -> {
            final List<Object> rv = new ArrayList<>();
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    final Item it = trackItem(queue.get(i), queue);
                    final int at = i;
                    it.file = null;
                    it.queueIndex = i;
                    it.prefix = (i + 1) + ".";
                    it.checked = i == current;
                    it.open = c -> { userEvent(); current = at; startTrack(); };
                    rv.add(it);
                }
            }
            return rv;
        }) {
            @Override void swap(int a, int b) {
                synchronized (queue) {
                    if (a < 0 || b < 0 || a >= queue.size() || b >= queue.size()) return;
                    Collections.swap(queue, a, b);
                    if (current == a) current = b; else if (current == b) current = a;
                }
                refreshPages();
            }
            @Override boolean delete(Item item) {
                synchronized (queue) {
                    if (item.queueIndex < 0 || item.queueIndex >= queue.size()) return false;
                    queue.remove(item.queueIndex);
                    if (item.queueIndex < current) current--;
                    else if (item.queueIndex == current && current >= queue.size()) current = queue.size() - 1;
                }
                refreshPages();
                return true;
            }
        };
        p.nowPlaying = true;
        p.headerButtons = new String[] {"reorder", "add", "search"};
        p.footerButtons = new String[] {"Sort", "Save", "Clear"};
        return p;
    }
    static boolean headerButton(Page page, String name, Fb2kMenuContext ctx) {
        switch (name) {
            case "add": PlayLocationNSI.start(ctx); return true;
            case "help":
                MessageBoxNSI.start(ctx, "Help", "Albums shows the library's albums, All Tracks every track by album, "
                        + "Now Playing the play queue. Long-press an item for its menu.");
                return true;
            default: return false;
        }
    }
    /** What waits for the save-as picker's answer (endSaveAs). */
    static java.util.function.Consumer<Object> pendingSave;
    /** Now Playing saved as a playlist file, through the save-as picker and FileSystem. */
    static void savePlaylist() {
        final List<File> list;
        synchronized (queue) { list = new ArrayList<>(queue); }
        pendingSave = item -> {
            if (item == null) {
                Utility.toastMessage("Playlist not saved");
                return;
            }
            final ErrorSink sink = new ErrorSink();
            final long h = newHandle(sink);
            final Object pfd = FileSystem.open(item, "wt", h);
            release(h);
            if (pfd == null) {
                Utility.toastMessage("Can't write the playlist: " + sink.message);
                return;
            }
            try (java.io.OutputStream out = new android.os.ParcelFileDescriptor.AutoCloseOutputStream((android.os.ParcelFileDescriptor) pfd)) {
                final StringBuilder b = new StringBuilder("#EXTM3U\n");
                for (File f : list) b.append(f.getPath()).append('\n');
                out.write(b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                Utility.toastMessage("Saved " + FileSystem.getName(item));
            } catch (java.io.IOException e) {
                Utility.toastMessage("Can't write the playlist: " + e.getMessage());
            }
        };
        Utility.beginSaveAs("audio/x-mpegurl");
    }
    static boolean footerButton(Page page, String name, Fb2kMenuContext ctx) {
        if (name.equals("Save")) {
            savePlaylist();
            return true;
        }
        if (name.equals("Sort")) {
            final String[] by = {"Title", "Album", "File name"};
            final long h = newHandle(new Choices(by, -1, which -> {
                final java.util.Comparator<File> order = which == 0 ? java.util.Comparator.comparing(Engine::title)
                        : which == 1 ? java.util.Comparator.comparing(Engine::album).thenComparing(Engine::title) : java.util.Comparator.comparing(File::getName);
                synchronized (queue) {
                    final File now = nowPlaying();
                    queue.sort(order);
                    current = now == null ? -1 : queue.indexOf(now);
                }
                refreshPages();
            }));
            PrefsAdvanced.offbandShowChoices(h, "Sort by");
            release(h);
            return true;
        }
        if (!name.equals("Clear")) return false;
        final long h = newHandle((java.util.function.IntConsumer) button -> {
            if (button != foobar2000instance.buttonYes) return;
            queue.clear();
            current = -1;
            stop();
            refreshPages();
        });
        foobar2000instance.instance.popupQuery("Clear", "Remove every track from Now Playing?",
                foobar2000instance.buttonYes | foobar2000instance.buttonNo, h);
        release(h);
        return true;
    }

    // ---- the tools root: one item for each screen the engine opens ----
    static void showToolsRoot(Fb2kMenuContext ctx) {
        final Page p = new Page("Tools", false, () -> {
            final List<Object> rv = new ArrayList<>();
            rv.add(folderItem("Media Library", PrefsLibraryNSI::start));
            rv.add(folderItem("Settings", PrefsAdvanced::start));
            rv.add(folderItem("DSP Manager", c -> {
                final long h = newHandle(dspChain);
                PrefsDSP.start(c, h);
                release(h);
            }));
            rv.add(folderItem("ReplayGain", c -> PrefsRGNSI.start(c, 0)));
            rv.add(folderItem("ReplayGain Scanner", c -> {
                if (rgScan == null || !rgScan.running) {
                    rgScan = new RGScan(tracks());
                    rgScan.start();
                }
                PrefsReplayGainData.start(c);
            }));
            rv.add(folderItem("Permissions", PrefsPermissions::start));
            rv.add(folderItem("UPnP", PrefsUPnPNSI::start));
            rv.add(folderItem("FTP Server", FTPServerPage::start));
            rv.add(folderItem("Add URL", c -> {
                final long h = newHandle((java.util.function.Consumer<String>) Engine::openLocation);
                AddURLDialog.start(c, h, null, true);
                release(h);
            }));
            rv.add(folderItem("Radio Search", RadioBrowserDialog::start));
            rv.add(folderItem("Downloader", c -> {
                final long h = newHandle((java.util.function.Consumer<String>) url -> {
                    if (url == null || !isNetwork(url)) return;
                    final long d = newHandle(new Download(url.trim()));
                    DownloaderNSI.start(c, d);
                    release(d);
                });
                Utility.inputTextN(c, "Download from (URL)", "", h);
                release(h);
            }));
            rv.add(folderItem("Rescan Library", Engine::rescanWithProgress));
            rv.add(folderItem("Decoding Speed Test", c -> {
                final long h = newHandle(new TrackList(tracks()));
                BenchmarkNSI.start(c, h);
                release(h);
            }));
            rv.add(folderItem("TuneFUSION", c -> com.ixbera.foobar2000.TuneFUSION.MainView.start(c)));
            rv.add(folderItem("Console", ConsoleNSI::showConsole));
            rv.add(folderItem("About", AboutNSI::start));
            return rv;
        });
        p.toolsRoot = true;
        p.headerButtons = new String[0];
        push(ctx, p);
    }

    // ---- search ----
    static final class Search {
        /** Rows: String for an album's section header, File for a track. */
        List<Object> rows = new ArrayList<>();
        void begin(String text) {
            final List<Object> rv = new ArrayList<>();
            final String t = text.trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty()) {
                for (Map.Entry<File, List<File>> e : albums(tracks()).entrySet()) {
                    boolean header = false;
                    for (File f : e.getValue()) {
                        if (!title(f).toLowerCase(Locale.ROOT).contains(t) && !album(f).toLowerCase(Locale.ROOT).contains(t)) continue;
                        if (!header) rv.add(e.getKey().getName());
                        header = true;
                        rv.add(f);
                    }
                }
            }
            rows = rv;
        }
        List<File> found() {
            final List<File> rv = new ArrayList<>();
            for (Object o : rows) if (o instanceof File) rv.add((File) o);
            return rv;
        }
    }

    /** The engine's own folder picker: the roots it is given, their sub-folders, and the answer. */
    static void pickFolder(Fb2kMenuContext ctx, Object reply, String[] roots) {
        final Page p = new Page("Choose folder", false, () -> {
            final List<Object> rv = new ArrayList<>();
            for (String root : roots) {
                final int tab = root.indexOf('\t');
                final String path = tab < 0 ? root : root.substring(0, tab), name = tab < 0 ? root : root.substring(tab + 1);
                rv.add(folderItem(name, c -> push(c, pickFolderPage(path, name, reply))));
            }
            return rv;
        });
        p.headerButtons = new String[0];
        push(ctx, p);
    }
    static Page pickFolderPage(String path, String title, Object reply) {
        final Page p = new Page(title, false, () -> {
            final List<Object> rv = new ArrayList<>();
            final Item use = new Item("Use this folder");
            use.open = c -> org.robolectric.util.ReflectionHelpers.callStaticMethod(Utility.class, "endPickFolderV4",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Object.class, reply),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, path));
            rv.add(use);
            for (String sub : subFolders(path)) rv.add(folderItem(sub, c -> push(c, pickFolderPage(new File(path, sub).getPath(), sub, reply))));
            return rv;
        });
        p.headerButtons = new String[0];
        return p;
    }
    static String[] subFolders(String path) {
        final File[] files = new File(path).listFiles(File::isDirectory);
        if (files == null) return new String[0];
        final String[] rv = new String[files.length];
        for (int i = 0; i < files.length; i++) rv[i] = files[i].getName();
        java.util.Arrays.sort(rv);
        return rv;
    }

    /** startPickItem: a page of the choices; picking one answers the listener and closes it. */
    static void pickItem(Fb2kMenuContext ctx, Utility.PickItemListener listener, String title, Utility.PickerItem[] items, int index) {
        final Page[] self = new Page[1];
        self[0] = new Page(title, false, () -> {
            final List<Object> rv = new ArrayList<>();
            for (int i = 0; i < items.length; i++) {
                final int which = i;
                final Item it = new Item(items[i].getTitle());
                it.subTitle = items[i].getSubTitle();
                it.checked = i == index;
                it.open = c -> {
                    if (self[0].view != null) self[0].view.returnToParent();
                    listener.onPickItem(which);
                };
                rv.add(it);
            }
            return rv;
        });
        self[0].headerButtons = new String[0];
        push(ctx, self[0]);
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
            {Utility.class, "theToast", null}, {MainActivity.class, "mBackPressTimeValid", false},
            {MediaSessionCallback.class, "suppressTimer", 0L}, {MediaSessionCallback.class, "suppressCounter", 0},
            {MediaSessionCallback.class, "bSuppressed", false}, {MainBroadcastReceiver.class, "g_headsetPlugState", 0},
            {MainBroadcastReceiver.class, "g_appInitTime", android.os.SystemClock.elapsedRealtime()},
            {PlaybackMenu.class, "lastMenu", null}, {PickFile.class, "g_callbackNativeObj", 0L}, {PickFile.class, "g_notify", null},
            {PrefsAdvanced.class, "g_choices", null}, {PrefsPermissions.class, "instance", null},
        };
        for (Object[] f : fields) {
            org.robolectric.util.ReflectionHelpers.setStaticField((Class<?>) f[0], (String) f[1], f[2]);
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(NavStack.class, "StackMain", new NavStack(R.id.navhost));
    }

    // ---- settings: the option lists behind PrefsAdvanced ----
    /** A row of an option list; most stand for one setting. */
    static class Option {
        final String type, name, key;
        String def = "", style = "", unit = "", text = "";
        long min, max, increment = 1;
        String[] labels = {}, values = {};
        /** A button's press (code 0, or 1 for a file picker's clear) on its page. */
        java.util.function.BiConsumer<PrefsAdvanced, Integer> press;
        java.util.function.Supplier<String> status;
        Option(String t, String n, String k) { type = t; name = n; key = k; }
        String value() { return getConfigString(key, def); }
        int choice() { return Math.max(0, java.util.Arrays.asList(values).indexOf(value())); }
    }
    static final class OptionList { final List<Option> rows = new ArrayList<>(); }
    static final class Choices {
        final String[] labels;
        int selection;
        final java.util.function.IntConsumer onSet;
        Choices(String[] l, int sel, java.util.function.IntConsumer set) { labels = l; selection = sel; onSet = set; }
    }
    /** A text setting that PrefsTextEdit edits. */
    static final class TextSetting {
        final String title, key, def;
        TextSetting(String t, String k, String d) { title = t; key = k; def = d; }
    }
    static Option group(String name) { return new Option("group", name, null); }
    static Option checkbox(String name, String key, boolean def) {
        final Option o = new Option("checkbox", name, key);
        o.def = def ? "1" : "0";
        return o;
    }
    static Option integer(String name, String key, long def, long min, long max, long inc, String style, String unit) {
        final Option o = new Option("integer", name, key);
        o.def = Long.toString(def); o.min = min; o.max = max; o.increment = inc; o.style = style; o.unit = unit;
        return o;
    }
    static Option choices(String name, String key, String[] labels, String[] values, String def) {
        final Option o = new Option("choices", name, key);
        o.labels = labels; o.values = values; o.def = def;
        return o;
    }
    static Option button(String type, String name, String text, java.util.function.Supplier<String> status, java.util.function.BiConsumer<PrefsAdvanced, Integer> press) {
        final Option o = new Option(type, name, null);
        o.text = text; o.status = status; o.press = press;
        return o;
    }
    static final String cfgTitleFormat = "playback.titleFormat", cfgSeekStep = "playback.seekStep",
            cfgQuieten = "playback.quietenPercent", cfgDefaultCover = "UI.defaultCoverPicture", cfgUPnP = "upnp.servers";

    /** The settings tree: what the Java side reads and nothing else lets the user change. */
    static List<Option> settingsTree() {
        final List<Option> rv = new ArrayList<>();
        rv.add(group("Interface"));
        rv.add(choices("Theme", cfgSkin, new String[] {"Light", "Dark"}, new String[] {"Default:White", "Default:Black"},
                Utility.isDefaultThemeBlack() ? "Default:Black" : "Default:White"));
        rv.add(checkbox("Show back buttons", NavStackItemLite.cfgShowBackButtons, true));
        rv.add(checkbox("Show help buttons", NavStackItemLite.cfgShowHelpButtons, true));
        rv.add(checkbox("Dim playback screen", MainActivity.keyUseDimScreen, Utility.isAndroidTV()));
        rv.add(checkbox("Skinned playback screen", MainActivity.keyUseSkinnedScreen, Utility.havePointingInput()));
        rv.add(checkbox("Keep display on (TV)", "Android.keepDisplayUpAlways", false));
        rv.add(checkbox("Album grid shows pictures only", "UI.albumsGridViewImageOnly", false));
        rv.add(checkbox("Album art in notification", "Android.notification.showAlbumArt", true));
        final Option cover = button("filepicker", "Default cover picture", "Choose", () -> "Default cover picture",
                (page, code) -> {
                    if (code == 1) { setConfig(cfgDefaultCover, ""); return; }
                    final int index = rowIndex(page, cfgDefaultCover);
                    final long h = newHandle((java.util.function.Consumer<Object>) item -> {
                        setConfig(cfgDefaultCover, FileSystem.getUri(item));
                        onMain(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(page, "onPickerDone",
                                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, index)));
                    });
                    Utility.startChoosePicture(h);
                    release(h);
                });
        rv.add(withKey(cover, cfgDefaultCover));
        rv.add(group("Playback"));
        rv.add(button("button", "Playback options", "Open", () -> "Playback options", (page, code) -> showPlaybackOptions(new Fb2kMenuContext(page))));
        rv.add(group("Files and permissions"));
        rv.add(checkbox("Prompt for storage permissions", Utility.cfgPromptForPermissions, true));
        rv.add(checkbox("Use the system folder picker", "Android.useSystemFolderPicker", Utility.defUseSystemFolderPicker()));
        rv.add(button("button", "Library", "Rescan", () -> "Library: " + tracks().size() + " tracks", (page, code) -> rescanNow()));
        rv.add(group("Tools"));
        rv.add(checkbox("Console timestamps", "console.showTimestamps", false));
        rv.add(checkbox("Keep the FTP server running in the background", "ftp.server.persist", false));
        rv.add(button("textedit", "UPnP servers", "Edit", () -> "UPnP servers", (page, code) -> {
            final long h = newHandle(new TextSetting("UPnP servers", cfgUPnP, ""));
            PrefsTextEdit.start(new Fb2kMenuContext(page), h);
            release(h);
        }));
        return rv;
    }
    static Option withKey(Option o, String key) {
        final Option rv = new Option(o.type, o.name, key);
        rv.text = o.text; rv.status = () -> getConfigString(key, "").isEmpty() ? o.name + ": none" : o.name + ": " + getConfigString(key, "");
        rv.press = o.press;
        return rv;
    }
    static int rowIndex(PrefsAdvanced page, String key) {
        final long list = org.robolectric.util.ReflectionHelpers.getField(page, "mOptionList");
        final OptionList l = get(list, OptionList.class);
        if (l != null) for (int i = 0; i < l.rows.size(); i++) if (key.equals(l.rows.get(i).key)) return i;
        return -1;
    }
    /** The tree, or the rows whose name holds the text, under their groups. */
    static long makeOptionList(String search) {
        final OptionList l = new OptionList();
        final String t = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        Option pendingGroup = null;
        for (Option o : settingsTree()) {
            if (o.type.equals("group")) { pendingGroup = o; continue; }
            if (!t.isEmpty() && !o.name.toLowerCase(Locale.ROOT).contains(t)) continue;
            if (pendingGroup != null) { l.rows.add(pendingGroup); pendingGroup = null; }
            l.rows.add(o);
        }
        return newHandle(l);
    }
    static List<Option> playbackOptions() {
        final List<Option> rv = new ArrayList<>();
        rv.add(checkbox("Start playback when headphones connect", "core.startOnHeadset", false));
        rv.add(integer("Seek step", cfgSeekStep, 10, 1, 60, 1, "number", "s"));
        rv.add(integer("Volume when quietened", cfgQuieten, 25, 0, 100, 5, "slider", "%"));
        final Option title = new Option("string", "Title format", cfgTitleFormat);
        title.def = "%title%";
        rv.add(title);
        return rv;
    }
    static String formatTitle(File f) {
        return getConfigString(cfgTitleFormat, "%title%").replace("%title%", title(f)).replace("%album%", album(f)).replace("%filename%", f.getName());
    }
    /** The playback options on a page of their own, with a reset to the defaults. */
    static void showPlaybackOptions(Fb2kMenuContext ctx) {
        final OptionList l = new OptionList();
        l.rows.addAll(playbackOptions());
        final long list = newHandle(l), reset = newHandle((java.util.function.IntConsumer) status -> {
            for (Option o : l.rows) setConfig(o.key, o.def);
        });
        PrefsAdvanced.start(ctx, list, "Playback", null, reset);
        release(list);
        release(reset);
    }

    // ---- the DSP chain: every DSP the pages can configure, in the user's order, on or off ----
    static final class Dsp {
        final String id, name;
        final Map<String, String> defaults = new java.util.LinkedHashMap<>();
        final Map<String, String> settings = new HashMap<>();
        boolean enabled;
        Dsp(String i, String n, String... keyValues) {
            id = i; name = n;
            for (int k = 0; k < keyValues.length; k += 2) defaults.put(keyValues[k], keyValues[k + 1]);
            settings.putAll(defaults);
        }
        int getInt(String key) {
            try {
                return Integer.parseInt(settings.get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        void put(String key, int value) { settings.put(key, Integer.toString(value)); }
        void reset() { settings.clear(); settings.putAll(defaults); }
    }
    /** An open page's view of a DSP's settings (KeyValueIO): changes reach the DSP on commit. */
    static final class DspEdit {
        final Dsp dsp;
        final Map<String, String> pending = new HashMap<>();
        DspEdit(Dsp d) { dsp = d; }
        String get(String key) { return pending.containsKey(key) ? pending.get(key) : dsp.settings.get(key); }
        void commit() { dsp.settings.putAll(pending); pending.clear(); }
    }
    static final String[] eqBands = {"31", "62", "125", "250", "500", "1K", "2K", "4K", "8K", "16K"};
    static final List<Dsp> dspChain = Collections.synchronizedList(new ArrayList<>());
    static void initDspChain() {
        dspChain.clear();
        final List<String> eq = new ArrayList<>();
        eq.add("bandcount"); eq.add(Integer.toString(eqBands.length));
        for (int i = 0; i < eqBands.length; i++) {
            eq.add("band-" + i); eq.add("0");
            eq.add("band-" + i + "-label"); eq.add(eqBands[i]);
        }
        dspChain.add(new Dsp("equalizer", "Equalizer", eq.toArray(new String[0])));
        dspChain.add(new Dsp("crossfade", "Crossfade", "value", "1000"));
        dspChain.add(new Dsp("crossfeed", "Crossfeed", "value", "50"));
        dspChain.add(new Dsp("resampler", "Resampler", "rate", "44100"));
        dspChain.add(new Dsp("skipsilence", "Skip Silence", "duration", "1000", "threshold", "-60", "leaveInitial", "0"));
        dspChain.add(new Dsp("yamama", "YaMama", "ratio", "100"));
        dspChain.add(new Dsp("width", "Stereo Width", "width", "100", "swap", "0"));
    }
    static Dsp dsp(int idx) {
        synchronized (dspChain) { return idx >= 0 && idx < dspChain.size() ? dspChain.get(idx) : null; }
    }
    /** Opens the DSP's own page on what it keeps. */
    static void configureDsp(Dsp d, Fb2kMenuContext ctx) {
        final boolean keyValue = d.id.equals("equalizer") || d.id.equals("yamama") || d.id.equals("width");
        final long h = newHandle(keyValue ? new DspEdit(d) : d);
        switch (d.id) {
            case "equalizer": DSPEqualizerDialog.start(ctx, h); break;
            case "crossfade": DSPCrossfadeNSI.start(ctx, h); break;
            case "crossfeed": DSPCrossfeedNSI.start(ctx, h); break;
            case "resampler": DSPResamplerNSI.start(ctx, h); break;
            case "skipsilence": DSPSkipSilenceNSI.start(ctx, h); break;
            case "yamama": DSPYaMamaDialog.start(ctx, h); break;
            case "width":
                Utility.ConfigureDSP(ctx, h, d.name, "slider key=width label=Width lo=0 hi=200 increment=5 unit=%\n"
                        + "toggle key=swap label=\"Swap left and right\"");
                break;
        }
        release(h);
    }
    /** An equalizer preset as text: one band's gain in dB a line. */
    static String eqPreset(DspEdit e) {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < eqBands.length; i++) b.append(e.get("band-" + i)).append('\n');
        return b.toString();
    }
    /** Takes a preset's text; false, and nothing changed, for text that isn't one. */
    static boolean eqSetPreset(DspEdit e, String text) {
        final String[] lines = text.trim().split("\\s*\\n\\s*");
        if (lines.length != eqBands.length) return false;
        final int[] values = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            try {
                values[i] = Integer.parseInt(lines[i].trim());
            } catch (NumberFormatException ex) {
                return false;
            }
            if (values[i] < -20 || values[i] > 20) return false;
        }
        for (int i = 0; i < values.length; i++) e.pending.put("band-" + i, Integer.toString(values[i]));
        return true;
    }

    // ---- ReplayGain: the settings, and the scanner ----
    static final String cfgRGSource = "replaygain.source", cfgRGProcessing = "replaygain.processing",
            cfgRGPreamp1 = "replaygain.preamp1", cfgRGPreamp2 = "replaygain.preamp2";
    /** Preamps as dragged, kept when the drag ends. */
    static float rgPreamp1 = Float.NaN, rgPreamp2 = Float.NaN;
    static float preamp(String key) {
        try {
            return Float.parseFloat(getConfigString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    static final class RGResult {
        final File track;
        String result = "waiting";
        boolean done;
        RGResult(File f) { track = f; }
    }
    /** A scan of tracks, one a tick of an engine timer; its page hears of the progress. */
    static final class RGScan implements Disposable {
        final List<RGResult> rows = new ArrayList<>();
        PrefsReplayGainData page;
        boolean running, cancelled;
        long timer, started;
        int next;
        RGScan(List<File> tracks) { for (File f : tracks) rows.add(new RGResult(f)); }
        void start() {
            running = true;
            started = clock();
            timer = registerTimer(0.5, (Runnable) this::step);
            report("Scanning " + rows.size() + (rows.size() == 1 ? " track" : " tracks"));
        }
        void step() {
            if (!running) return;
            if (next < rows.size()) {
                final RGResult r = rows.get(next++);
                r.result = measure(r.track);
                r.done = true;
            }
            if (next >= rows.size()) finish("Done");
            else report("Scanning " + rows.size() + (rows.size() == 1 ? " track" : " tracks"));
        }
        void cancel() {
            if (!running) return;
            cancelled = true;
            finish("Cancelled");
        }
        void finish(String status) {
            running = false;
            release(timer);
            report(status);
            if (page != null) page.reloadView();
        }
        void report(String status) {
            if (page == null) return;
            page.setStatusText(status);
            page.setProgressText(next + " of " + rows.size());
            final long elapsed = clock() - started;
            page.setETA(running && next > 0 ? formatTime(elapsed * (rows.size() - next) / next) + " left" : "");
            page.setProgress(rows.isEmpty() ? 100 : next * 100 / rows.size());
            page.toggleControls();
        }
        @Override public void dispose() { if (running) { running = false; release(timer); } page = null; }
    }
    /** Peak and loudness of a PCM .wav track from its samples. */
    static String measure(File f) {
        if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) return "not a PCM .wav file";
        try (java.nio.channels.FileChannel in = openTrack(f)) {
            final java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate((int) in.size()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            while (b.hasRemaining() && in.read(b, b.position()) > 0) { }
            if (b.getShort(34) != 16 || b.capacity() <= 44) return "not 16-bit PCM";
            double peak = 0, sum = 0;
            final int n = (b.capacity() - 44) / 2;
            for (int i = 0; i < n; i++) {
                final double v = b.getShort(44 + 2 * i) / 32768.0;
                peak = Math.max(peak, Math.abs(v));
                sum += v * v;
            }
            final double rmsDb = 10 * Math.log10(Math.max(sum / Math.max(1, n), 1e-10));
            return String.format(Locale.US, "gain %+.2f dB, peak %.3f", -18 - rmsDb, peak);
        } catch (java.io.IOException e) {
            return "can't read: " + e.getMessage();
        }
    }
    static RGScan rgScan;

    // ---- long tasks: a step each tick of an engine timer, with their progress page ----
    static final class Task implements Disposable {
        volatile boolean cancelled;
        ProgressNSI page;
        long timer;
        int next;
        @Override public void dispose() { }
    }
    /** Pushes the progress page (flags 4: one bar, 8: two bars) and runs the steps one a tick;
     *  then done runs, unless Cancel stopped it first. The page goes when the task ends. */
    static Task runTask(Fb2kMenuContext ctx, String title, int flags, int steps, java.util.function.BiConsumer<Task, Integer> step, Runnable done) {
        final Task t = new Task();
        final long h = newHandle(t);
        t.page = ctx.pushProgress(h, flags, title);
        t.timer = registerTimer(0.5, (Runnable) () -> {
            if (!t.cancelled && t.next < steps) {
                step.accept(t, t.next++);
                return;
            }
            release(t.timer);
            if (!t.cancelled) done.run(); else consoleOutput(title + ": cancelled");
            t.page.shutdown();
            release(h);
        });
        return t;
    }

    // ---- the decoding speed test ----
    static final class BenchConfig implements Disposable {
        int passes = 1, threads = 1, bits = 16;
        boolean postProc, fullBuffer, toInt, dither;
        final List<Dsp> chain = Collections.synchronizedList(new ArrayList<>());
        BenchmarkNSI page;
        BenchConfig() {
            synchronized (dspChain) { for (Dsp d : dspChain) chain.add(new Dsp(d.id, d.name)); }
        }
        String dspSummary() {
            final List<String> on = new ArrayList<>();
            synchronized (chain) { for (Dsp d : chain) if (d.enabled) on.add(d.name); }
            return on.isEmpty() ? "DSP: none" : "DSP: " + String.join(", ", on);
        }
        @Override public void dispose() { page = null; }
    }
    static final List<BenchConfig> benchConfigs = Collections.synchronizedList(new ArrayList<>());
    /** A DSP change shows on the speed test page that owns the chain. */
    static void dspChanged(List<Dsp> chain) {
        synchronized (benchConfigs) {
            for (BenchConfig c : benchConfigs) if (c.chain == chain && c.page != null) onMain(c.page::refreshDSP);
        }
    }
    /** Reads each PCM .wav track's samples the given number of passes, threads tracks at a time
     *  each on a thread of its own, converting them as set; the speed is the audio's length over
     *  the time taken. */
    static void benchmark(BenchConfig cfg, List<File> tracks, Fb2kMenuContext ctx) {
        final int batches = (tracks.size() + cfg.threads - 1) / cfg.threads, steps = cfg.passes * batches;
        final java.util.concurrent.atomic.AtomicLong audioMs = new java.util.concurrent.atomic.AtomicLong(), nanos = new java.util.concurrent.atomic.AtomicLong();
        runTask(ctx, "Decoding speed test", 8, steps, (task, i) -> {
            final int pass = i / batches, first = (i % batches) * cfg.threads;
            final List<File> batch = tracks.subList(first, Math.min(tracks.size(), first + cfg.threads));
            // preloaded files are read before the clock starts
            final Map<File, byte[]> preloaded = new HashMap<>();
            if (cfg.fullBuffer) for (File f : batch) preloaded.put(f, readTrack(f));
            final long started = wallNanos();
            final List<Thread> running = new ArrayList<>();
            for (File f : batch) {
                final Thread th = new Thread(() -> audioMs.addAndGet(decode(f, preloaded.get(f), cfg)));
                running.add(th);
                th.start();
            }
            for (Thread th : running) {
                try {
                    th.join();
                } catch (InterruptedException e) {
                    task.cancelled = true;
                }
            }
            nanos.addAndGet(wallNanos() - started);
            task.page.setTitle("Decoding speed test: pass " + (pass + 1) + " of " + cfg.passes);
            task.page.setItem(batch.get(0).getName());
            task.page.setProgress((i + 1) * 100 / steps);
            task.page.setProgress2(((i % batches) + 1) * 100 / batches);
        }, () -> {
            final double seconds = Math.max(1e-6, nanos.get() / 1e9);
            final String result = String.format(Locale.US, "Decoding speed test: %d tracks, %d passes, %.1f s of audio, %.1fx realtime",
                    tracks.size(), cfg.passes, audioMs.get() / 1000.0, audioMs.get() / 1000.0 / seconds);
            consoleOutput(result);
            foobar2000instance.instance.popupMessage("Decoding speed test", result);
        });
    }
    /** The wall clock, which Robolectric's paused clock leaves running (java.time reads the system's). */
    static long wallNanos() {
        final java.time.Instant t = java.time.Instant.now();
        return t.getEpochSecond() * 1_000_000_000L + t.getNano();
    }
    /** A PCM .wav track's whole file; null when it can't be read. */
    static byte[] readTrack(File f) {
        if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) return null;
        try (java.nio.channels.FileChannel in = openTrack(f)) {
            final java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate((int) in.size());
            while (b.hasRemaining() && in.read(b, b.position()) > 0) { }
            return b.array();
        } catch (java.io.IOException e) {
            return null;
        }
    }
    /** One track's samples, read here unless preloaded, converted as the test is set; returns the
     *  audio's length. */
    static long decode(File f, byte[] preloaded, BenchConfig cfg) {
        final byte[] file = preloaded != null ? preloaded : readTrack(f);
        if (file == null || file.length < 44) return 0;
        final java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(file).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        final int channels = h.getShort(22), rate = h.getInt(24), bits = h.getShort(34);
        if (bits != 16 || rate <= 0) return 0;
        final java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(file, 44, file.length - 44).slice().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        final float gain = cfg.postProc ? 0.5f : 1f;
        final long scale = 1L << (cfg.bits - 1);
        final java.util.Random noise = new java.util.Random(0);
        final float[] out = new float[data.remaining() / 2];
        for (int i = 0; i < out.length; i++) {
            float v = data.getShort() / 32768f * gain;
            if (cfg.toInt) v = Math.round(v * scale + (cfg.dither ? noise.nextFloat() - 0.5f : 0)) / (float) scale;
            out[i] = v;
        }
        return (file.length - 44) * 1000L / ((long) rate * channels * 2);
    }

    // ---- the skinned playback page: drawn through CanvasWrapper from the skin and the state ----
    static final class Skin implements Disposable {
        final int w, h;
        final PlaybackViewSkinned view;
        final android.graphics.Rect art = new android.graphics.Rect(), slider = new android.graphics.Rect();
        final android.graphics.Rect[] controls = {new android.graphics.Rect(), new android.graphics.Rect(), new android.graphics.Rect()};
        final int titleY, textY, timeY, titleSize, textSize;
        /** What a press started on: 0-2 a control, 3 the slider, 4 the art, -1 nothing. */
        int pressed = -1;
        int focused = 1;
        Skin(int width, int height, PlaybackViewSkinned v) {
            w = width; h = height; view = v;
            final int m = Math.max(4, Math.min(w, h) / 20);
            titleSize = Math.max(14, h / 28);
            textSize = Math.max(12, h / 40);
            int left = m, top = m;
            if (w > h) {
                art.set(m, m, h - m, h - m);
                left = h;
            } else {
                final int size = Math.min(w - 2 * m, h / 2);
                art.set((w - size) / 2, m, (w + size) / 2, m + size);
                top = art.bottom + m;
            }
            titleY = top;
            textY = titleY + titleSize + m / 2;
            timeY = textY + textSize + m;
            slider.set(left, timeY + textSize + m / 2, w - m, timeY + textSize + m / 2 + Math.max(12, h / 40));
            final int ctop = slider.bottom + m, cw = (w - m - left) / 3, ch = Math.max(32, h / 8);
            for (int i = 0; i < 3; i++) controls[i].set(left + i * cw, ctop, left + (i + 1) * cw - m / 2, ctop + ch);
        }
        /** The art drawn last and whose album it is: decoded again only when the album changes. */
        private File artFolder;
        private android.graphics.Bitmap artBitmap;
        android.graphics.Bitmap artFor(File folder) {
            if (artBitmap == null || !java.util.Objects.equals(folder, artFolder)) {
                android.graphics.Bitmap b = folder == null ? null : albumArt(folder, this.art.width(), this.art.height());
                if (b == null) b = defaultCover(this.art.width(), this.art.height());
                artFolder = folder;
                artBitmap = b;
            }
            return artBitmap;
        }
        int hit(int x, int y) {
            for (int i = 0; i < 3; i++) if (controls[i].contains(x, y)) return i;
            if (slider.contains(x, y)) return 3;
            if (art.contains(x, y)) return 4;
            return -1;
        }
        void draw(android.graphics.Canvas cv) {
            final int bg = skinColor("background"), text = skinColor("text"), gray = skinColor("gray"), hi = skinColor("highlight");
            CanvasWrapper.fillRect(cv, 0, 0, w, h, bg);
            final File f = playing ? nowPlaying() : null;
            final android.graphics.Bitmap pic = artFor(f == null ? null : f.getParentFile());
            if (pic != null) CanvasWrapper.drawBitmap(cv, pic, art.left, art.top, art.width(), art.height());
            final int left = slider.left, cx = w - left;
            CanvasWrapper.drawLabel(cv, f == null ? "not playing" : title(f), left, titleY, titleSize, true, false, text, left, titleY, cx, titleSize * 2);
            if (f != null) CanvasWrapper.drawLabel(cv, "Unknown artist - " + album(f), left, textY, textSize, false, false, gray, left, textY, cx, textSize * 2);
            final long d = duration(), p = position();
            CanvasWrapper.drawLabel(cv, Utility.formatPlaybackTime(p), left, timeY, textSize, false, false, text, -1, -1, -1, -1);
            final String remaining = Utility.formatPlaybackTime(Math.max(0, d - p));
            CanvasWrapper.drawLabel(cv, remaining, slider.right - CanvasWrapper.measureLabel(remaining, textSize, false, false), timeY, textSize, false, false, text, -1, -1, -1, -1);
            final int mid = slider.centerY();
            CanvasWrapper.drawLine(cv, slider.left, mid, slider.right, mid, gray, 2);
            final int knob = d > 0 ? slider.left + (int) (slider.width() * p / d) : slider.left;
            CanvasWrapper.fillRect(cv, slider.left, mid - 2, knob, mid + 2, hi);
            CanvasWrapper.fillRect(cv, knob - 4, slider.top, knob + 4, slider.bottom, hi);
            final String[] labels = {"|<<", playing && !paused ? "||" : ">", ">>|"};
            for (int i = 0; i < 3; i++) {
                final android.graphics.Rect r = controls[i];
                CanvasWrapper.drawFrame(cv, r.left, r.top, r.right, r.bottom, i == focused ? hi : gray, 2);
                final int lw = CanvasWrapper.measureLabel(labels[i], titleSize, true, false);
                CanvasWrapper.drawLabel(cv, labels[i], r.centerX() - lw / 2, r.centerY() - titleSize / 2, titleSize, true, false, text, -1, -1, -1, -1);
            }
            if (playing && !paused) view.postInvalidateDelayed(500);
        }
        void run(int control) {
            final foobar2000instance e = foobar2000instance.instance;
            if (control == 0) e.userPrev();
            else if (control == 1) e.userPlay();
            else if (control == 2) e.userNext();
        }
        void seekTo(int x) {
            final long d = duration();
            if (d > 0) foobar2000instance.instance.userPlaySeek(d * Math.max(0, Math.min(slider.width(), x - slider.left)) / slider.width());
        }
        /** Events: 1 down, 2 up, 3 move, 4 long press, 5 zoom. */
        void onEvent(int what, int x, int y) {
            final int at = hit(x, y);
            switch (what) {
                case 1: pressed = at; if (at == 3) seekTo(x); break;
                case 3: if (pressed == 3) seekTo(x); break;
                case 2:
                    if (pressed >= 0 && pressed < 3 && at == pressed) run(at);
                    else if (pressed == 3) seekTo(x);
                    else if (pressed == 4 && at == 4) showArt();
                    pressed = -1;
                    break;
                case 4:
                    pressed = -1;
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(view, at == 4 ? "showMoreAA" : "showMore",
                            at == 4 ? new org.robolectric.util.ReflectionHelpers.ClassParameter[0] : new org.robolectric.util.ReflectionHelpers.ClassParameter[] {
                                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, x),
                                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, y), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0)});
                    break;
                case 5: if (at == 4) showArt(); break;
            }
            view.invalidate();
        }
        void showArt() { org.robolectric.util.ReflectionHelpers.callInstanceMethod(view, "onShowArt"); }
        /** The d-pad moves the focus over the controls; the centre runs the focused one. */
        boolean onDPAD(int dh, int dv, int keySub) {
            if (keySub != 2) return dh != 0 || dv == 0;
            if (dh == 0 && dv == 0) run(focused);
            else if (dh != 0) focused = Math.max(0, Math.min(2, focused + dh));
            else return false;
            view.invalidate();
            return true;
        }
        @Override public void dispose() { skins.remove(this); }
    }
    static final List<Skin> skins = Collections.synchronizedList(new ArrayList<>());

    // ---- locations the user types: checked, probed, with credentials kept by host ----
    static final String[] networkSchemes = {"http", "https", "ftp", "sftp", "smb"};
    static boolean isNetwork(String url) {
        final String scheme = android.net.Uri.parse(url).getScheme();
        return scheme != null && java.util.Arrays.asList(networkSchemes).contains(scheme.toLowerCase(Locale.ROOT));
    }
    static boolean validLocation(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        if (url.startsWith("/") || url.startsWith("content://")) return true;
        final android.net.Uri u = android.net.Uri.parse(url.trim());
        return isNetwork(url) && u.getHost() != null && !u.getHost().isEmpty();
    }
    /** Whether the location can be read: a folder, a document, or a server that answers (with
     *  the login given, or the one kept for its host); null when it can. */
    static String probe(String url, String[] login) {
        if (url.startsWith("/")) return new File(url).isDirectory() ? null : "no such folder";
        if (url.startsWith("content://")) {
            final ErrorSink sink = new ErrorSink();
            final long h = newHandle(sink);
            String target = url;
            try {
                final android.net.Uri u = android.net.Uri.parse(url);
                if (android.provider.DocumentsContract.isTreeUri(u)) {
                    target = android.provider.DocumentsContract.buildDocumentUriUsingTree(u, android.provider.DocumentsContract.getTreeDocumentId(u)).toString();
                }
            } catch (IllegalArgumentException e) {
                return e.getMessage();
            }
            final Object item = FileSystem.findItem(target, h);
            release(h);
            return item != null ? null : sink.message;
        }
        final android.net.Uri u = android.net.Uri.parse(url);
        final String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.startsWith("http")) {
            final HttpResult r = http(url, login != null ? login : credentials(url), null, null, null);
            return r.status == 401 ? LOGIN : httpError(r);
        }
        int port = u.getPort();
        if (port < 0) port = scheme.equals("ftp") ? 21 : scheme.equals("sftp") ? 22 : 445;
        final SecureSocket socket = new SecureSocket();
        socket.setTimeout(5);
        final int status = socket.connect(u.getHost(), port, false);
        socket.close();
        return status == 0 ? null : "can't connect to " + u.getHost() + ":" + port;
    }
    /** What probe says of a location behind a login it wasn't given. */
    static final String LOGIN = "needs a user name and password";
    static String credentialsKey(String url) { return "credentials." + android.net.Uri.parse(url).getHost(); }

    // ---- network: plain HTTP/1.1 over the app's SecureSocket ----
    static final class HttpResult {
        int status;
        String error;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        String text() { return body == null ? "" : new String(body, java.nio.charset.StandardCharsets.UTF_8); }
    }
    /** The login kept for the URL's host (AddURLDialog's credentials), as user and password. */
    static String[] credentials(String url) {
        final String saved = getConfigString(credentialsKey(url), null);
        if (saved == null) return null;
        final int nl = saved.indexOf('\n');
        return new String[] {saved.substring(0, nl), saved.substring(nl + 1)};
    }
    /** GET url; the body goes to sink (or into the result), progress gets bytes so far and the
     *  length (-1 when unknown); cancelled stops it. Connection failures set error. */
    static HttpResult http(String url, String[] login, java.io.OutputStream sink, java.util.function.BiConsumer<Long, Long> progress,
                           java.util.function.BooleanSupplier cancelled) {
        final HttpResult r = new HttpResult();
        final android.net.Uri u = android.net.Uri.parse(url);
        final boolean tls = "https".equalsIgnoreCase(u.getScheme());
        final int port = u.getPort() > 0 ? u.getPort() : tls ? 443 : 80;
        final String path = (u.getEncodedPath() == null || u.getEncodedPath().isEmpty() ? "/" : u.getEncodedPath())
                + (u.getEncodedQuery() != null ? "?" + u.getEncodedQuery() : "");
        final SecureSocket socket = new SecureSocket();
        socket.setTimeout(10);
        try {
            final int status = socket.connect(u.getHost(), port, tls);
            if (status != SecureSocket.statusOK) {
                r.error = status == SecureSocket.statusTimeout ? "timed out" : status == SecureSocket.statusErrorConnecting
                        ? "can't connect to " + u.getHost() + ":" + port : "secure connection failed";
                return r;
            }
            final StringBuilder req = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: " + u.getHost() + ":" + port + "\r\nConnection: close\r\n");
            if (login != null) {
                req.append("Authorization: Basic ").append(android.util.Base64.encodeToString((login[0] + ":" + login[1]).getBytes(),
                        android.util.Base64.NO_WRAP)).append("\r\n");
            }
            socket.write(req.append("\r\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            final java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
            final byte[] buf = new byte[16384];
            int n;
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            boolean inBody = false;
            long got = 0, length = -1;
            while (!(cancelled != null && cancelled.getAsBoolean()) && (n = socket.read(buf)) > 0) {
                if (!inBody) {
                    head.write(buf, 0, n);
                    final byte[] h = head.toByteArray();
                    final int end = indexOf(h, "\r\n\r\n".getBytes());
                    if (end < 0) continue;
                    inBody = true;
                    final String[] lines = new String(h, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r\n");
                    r.status = Integer.parseInt(lines[0].split(" ")[1]);
                    for (int i = 1; i < lines.length; i++) {
                        final int colon = lines[i].indexOf(':');
                        if (colon > 0) r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                    }
                    if (r.headers.containsKey("content-length")) length = Long.parseLong(r.headers.get("content-length"));
                    final int rest = h.length - end - 4;
                    if (rest > 0) {
                        (sink != null && r.status / 100 == 2 ? sink : body).write(h, end + 4, rest);
                        got += rest;
                    }
                } else {
                    (sink != null && r.status / 100 == 2 ? sink : body).write(buf, 0, n);
                    got += n;
                }
                if (progress != null && inBody && r.status / 100 == 2) progress.accept(got, length);
                if (length >= 0 && got >= length) break;
            }
            if (cancelled != null && cancelled.getAsBoolean()) r.error = "cancelled";
            else if (!inBody) r.error = "no answer";
            r.body = body.toByteArray();
        } catch (java.io.IOException | RuntimeException e) {
            r.error = String.valueOf(e.getMessage());
        } finally {
            socket.shutdown(2);
            socket.close();
        }
        return r;
    }
    static int indexOf(byte[] in, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= in.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
    /** A folder URL's entries: its listing, one a line. */
    static List<String> listing(HttpResult r) {
        final List<String> rv = new ArrayList<>();
        final String type = r.headers.getOrDefault("content-type", "");
        if (r.status != 200 || !type.startsWith("text/plain")) return rv;
        for (String line : r.text().split("\n")) if (!line.trim().isEmpty()) rv.add(line.trim());
        return rv;
    }
    /** Why a URL can't be read, or null when it can. */
    static String httpError(HttpResult r) {
        if (r.error != null) return r.error;
        if (r.status == 401) return "needs a user name and password";
        if (r.status / 100 != 2) return "the server answered " + r.status;
        return null;
    }

    // ---- radio: the station directory at the radio.server setting ----
    static final String cfgRadioServer = "radio.server", cfgRadioBookmarks = "radio.bookmarks", cfgRadioLastSearch = "radio.lastSearch";
    static final class Station {
        final String name, url, tags, home, logo;
        Station(String line) {
            final String[] c = line.split("\t", -1);
            name = c[0]; url = c.length > 1 ? c[1] : ""; tags = c.length > 2 ? c[2] : ""; home = c.length > 3 ? c[3] : "";
            logo = c.length > 4 ? c[4] : "";
        }
        String line() { return name + "\t" + url + "\t" + tags + "\t" + home + "\t" + logo; }
    }
    /** A search's rows: stations, or with nothing typed the tags to search for. */
    static final class RadioSearch {
        volatile List<Station> results = new ArrayList<>();
        volatile List<String> queries = new ArrayList<>();
        int count() { return results.isEmpty() ? queries.size() : results.size(); }
    }
    static List<Station> searchStations(String text) throws java.io.IOException {
        final String server = getConfigString(cfgRadioServer, "https://all.api.radio-browser.info");
        final HttpResult r = http(server + "/stations/search?name=" + android.net.Uri.encode(text), null, null, null, null);
        final String error = httpError(r);
        if (error != null) throw new java.io.IOException(error);
        final List<Station> rv = new ArrayList<>();
        for (String line : r.text().split("\n")) if (!line.trim().isEmpty()) rv.add(new Station(line));
        return rv;
    }
    static void playStation(Station st) {
        final File f = new File(st.url);
        titles.put(f, st.name);
        userEvent();
        play(Collections.singletonList(f), 0);
    }
    static List<Station> bookmarks() {
        final List<Station> rv = new ArrayList<>();
        for (String line : getConfigString(cfgRadioBookmarks, "").split("\n")) if (!line.trim().isEmpty()) rv.add(new Station(line));
        return rv;
    }
    static void bookmark(Station st) {
        final List<String> lines = new ArrayList<>();
        for (Station b : bookmarks()) if (!b.url.equals(st.url)) lines.add(b.line());
        lines.add(st.line());
        setConfig(cfgRadioBookmarks, String.join("\n", lines));
        Utility.toastMessage("Bookmarked " + st.name);
    }
    static void showBookmarks(Fb2kMenuContext ctx) {
        final Page p = new Page("Bookmarks", false, () -> {
            final List<Object> rv = new ArrayList<>();
            for (Station st : bookmarks()) {
                final Item it = new Item(st.name);
                it.subTitle = st.tags;
                it.open = c -> playStation(st);
                rv.add(it);
            }
            return rv;
        });
        p.headerButtons = new String[0];
        push(ctx, p);
    }

    // ---- downloads: what a URL offers, fetched into a folder ----
    static final class Download implements Disposable {
        final String url;
        volatile String[] options;
        volatile String state = "Looking at ";
        volatile boolean ready, downloading, cancelled;
        String path;
        DownloaderNSI page;
        Download(String u) { url = u; }
        String optionUrl(int i) {
            final String base = url.endsWith("/") ? url : url.substring(0, url.lastIndexOf('/') + 1);
            return options.length == 1 && !url.endsWith("/") ? url : base + android.net.Uri.encode(options[i]);
        }
        @Override public void dispose() { cancelled = true; page = null; }
    }
    /** Discovery: a folder URL offers its files, a file URL itself. */
    static void discover(Download d) {
        inWorkerThread(() -> {
            final HttpResult r = http(d.url, credentials(d.url), null, null, null);
            final String error = httpError(r);
            final List<String> entries = listing(r);
            final List<String> files = new ArrayList<>();
            for (String e : entries) if (!e.endsWith("/")) files.add(e);
            if (error == null && entries.isEmpty()) files.add(android.net.Uri.parse(d.url).getLastPathSegment());
            d.options = files.toArray(new String[0]);
            d.ready = error == null && !files.isEmpty();
            d.state = error != null ? "Can't read " + d.url + ": " + error + "; " : d.ready ? "Files at " : "Nothing to download at ";
            main().post(() -> {
                if (d.page == null) return;
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(d.page, "setTitle",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "Downloader"));
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(d.page, "onDiscoverySuccess");
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(d.page, "refreshHeaderText");
            });
        });
    }
    static void startDownload(Download d, int option) {
        if (d.options == null || option < 0 || option >= d.options.length) return;
        d.downloading = true;
        d.cancelled = false;
        final String name = d.options[option], url = d.optionUrl(option);
        final File target = new File(d.path, name), part = new File(d.path, name + ".part");
        final long started = clock();
        state(d, 0, 0, name, "", "--:--");
        startThread(() -> {
            HttpResult r;
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(part)) {
                r = http(url, credentials(url), out, (got, length) -> {
                    final long ms = Math.max(1, clock() - started);
                    final int pct = length > 0 ? (int) (got * 100 / length) : 0;
                    final long left = length > 0 && got > 0 ? (length - got) * ms / got : -1;
                    state(d, pct, pct, name, got * 1000 / ms / 1024 + " KB/s", left < 0 ? "--:--" : formatTime(left));
                }, () -> d.cancelled);
            } catch (java.io.IOException e) {
                r = new HttpResult();
                r.error = e.getMessage();
            }
            final String error = httpError(r);
            if (error == null && part.renameTo(target)) {
                state(d, 100, 100, name + " downloaded", "", "0:00");
                consoleOutput("Downloaded " + url + " to " + target.getPath());
                rescan();
            } else {
                part.delete();
                state(d, 0, 0, d.cancelled ? "Download cancelled" : "Download failed: " + error, "", "--:--");
            }
            d.downloading = false;
            main().post(() -> { if (d.page != null) d.page.refreshView(); });
        });
        main().post(() -> { if (d.page != null) d.page.refreshView(); });
    }
    static void state(Download d, int p1, int p2, String item, String speed, String left) {
        main().post(() -> {
            if (d.page != null) org.robolectric.util.ReflectionHelpers.callInstanceMethod(d.page, "setDownloadState",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, p1), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, p2),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, item), org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, speed),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, left));
        });
    }

    // ---- the FTP server: its state only; the server is the engine's ----
    static final String cfgFtpPort = "ftp.port";
    static volatile boolean ftpRunning;
    static volatile String ftpAddress;

    // ---- TuneFUSION: pairing with a program on a computer that sends music; that program is a
    //      plain stand-in here, from the settings below, which runs and tests set ----
    static final String cfgPeerName = "tunefusion.peer.name", cfgPeerPassCode = "tunefusion.peer.passcode",
            cfgPeerFolder = "tunefusion.peer.folder", cfgPaired = "tunefusion.paired", cfgUserFolder = "tunefusion.userFolder";
    /** The engine's TuneFUSION state: the pairing, and the sync into the destination folder. */
    static final class TuneFusion {
        volatile boolean syncing;
        volatile int done, total;
        volatile String status = "";
        final List<Object> views = Collections.synchronizedList(new ArrayList<>());
        String paired() { return getConfig(cfgPaired); }
        File destination() {
            final String user = getConfig(cfgUserFolder);
            return user != null ? new File(user) : new File(profileMusicPath(), "TuneFUSION");
        }
    }
    static TuneFusion tuneFusion;
    static long tuneFusionHandle;
    static long tuneFusion() {
        if (!alive(tuneFusionHandle)) {
            tuneFusion = new TuneFusion();
            tuneFusionHandle = newHandle(tuneFusion);
        }
        return tuneFusionHandle;
    }
    /** A page's handle: it hears of the sync until the Java side releases it. */
    static long tuneFusionView(Object page) {
        tuneFusion();
        final TuneFusion tf = tuneFusion;
        tf.views.add(page);
        return newHandle((Disposable) () -> tf.views.remove(page));
    }
    /** The peer, when the settings name one: what discovery finds. */
    static String peer() { return getConfig(cfgPeerName); }
    /** Copies the peer's files that the destination lacks, one a tick, telling the status pages. */
    static void sync() {
        final TuneFusion tf = tuneFusion;
        final String from = getConfig(cfgPeerFolder);
        if (tf == null || tf.syncing || tf.paired() == null || from == null) return;
        final List<File> files = new ArrayList<>();
        scan(new File(from), files);
        final File dest = tf.destination();
        final List<File> missing = new ArrayList<>();
        for (File f : files) {
            final File to = new File(dest, new File(from).toURI().relativize(f.toURI()).getPath());
            if (!to.exists()) missing.add(f);
        }
        tf.total = missing.size();
        tf.done = 0;
        if (missing.isEmpty()) {
            tf.status = "Up to date with " + tf.paired();
            tfRefresh();
            return;
        }
        tf.syncing = true;
        tf.status = "Receiving " + missing.size() + (missing.size() == 1 ? " file" : " files") + " from " + tf.paired();
        tfRefresh();
        final long[] timer = new long[1];
        timer[0] = registerTimer(0.5, (Runnable) () -> {
            if (tf.done < missing.size() && tf.paired() != null) {
                final File f = missing.get(tf.done);
                final File to = new File(dest, new File(from).toURI().relativize(f.toURI()).getPath());
                try {
                    to.getParentFile().mkdirs();
                    java.nio.file.Files.copy(f.toPath(), to.toPath());
                } catch (java.io.IOException e) {
                    consoleOutput("TuneFUSION: can't write " + to + ": " + e.getMessage());
                }
                tf.done++;
                tf.status = "Received " + tf.done + " of " + tf.total + " files from " + tf.paired();
                tfRefresh();
                return;
            }
            release(timer[0]);
            tf.syncing = false;
            tf.status = tf.paired() == null ? "" : "Up to date with " + tf.paired();
            tfRefresh();
            rescan();
        });
    }
    static void tfRefresh() {
        onMain(() -> {
            synchronized (tuneFusion.views) {
                for (Object v : tuneFusion.views) {
                    if (v instanceof com.ixbera.foobar2000.TuneFUSION.MainView) org.robolectric.util.ReflectionHelpers.callInstanceMethod(v, "refreshStatus");
                }
            }
        });
    }
    static void clearDestination() {
        final File dest = tuneFusion.destination();
        final List<File> files = new ArrayList<>();
        collect(dest, files);
        for (File f : files) f.delete();
        rescan();
    }
    private static void collect(File dir, List<File> out) {
        final File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, out);
            out.add(f);
        }
    }

    // ---- images ----
    /** The run's first image work, here on one thread: native graphics set up their JNI class
     *  references (the NIO buffers) on it; set up by two threads at once, they abort the VM. */
    private static void firstImageWork() {
        final java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        final android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        b.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
    }
    /** Decoding at a wanted size, or at the image's own when none is given. */
    static ImageLoadArgs loadArgs(int width, int height) {
        return width > 0 && height > 0 ? ImageLoadArgs.createWithSize(width, height) : ImageLoadArgs.create();
    }
    /** The app's drawables that stand for the engine's stock images, by the names callers use. */
    static android.graphics.Bitmap stockImage(String which, int width, int height) {
        String name = which.startsWith("stockimage://") ? which.substring("stockimage://".length()) : which;
        name = name.replace('-', '_');
        if (name.equals("aliencat_512")) name = "aliencat";
        final ImageLoadArgs args = loadArgs(width, height);
        // the drawables ImageTools knows by name, else the stock image's bytes
        long id = ImageTools.loadImageResource2(name, args);
        if (GlobalRefManager.resolve(id) == null) {
            GlobalRefManager.release(id);
            byte[] data = org.robolectric.util.ReflectionHelpers.callStaticMethod(Utility.class, "loadStockImageBlob",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, name));
            // the engine's own stock images (folder, add, refresh, list, info): drawables of that name
            final android.content.Context app = Utility.anyContext();
            final int drawable = data == null && name.matches("\\w+") ? app.getResources().getIdentifier(name, "drawable", app.getPackageName()) : 0;
            if (drawable != 0) data = Utility.readRawResource(drawable);
            if (data == null) return null;
            id = GlobalRefManager.add(ImageTools.bitmapFromData(data, args));
        }
        return sized(id, width, height);
    }
    /** The image of a GlobalRefManager id at the wanted size; the ids are released. */
    static android.graphics.Bitmap sized(long id, int width, int height) {
        long resized = id;
        if (width > 0 && height > 0 && GlobalRefManager.resolve(id) != null) resized = ImageTools.resizeBitmap2(id, width, height);
        final android.graphics.Bitmap rv = (android.graphics.Bitmap) GlobalRefManager.resolve(resized);
        GlobalRefManager.release(id);
        GlobalRefManager.release(resized);
        return rv;
    }
    /** A picture file in an album's folder: cover or folder first, else any. */
    static File albumPicture(File folder) {
        final File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return null;
        File any = null;
        for (File f : files) {
            final String n = f.getName().toLowerCase(Locale.ROOT);
            if (!(n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"))) continue;
            if (n.startsWith("cover") || n.startsWith("folder") || n.startsWith("front")) return f;
            if (any == null || f.getName().compareTo(any.getName()) < 0) any = f;
        }
        return any;
    }
    static android.graphics.Bitmap albumArt(File folder, int width, int height) {
        final File pic = albumPicture(folder);
        if (pic == null) return null;
        return sized(GlobalRefManager.add(ImageTools.bitmapFromPath(pic.getPath(), loadArgs(width, height))), width, height);
    }
    /** An album without a picture of its own: the "Default cover picture" chosen, else the stock art. */
    static android.graphics.Bitmap defaultCover(int width, int height) {
        final String uri = getConfigString(cfgDefaultCover, "");
        if (!uri.isEmpty()) {
            try (java.io.InputStream in = Utility.anyContext().getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
                final android.graphics.Bitmap b = sized(GlobalRefManager.add(ImageTools.bitmapFromData(in.readAllBytes(), loadArgs(width, height))), width, height);
                if (b != null) return b;
            } catch (Exception e) {
                consoleOutput("Default cover picture: can't read " + uri);
            }
        }
        return stockImage("album_art_stub", width, height);
    }
    /** Album art at an icon's size, kept in the profile's thumbnail folder once made. */
    static android.graphics.Bitmap thumbnail(File folder, int width, int height) {
        final File pic = albumPicture(folder);
        if (pic == null) return null;
        final File thumbs = new File(profilePath(), "thumbs");
        thumbs.mkdirs();
        final File thumb = new File(thumbs, Integer.toHexString(pic.getPath().hashCode()) + "-" + pic.lastModified() + "-" + width + "x" + height + ".png");
        if (thumb.isFile()) return ImageTools.bitmapFromPath(thumb.getPath());
        final android.graphics.Bitmap b = albumArt(folder, width, height);
        if (b != null) ImageTools.saveImage(b, thumb.getPath(), -1);
        return b;
    }

    /** Length of a PCM .wav file from its header; 0 when unknown. */
    static long durationMS(File f) {
        if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) return 0;
        try (java.nio.channels.FileChannel in = openTrack(f)) {
            final java.nio.ByteBuffer b = header(in);
            final int byteRate = b.getInt(28);
            return byteRate <= 0 ? 0 : (in.size() - 44) * 1000 / byteRate;
        } catch (java.io.IOException e) {
            return 0;
        }
    }
    /** A .wav file's 44-byte header. */
    static java.nio.ByteBuffer header(java.nio.channels.FileChannel in) throws java.io.IOException {
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining() && in.read(b, b.position()) > 0) { }
        if (b.hasRemaining()) throw new java.io.EOFException();
        return b;
    }
    static String formatTime(long ms) {
        final long s = ms / 1000;
        return s / 60 + ":" + String.format(Locale.US, "%02d", s % 60);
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
        consoleListeners.clear();
        consoleLog = null;
        benchConfigs.clear();
        folders.clear();
        libraryViews.clear();
        documents.clear();
        errorLog.clear();
        treeRoots.clear();
        scanning = false;
        pendingSave = null;
        titles.clear();
        tuneFusion = null;
        tuneFusionHandle = 0;
        ftpRunning = false;
        ftpAddress = null;
        libraryTracks = new ArrayList<>();
        scanDone = new CountDownLatch(0);
        dataPath = null;
        pages.clear();
        queue.clear();
        watchers.clear();
        skins.clear();
        dspChain.clear();
        skinFiles.clear();
        rgScan = null;
        rgPreamp1 = rgPreamp2 = Float.NaN;
        current = -1;
        playing = paused = quieten = false;
        positionBase = 0;
        lastUserEvent = -1;
        trackCookie = 0;
        imageType = "Front cover";
        lastLocation = "";
        audioGeneration++;
    }
}
