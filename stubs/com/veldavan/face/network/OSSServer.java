/*
 * Stand-in for the OSS storage and the verification server, which can't be had here. It stores
 * uploads as files under OSSConfig.Endpoint (a folder) and verifies that every file named in
 * ValidateParams is stored and not empty.
 */
package com.veldavan.face.network;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.network.request.ValidateParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class OSSServer {

    /**
     * Stores data as Endpoint/bucket/name; false when there is nothing to store or it can't be written.
     */
    public static boolean upload(OSSConfig oss, String bucket, String name, byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            File file = new File(oss.Endpoint + "/" + bucket, name);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "Z5120" when every named file ("/bucket/name") is stored and not empty, else "Z5121".
     */
    public static String validate(OSSConfig oss, ValidateParams params) {
        List<String> ids = new ArrayList<>();
        ids.add(params.getFaceImageFileId());
        ids.addAll(params.getVoiceAudioFileIds());
        ids.addAll(params.getScreenVideoFileIds());
        for (String id : ids) {
            if (id == null || new File(oss.Endpoint + id).length() == 0) {
                return "Z5121";
            }
        }
        return "Z5120";
    }
}
