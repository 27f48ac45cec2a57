/*
 * Launches the system document-tree picker through the main activity and turns the chosen tree URI
 * into an fb2k path. run stores one pending callback in a static field before starting the
 * activity. handleResult must be fed the activity result; it takes and clears that callback and
 * passes the URI on. Converting a URI first grants read/write access and registers the tree root,
 * then prefers a native path and falls back on a generic tree path.
 */
package com.ixbera.foobar2000;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class PickFolderV3 {
    private static final String cfgUseSystemFolderPicker = "Android.useSystemFolderPicker";

    static Intent g_intent = null;
    /**
     * Builds the intent lazily on first use and hands out that same instance on every later call.
     */
    static Intent getIntent() {
        if (g_intent == null) g_intent = makeIntent();
        return g_intent;
    }
    private static Intent makeIntent() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.putExtra("android.content.extra.SHOW_ADVANCED", true);
        i.putExtra("android.content.extra.FANCY", true);
        return i;
    }

    /**
     * Reads a config flag with a platform default; run turns it off when launching the picker
     * throws, so the picker is not offered again.
     */
    static boolean APIavailable() {
        return Utility.getConfigBool(cfgUseSystemFolderPicker, Utility.defUseSystemFolderPicker());
    }

    static void run(Utility.PickFolderReply reply) {
        run((resultCode, uriIn) -> {
            // A cancelled pick or a missing URI produces no reply at all, so onFolder is called
            // only on success.
            if (resultCode == Activity.RESULT_OK && uriIn != null) {
                String path = makeFb2kPathFromTreeUri(Utility.anyContext(), uriIn);
                Utility.consoleOutput("Folder picker returned: " + path);
                reply.onFolder(path);
            }
        });
    }

    static private Callback g_currentCallback;
    interface Callback {
        void onFinished(int resultCode, Uri uriIn);
    }
    /**
     * Does nothing without a main activity, and then the callback is neither stored nor ever
     * called. A new call replaces any pending callback, so only the latest caller hears back.
     */
    static void run(Callback callback) {
        if (MainActivity.instance != null) {
            g_currentCallback = callback;
            Intent i = getIntent();
            try {
                MainActivity.instance.startActivityForResult(i, MainActivity.REQUEST_PICKFOLDERv3);
            } catch(Throwable t) {
                // disable the system folder picker for future use
                Utility.setConfigBool(cfgUseSystemFolderPicker, false);
            }
        }
    }

    static void handleResult(int result, Intent data) {
        Callback cb = g_currentCallback;
        g_currentCallback = null;
        // The pending callback is cleared before these checks, so a result with no intent or no
        // URI drops it without any call.
        if (cb == null) return;
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String host = uri.getHost();
                cb.onFinished(result, uri);
            }
        }
    }
    /**
     * Persistable permission keeps the tree accessible after the app restarts; the URI is then
     * registered as a tree root with FileSystem.
     */
    static void grantReadWrite(Context context, Uri uri) {
        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ContentResolver resolver = context.getContentResolver();
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        FileSystem.addTreeRoot(uri.toString());
    }
    static String makeFb2kPathFromTreeUri(Context context, Uri uri) {
        grantReadWrite(context, uri);
        String fb2kPath = Utility.fb2kNativePathFromTreeUri(uri.toString());
        if (fb2kPath != null) return fb2kPath;
        // fall back on the generic tree URI path
        return Utility.fb2kPathFromTreeUri(uri.toString());
    }
}
