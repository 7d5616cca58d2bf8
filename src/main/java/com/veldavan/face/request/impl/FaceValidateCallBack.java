package com.veldavan.face.request.impl;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;

public abstract class FaceValidateCallBack implements ZimValidateCallback {

    @Override
    public void onContentUploadSuccess() {
        RecordService.getInstance().recordEvent(2, "uploadSuccess");
    }
}
