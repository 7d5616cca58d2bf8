package com.veldavan.face.utils;

import java.io.RandomAccessFile;

public class MiscUtil {

    /**
     * The file's bytes, or null when it can't be read.
     */
    public static byte[] readFileContent(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            file.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
