package com.quavotro.lib.utils.android;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mounted storages: the primary external storage first, then each other readable volume under
 * /storage (SD cards, USB drives).
 */
public class StorageUtils {

    private static final String DIR_STORAGE = "/storage";

    public static class StorageInfo {
        public final String path;
        /**
         * True for the built-in, not removable storage.
         */
        public final boolean internal;

        StorageInfo(String path, boolean internal) {
            this.path = path;
            this.internal = internal;
        }
    }

    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();
        String primary = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath();
            list.add(new StorageInfo(primary, !Environment.isExternalStorageRemovable()));
        }
        File[] dirs = new File(DIR_STORAGE).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                String path = dir.getAbsolutePath();
                // "self" and "emulated" lead to the primary storage.
                boolean isPrimary = "self".equals(dir.getName()) || "emulated".equals(dir.getName())
                        || (primary != null && (primary.equals(path) || primary.startsWith(path + File.separator)));
                if (!isPrimary && dir.isDirectory() && dir.canRead()) {
                    list.add(new StorageInfo(path, false));
                }
            }
        }
        return list;
    }
}
