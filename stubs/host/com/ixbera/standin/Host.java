package com.ixbera.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * The device the app runs on, as Robolectric lacks it: shared storage (a local folder), reported
 * as a storage volume and served by the documents provider stand-in.
 */
public final class Host {
    private Host() {}

    /** The folder that stands for the device's shared storage. */
    public static File root(Application app) {
        File root = new File(app.getFilesDir().getParentFile(), "storage/emulated/0");
        root.mkdirs();
        return root;
    }

    /** Sets the host up, before the app starts; returns the shared storage's folder. */
    public static File storage(Application app) {
        File root = root(app);
        LocalDocumentsProvider.install(root);
        ShadowEnvironment.addExternalDir(root.getPath());
        // its Music folder is the device's music folder
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                UserHandle.getUserHandleForUid(Process.myUid()), "mounted").setIsPrimary(true).build());
        return root;
    }
}
