package com.zalnezo.util.windows;

import java.io.File;

public class OSUtils {

    /**
     * The user's local application data folder: %LOCALAPPDATA% where it is set, else the user's
     * home folder. Created when asked and missing.
     */
    public static File getLocalAppDataFolderLocation(boolean create) {
        String localAppData = System.getenv("LOCALAPPDATA");
        File folder = new File(localAppData != null ? localAppData : System.getProperty("user.home"));
        if (create) {
            folder.mkdirs();
        }
        return folder;
    }
}
