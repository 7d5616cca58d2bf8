package com.veldavan.face.utils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes what the folder holds and keeps the folder.
     */
    public static void deleteDirChildren(String dir) {
        File[] children = dir == null ? null : new File(dir).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteDirChildren(child.getPath());
            child.delete();
        }
    }
}
