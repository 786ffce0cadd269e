package com.zalnezo.util.windows;

import com.zalnezo.loader.tpt.ProductInfos;

import java.io.File;

public class WinUtils {

    /** Loads the native library at the given path below the install path. */
    public static void loadDll(String path) {
        System.load(new File(ProductInfos.getInstallPath(), path).getAbsolutePath());
    }
}
