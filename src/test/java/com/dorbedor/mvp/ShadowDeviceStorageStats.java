/*
 * Makes queryStatsForPackage report, as dataBytes, the current total size of the application's
 * data directory, whatever the arguments. The other StorageStats fields keep their defaults.
 */
package com.dorbedor.mvp;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.UUID;

/** The device's storage accounting: the app's data bytes are what its data folder holds now. */
@Implements(StorageStatsManager.class)
public class ShadowDeviceStorageStats {

    @Implementation
    protected StorageStats queryStatsForPackage(UUID storageUuid, String packageName, UserHandle user) {
        StorageStats stats = new StorageStats();
        stats.dataBytes = bytes(RuntimeEnvironment.getApplication().getDataDir());
        return stats;
    }

    private static long bytes(File file) {
        // listFiles returns null for a plain file, so files count their length and directories add
        // up their children. A folder holding files of 10 and 20 bytes and a subfolder with 5
        // bytes gives 35, and an empty directory gives 0.
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long total = 0;
        for (File child : children) total += bytes(child);
        return total;
    }
}
