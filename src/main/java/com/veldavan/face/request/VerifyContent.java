package com.veldavan.face.request;

import com.veldavan.face.config.OSSConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one verification: the main content, uploaded before verifying, and the extra
 * content (evidence), uploaded after it or together with it.
 */
public class VerifyContent {

    public final List<UploadItem> uploadContent = new ArrayList<>();
    public final List<UploadItem> extraContent = new ArrayList<>();
    public boolean uploadExtraSameTime = false;

    /**
     * optional: a failed upload of this file is not reported.
     */
    public void addUploadContent(int type, String bucket, String name, byte[] data, OSSConfig oss, boolean optional) {
        uploadContent.add(new UploadItem(type, bucket, name, data, oss, optional));
    }

    public void addExtraContent(int type, String bucket, String name, byte[] data, OSSConfig oss, boolean optional) {
        extraContent.add(new UploadItem(type, bucket, name, data, oss, optional));
    }

    public void setUploadExtraSameTime(boolean uploadExtraSameTime) {
        this.uploadExtraSameTime = uploadExtraSameTime;
    }

    public static class UploadItem {
        public final int type;
        public final String bucket;
        public final String name;
        public final byte[] data;
        public final OSSConfig oss;
        public final boolean optional;
        public boolean uploaded = false;

        UploadItem(int type, String bucket, String name, byte[] data, OSSConfig oss, boolean optional) {
            this.type = type;
            this.bucket = bucket;
            this.name = name;
            this.data = data;
            this.oss = oss;
            this.optional = optional;
        }
    }
}
