/*
 * Abstract presenter for a face scan. The activity hands in its fragment and itself through
 * onCreate and then onViewAttach, and only onViewAttach sets the fragment's close callback.
 * generateOSSContent queues the face image into verifyContent and stores its file id, and
 * getVerifyTask wraps both in a VerifyTask with the subclass's validate callback. sendErrorCode
 * ends the flow by posting the result and finish() to the main thread, and onDestroy drops any
 * such post still pending.
 */
package com.veldavan.face.ui.toyger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.request.VerifyContent;
import com.veldavan.face.request.VerifyTask;
import com.veldavan.wish.R;

/**
 * The host side of a face scan: keeps the fragment and activity, prompts, uploads the face image
 * and returns the result to the activity.
 */
public abstract class FaceShowPresenter {

    public IDTFragment mBizFragment;
    public Activity mActivity;
    /**
     * 0 while the page is shown, 1 after onPause.
     */
    public int pageStatus = 0;
    /**
     * Bound to the main looper, so sendErrorCode may be called from any thread and still touches
     * the activity on the main thread.
     */
    public Handler uiControlHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every VerifyTask that getVerifyTask builds, so upload flags set by one task are
     * seen by the next.
     */
    public VerifyContent verifyContent = new VerifyContent();
    /**
     * Null until generateOSSContent runs; generateVerifyContent reads whatever value it holds at
     * that moment.
     */
    private String faceImageFileId;

    public void onCreate(IDTFragment mBizFragment, Activity activity) {
        this.mBizFragment = mBizFragment;
        this.mActivity = activity;
    }

    public void onViewAttach(IDTFragment mBizFragment, Activity activity) {
        this.mBizFragment = mBizFragment;
        this.mActivity = activity;
        mBizFragment.setCloseCallBack(getCloseCallBack());
    }

    /**
     * The face engine, which belongs to the host, starts scanning here.
     */
    public void onResume() {
        RecordService.getInstance().recordEvent(Log.VERBOSE, "faceLifeCycle", "type", "onResume");
    }

    public void generateOSSContent(byte[] imageData, OSSConfig ossConfig) {
        // With FileNamePrefix "abc" and BucketName "b", the name is "abc_face.jpg" and the id is
        // "/b/abc_face.jpg". ossConfig must not be null. Each call appends one more item, with
        // type 1 and optional set to false, so a failed upload of it is reported.
        String name = ossConfig.FileNamePrefix + "_face.jpg";
        verifyContent.addUploadContent(1, ossConfig.BucketName, name, imageData, ossConfig, false);
        faceImageFileId = "/" + ossConfig.BucketName + "/" + name;
    }

    public ValidateParams generateVerifyContent() {
        return new ValidateParams().setFaceImageFileId(faceImageFileId);
    }

    public VerifyTask getVerifyTask(boolean isZim) {
        // Each call builds a new task over the same verifyContent, with a callback freshly taken
        // from getValidateCallback.
        return new VerifyTask(verifyContent, generateVerifyContent(), getValidateCallback());
    }

    public abstract ZimValidateCallback getValidateCallback();

    public abstract IDTFragment.ICloseCallBack getCloseCallBack();

    public void sendErrorCode(String errCode) {
        sendErrorCode(errCode, null);
    }

    /**
     * Returns the result to the activity's caller and finishes it, on the main thread.
     */
    public void sendErrorCode(final String errCode, final String failedCode) {
        // The event is logged at once on the calling thread; the activity receives the result
        // later, when the posted runnable runs.
        RecordService.getInstance().recordEvent(Log.VERBOSE, "result", "errCode", errCode, "failedCode", failedCode);
        uiControlHandler.post(new Runnable() {

            @Override
            public void run() {
                // Every outcome, failures included, returns as RESULT_OK with the errCode and
                // failedCode extras; failedCode may be null.
                mActivity.setResult(Activity.RESULT_OK,
                        new Intent().putExtra("errCode", errCode).putExtra("failedCode", failedCode));
                mActivity.finish();
            }
        });
    }

    public void showFaceTips(int statusCode, int sptCode, Bundle params) {
        // The base getPromptTitle returns the same string resource for every status; subclasses
        // can override it to vary the text.
        mBizFragment.showPrompt(getPromptTitle(statusCode, params));
    }

    public String getPromptTitle(int statusCode, Bundle params) {
        return mActivity.getString(R.string.dtf_face_prompt);
    }

    public boolean showMessageBox(String title, String message, String okText, String cancelText, String errCode,
            IDTUICallBack.MessageBoxCallBack callBack) {
        RecordService.getInstance().recordEvent(Log.VERBOSE, "messageBox", "errCode", errCode);
        return mBizFragment.showMessageBox(title, message, okText, cancelText, callBack);
    }

    public void onDestroy() {
        // Passing null removes every pending post, so a result posted during teardown never
        // reaches an activity that is finishing.
        uiControlHandler.removeCallbacksAndMessages(null);
    }
}
