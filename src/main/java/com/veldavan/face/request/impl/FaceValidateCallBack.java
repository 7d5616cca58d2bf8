/*
 * Gives validate callbacks a default upload-success handler that only logs a verbose event;
 * subclasses supply the remaining methods.
 */
package com.veldavan.face.request.impl;

import android.util.Log;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;

public abstract class FaceValidateCallBack implements ZimValidateCallback {

    @Override
    public void onContentUploadSuccess() {
        RecordService.getInstance().recordEvent(Log.VERBOSE, "uploadSuccess");
    }
}
