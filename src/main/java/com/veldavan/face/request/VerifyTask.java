/*
 * Runs one verification. uploadOSSContent uploads the main files, and the extra files too when
 * uploadExtraSameTime is set, then either ends with "Z6001" or reports success and hands the
 * server's validation code on as the result. uploadOSSExtraContent uploads the extra files on
 * their own. Each UploadItem keeps its uploaded flag, so calling either method again retries only
 * the files still missing.
 */
package com.veldavan.face.request;

import android.util.Pair;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.OSSServer;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.request.ValidateParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a VerifyContent, then has the server verify it, and reports through the callback.
 */
public class VerifyTask {

    public VerifyContent verifyContent;
    private final ValidateParams validateParams;
    private final ZimValidateCallback callback;

    public VerifyTask(VerifyContent verifyContent, ValidateParams validateParams, ZimValidateCallback callback) {
        this.verifyContent = verifyContent;
        this.validateParams = validateParams;
        this.callback = callback;
    }

    public void uploadOSSContent() {
        List<Pair<Integer, String>> failedList = upload(verifyContent.uploadContent);
        if (verifyContent.uploadExtraSameTime) {
            failedList.addAll(upload(verifyContent.extraContent));
        }
        // A failure ends the flow only when the callback returns true; on false the flow validates
        // as though every upload had succeeded.
        if (!failedList.isEmpty() && callback.onContentUploadFailed(this, failedList)) {
            // The name of the first failed item becomes failedCode.
            callback.sendErrorCode("Z6001", failedList.get(0).second);
            return;
        }
        callback.onContentUploadSuccess();
        callback.sendErrorCode(OSSServer.validate(ToygerConfig.getInstance().getAliyunOssConfig(), validateParams), null);
    }

    /**
     * Uploads the extra content that is not stored yet.
     */
    public void uploadOSSExtraContent() {
        if (upload(verifyContent.extraContent).isEmpty()) {
            callback.onExtraContentUploadSuccess();
        } else {
            callback.onExtraContentUploadFailed();
        }
    }

    private List<Pair<Integer, String>> upload(List<VerifyContent.UploadItem> items) {
        List<Pair<Integer, String>> failedList = new ArrayList<>();
        for (VerifyContent.UploadItem item : items) {
            if (!item.uploaded) {
                item.uploaded = OSSServer.upload(item.oss, item.bucket, item.name, item.data);
            }
            // An optional item that failed never enters the list, and an item stored by an earlier
            // call is neither sent again nor reported.
            if (!item.uploaded && !item.optional) {
                failedList.add(new Pair<>(item.type, item.name));
            }
        }
        return failedList;
    }
}
