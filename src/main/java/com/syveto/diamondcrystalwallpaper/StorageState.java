package com.syveto.diamondcrystalwallpaper;

import android.os.Environment;

public class StorageState {
    // true when the device's shared external storage is mounted
    public static boolean isAvailable() {
        // A read-only mount reports a different state, so it counts as unavailable here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
