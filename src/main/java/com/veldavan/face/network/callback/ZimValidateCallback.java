package com.veldavan.face.network.callback;

import android.util.Pair;

import com.veldavan.face.request.VerifyTask;

import java.util.List;

public interface ZimValidateCallback {

    /**
     * failedList names each failed upload as (type, name). Returns true when the failure ends the
     * flow.
     */
    boolean onContentUploadFailed(VerifyTask verifyTask, List<Pair<Integer, String>> failedList);

    void onContentUploadSuccess();

    void onExtraContentUploadSuccess();

    boolean onExtraContentUploadFailed();

    /**
     * The result of the flow.
     */
    void sendErrorCode(String errCode, String failedCode);
}
