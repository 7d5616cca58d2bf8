package com.veldavan.face.config;

import java.io.Serializable;

public class OSSConfig implements Serializable {

    public String BucketName;
    public String FileNamePrefix;
    /**
     * Where the storage keeps uploaded files: a folder path.
     */
    public String Endpoint;
}
