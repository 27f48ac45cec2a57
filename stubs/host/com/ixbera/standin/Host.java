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

    /** Sets the host up; returns the folder that stands for the device's shared storage. */
    public static File storage(Application app) {
        File root = new File(app.getFilesDir().getParentFile(), "storage/emulated/0");
        root.mkdirs();
        LocalDocumentsProvider.install(root);
        ShadowEnvironment.addExternalDir(root.getPath());
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                UserHandle.getUserHandleForUid(Process.myUid()), "mounted").setIsPrimary(true).build());
        return root;
    }
}
