/*
 * Lists storage roots as display-name and path entries, and turns paths into friendly labels using
 * those entries. On Android 11 and later it takes mounted volumes from StorageManager. Earlier
 * versions combine three sources: the primary external storage directory, the volume root of the
 * second app-specific external directory, and vold block-device mount points read from
 * /proc/mounts. A path set drops repeats across those sources. autoFolderName and isRootFolder
 * compare a path against an entry array built this way.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

final class DetectStorage {
    /**
     * Keeps only lines starting with the vold prefix and takes their second space-separated token,
     * the mount point. A missing or unopenable /proc/mounts yields an empty list.
     */
    private static List<String> listMountPoints() {
        List<String> folders = new LinkedList<String>();
        try {
            File f = new File("/proc/mounts");
            if (f.exists()) {
                final String magic = "/dev/block/vold/";
                Scanner s = new Scanner(f);
                while(s.hasNext()) {
                    String current = s.nextLine();
                    if (current.startsWith(magic)) {
                        String tokens[] = current.split(" ");
                        if (tokens.length > 1) {
                            String folder = tokens[1];
                            folders.add(folder);
                        }
                    }
                }

                s.close();
            }
        } catch (FileNotFoundException ex) {
        }
        return folders;
    }

    /**
     * getExternalFilesDirs returns the primary directory first, so index 1 is a secondary volume.
     * Cutting at "/Android/data" turns "/storage/ABCD-1234/Android/data/pkg/files" into
     * "/storage/ABCD-1234". It returns null when there is no such entry, when the entry is null,
     * or when the call throws NullPointerException.
     */
    private static String getAdditionalStorageRoot(Context hContext) {
        File[] media = null;
        try {
            media = hContext.getExternalFilesDirs(null);
        } catch (NullPointerException ex) {
        }
        if (media == null) return null;
        if (media.length > 1) {
            File extStorage = media[1];
            if (extStorage != null) {
                String extStoragePath = extStorage.getPath();
                if (extStoragePath != null) {
                    int index = extStoragePath.indexOf("/Android/data");
                    if (index != -1) {
                        return extStoragePath.substring(0, index);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps known volume folder names to labels; any other name is returned unchanged.
     */
    private static String autoName(String volumeName) {
        if (volumeName.equals("internal_sd")) return "Internal Storage";
        if (volumeName.equals("external_sd1")) return "External Storage (1)";
        if (volumeName.equals("external_sd2")) return "External Storage (2)";
        if (volumeName.equals("external_sd")) return "External Storage";
        if (volumeName.equals("usb_storage")) return "USB Storage";
        return volumeName;
    }

    public static Entry[] getStorageFolders(Context hContext) {
        LinkedList<Entry> ret = new LinkedList<>();

        // StorageVolume.getDirectory needs API 30. Volumes without a mounted directory return null
        // and are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            StorageManager sm = (StorageManager) hContext.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume sv : sm.getStorageVolumes()) {
                File f = sv.getDirectory();
                if (f != null) {
                    ret.add(new Entry(sv.getDescription(hContext), f.getPath()));
                }
            }
        } else {
            // Set.add returns false for a path already seen, so each root is listed once across
            // the three sources.
            Set<String> knownFolders = new HashSet<>();

            String internalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (internalStorage.length() > 0) {
                if (knownFolders.add(internalStorage)) {
                    ret.add(new Entry("Internal Storage", internalStorage));
                }
            }

            String addDir = getAdditionalStorageRoot(hContext);
            if (addDir != null && addDir.length() > 0) {
                if (knownFolders.add(addDir)) {
                    try {
                        File media = new File(addDir);
                        if (media.exists()) {
                            String name = media.getName();
                            String autoName = autoName(name);
                            // An unrecognised folder name for the extra volume is labelled with
                            // the generic "External Storage" rather than its raw name.
                            if (autoName.equals(name)) autoName = "External Storage";
                            ret.add(new Entry(autoName, addDir));
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            // Mount points are kept only if they are directories, and are named through autoName,
            // falling back to the last path component.
            List<String> fs = listMountPoints();
            for (String folder : fs) {
                if (knownFolders.add(folder)) {
                    File media = new File(folder);
                    if (media.isDirectory()) {
                        ret.add(new Entry(autoName(media.getName()), folder));
                    }
                }
            }
        }

        return ret.toArray(new Entry[ret.size()]);
    }

    /**
     * The first entry whose path equals folder, or is its parent at a "/" boundary, wins, so entry
     * order matters. With entry "Internal Storage" at "/storage/emulated/0", the folder
     * "/storage/emulated/0/Music/Rock" gives "Internal Storage : Music/Rock", while
     * "/storage/emulated/01" does not match. With no match, folder is returned as is.
     */
    public static String autoFolderName(String folder, Entry[] available) {
        for (Entry ent : available) {
            String path = ent.path;
            if (folder.equals(path)) {
                return ent.name;
            } else {
                if (folder.startsWith(path + "/")) {
                    return ent.name + " : " + folder.substring(path.length() + 1);
                }
            }
        }
        return folder;
    }

    /**
     * Only exact string equality counts, so a trailing slash or a subfolder does not match.
     */
    public static boolean isRootFolder(String folder, Entry[] available) {
        for (Entry ent : available) {
            if (folder.equals(ent.path)) {
                return true;
            }
        }
        return false;
    }

    public static class Entry {
        public final String name, path;
        public Entry(String _name, String _path) {
            name = _name;
            path = _path;
        }
    }
}
