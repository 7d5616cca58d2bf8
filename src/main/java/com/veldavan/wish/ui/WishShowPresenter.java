/*
 * Runs a face-verification screen that also takes the user through a list of tasks, each a group
 * of items to be spoken within a countdown, optionally while the screen is captured as evidence.
 * The face-tip callback gates the flow: a steady face enables recording after a short delay, and
 * losing the face or seeing a new face ID posts a runnable that stops recording and restarts from
 * the first item. An item advances only when endRecordWish has marked the recording ended and a
 * voice response has marked it finished, in either order; checkNextWishItem then moves through
 * items and tasks until onWishComplete checks total voice length and hands over to the control
 * callback. The recorded voice and video files are then named and queued for upload, with
 * generateOSSContent waiting on a shared monitor until evidence is ready, and the upload callbacks
 * and the Z5120 intercept in sendErrorCode end the flow once all evidence is done.
 */
package com.veldavan.wish.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.api.IDTWish;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.VoiceConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.request.VerifyTask;
import com.veldavan.face.request.impl.FaceValidateCallBack;
import com.veldavan.face.ui.toyger.FaceShowPresenter;
import com.veldavan.face.ui.toyger.IWishPresenter;
import com.veldavan.face.utils.CountdownUpdater;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.voice.api.IVoiceCallBack;
import com.veldavan.voice.api.VoiceFacade;
import com.veldavan.voice.api.VoiceResponse;
import com.veldavan.wish.R;
import com.veldavan.wish.api.IDTWishFragment;
import com.veldavan.wish.api.WishResponse;
import com.veldavan.wish.evidence.EvidenceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wishverify.EvidenceRecorder;
import wishverify.EvidenceSaveTask;
import wishverify.EvidenceStatus;
import wishverify.WishFileNames;
import wishverify.WishItemStatus;
import wishverify.WishRecordControl;

/**
 * Extends the face presenter so the face flow keeps running, while also serving as voice callback,
 * fragment record trigger and wish presenter.
 */
public class WishShowPresenter extends FaceShowPresenter implements IVoiceCallBack, IDTWishFragment.IWishCallBack,
        IWishPresenter {

    /**
     * Request code for the screen-capture permission intent; onActivityResult matches on it to
     * start recording or show Z1031.
     */
    public static final int                      REQUEST_MEDIA_PROJECTION                   = 1001;

    /**
     * Per-item recording state that wishRecordControl receives in onCreate; reset on each
     * whole-flow restart and on countdown timeout.
     */
    public WishItemStatus                        wishItemStatusTrace                        = new WishItemStatus();
    /**
     * Accumulates the voice responses of finished items and the done, verify and evidence flags
     * that decide when Z5120 may end the flow.
     */
    public EvidenceStatus                        evidenceStatus                             = new EvidenceStatus();
    public WishRecordControl                     wishRecordControl;
    public IWishPresenter.IWishControlCallback   wishControlCallback;
    
    /**
     * Cache subfolder holding the per-item wav and mp4 files; null when the folder could not be
     * created, and its children are deleted on reset and after uploads.
     */
    public String                                wishWorkPath                               = null;
    /**
     * True while a face has been seen steadily; startRecordWish refuses to start while it is
     * false.
     */
    public boolean                               isWishStatusEnable                         = false;
    /**
     * Set by onActivityResult so the onResume that follows the permission screen skips the
     * permission request instead of launching it again.
     */
    public boolean                               isResumeFromPermissionRequest              = false;
    /**
     * Static, so once the base listener's permission prompt reports success it is not shown again
     * in this process, across presenter instances.
     */
    public static boolean                        sHasShowPermissionToast                     = false;
    public MediaProjectionManager                mediaProjectionManager;

    /**
     * Monitor shared by generateOSSContent, which waits on it, and onVoiceResponse, which notifies
     * it once evidenceStatus.canGotoVerify() holds.
     */
    public Object wishVerifyWait                                            = new Object();
    public IDTWishFragment wishFragment;
    public IDTWishFragment.WishContent wishContent;
    public CountdownUpdater wishCountDown;
    public IDTWishFragment.Wish currentWish;
    public List<IDTWishFragment.Item> currentWishItems;
    /**
     * Index of the current task in wishContent; with currentItemIndex it names the recording files
     * and appears in logs as "task|item".
     */
    public int currentWishIndex = 0;
    /**
     * Index of the item being recorded; it equals the last task's item count once the flow
     * completes, which currentTaskName and onItemReset allow for.
     */
    public int currentItemIndex = 0;

    /**
     * Upload ids of the form /bucket/name, appended in generateOSSContent and passed to the
     * validate request by generateVerifyContent.
     */
    public final List<String> voiceAudioFileIds                                = new ArrayList<>();
    /**
     * One id per record that is a WishResponse; a non-empty list makes a Z5120 wait for the extra
     * upload and starts that upload after the main one.
     */
    public final List<String> videoFileIds                                    = new ArrayList<>();
    /**
     * Kept from getVerifyTask so the upload callback can start the extra video upload later.
     */
    public VerifyTask verifyTask;

    public WishShowPresenter() {
        super();
        RecordService.getInstance().recordEvent(Log.VERBOSE, "wishBegin");
    }

    /**
     * Posted on uiControlHandler when the face is lost or changes: stops the countdown and
     * recording, disables the fragment and restarts the whole flow, showing Z7012 only when
     * needErrorReset is set.
     */
    public Runnable disableWishStatusCheck                              = new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       // Cleared first so a later endRecordWish finds no
                                                                       // countdown and returns without stopping the
                                                                       // recording a second time.
                                                                       if (wishCountDown != null) {
                                                                           wishCountDown.cleanup();
                                                                           wishCountDown = null;
                                                                       }

                                                                       wishRecordControl.stopRecord();

                                                                       wishFragment.onWishStatusDisable();
                                                                       onWishReset();
                                                                       if (wishItemStatusTrace.needErrorReset) {
                                                                           showErrorMsg("Z7012");
                                                                       }
                                                                   }
                                                               };

    /**
     * Posted 500 ms after a face appears, so brief detections do not enable the record button.
     */
    public Runnable enableWishStatusCheck                               = new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       wishFragment.onWishStatusEnable();
                                                                   }
                                                               };

    /**
     * Posted after the verify result and after the extra upload; it sends Z5120 only when
     * evidenceStatus reports all done, so the flow ends from whichever post finds isAllDone()
     * true.
     */
    public Runnable isWishAllFinish                                     = new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       if (evidenceStatus.isAllDone()) {
                                                                           sendErrorCode("Z5120");
                                                                       }
                                                                   }
                                                               };

    // region life cycle

    @Override
    public void onCreate(IDTFragment mBizFragment, Activity activity) {
        super.onCreate(mBizFragment, activity);

        // The base fragment is cast to IDTWishFragment, and this presenter registers for its
        // record start and end calls.
        wishFragment = (IDTWishFragment) super.mBizFragment;
        wishFragment.setWishTriggerCallBack(this);

        String path = null;
        if (activity != null) {
            // The work folder is cacheDir/Wish; a failed mkdir leaves path null, which is reported
            // below as Z7001.
            path = activity.getCacheDir().getAbsolutePath() + File.separator + "Wish";
            File wishFolder = new File(path);
            if (!wishFolder.exists()) {
                if (!wishFolder.mkdir()) {
                    path = null;
                }
            }
        }
        wishWorkPath = path;
        if (TextUtils.isEmpty(wishWorkPath)) {
            sendErrorCode("Z7001");
        } else {
            // Deletes recordings left in the folder from an earlier session before any new item is
            // recorded.
            com.veldavan.face.utils.FileUtil.deleteDirChildren(wishWorkPath);
        }

        // needScreenEvidence reads wishControlCallback without a null check, so the callback must
        // be set before onCreate; setWishControlCallback also forwards a later callback to the
        // record control.
        wishRecordControl = new WishRecordControl(activity, this.wishItemStatusTrace, this, needScreenEvidence());
        if (wishControlCallback != null) {
            wishRecordControl.controlCallback = wishControlCallback;
        }

        RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "type", "onCreate");
    }

    @Override
    public void onViewAttach(IDTFragment mBizFragment, Activity activity) {
        super.onViewAttach(mBizFragment, activity);
        // Without the control callback there is no config to build tasks from, so the flow fails
        // with Z7001.
        if (wishControlCallback == null) {
            RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "type", "wishControlCallback null");
            sendErrorCode("Z7001");
            return;
        }

        RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "type", "onViewAttach");
        if (wishControlCallback.getWishConfig() != null) {

        	// Converts each configured task into the fragment's Wish model, keeping its items in
        	// config order.
        	List<WishConfig.WishContent> tmpContentList = wishControlCallback.getWishConfig().wishContent;
        	IDTWishFragment.WishContent content = null;
        	if (tmpContentList != null) {
        	    content = new IDTWishFragment.WishContent();
        	    List<IDTWishFragment.Wish> wishes = new ArrayList<>();
        	    content.setWishes(wishes);
        	    
        	    for (WishConfig.WishContent cc : tmpContentList) {
        	    	IDTWishFragment.Wish wish = new IDTWishFragment.Wish();
        	    	wish.setWishTitle(cc.recognizeTypeName);
        	    	if (!TextUtils.isEmpty(cc.recognizeType)) {
            	    	// Only these four recognizeType strings set a mode; any other value leaves
            	    	// the mode unset.
            	    	switch (cc.recognizeType) {
    						case "readMode":
                                wish.setWishMode(IDTWishFragment.WishMode.FOLLOW_READ_MODE);
    							break;
    						case "qaMode":
                                wish.setWishMode(IDTWishFragment.WishMode.QA_MODE);
    							break;
    						case "registerMode":
                                wish.setWishMode(IDTWishFragment.WishMode.REGISTER_MODE);
    							break;
    						case "codeMode":
                                wish.setWishMode(IDTWishFragment.WishMode.CODE_MODE);
    							break;
    						default:
    							break;
    					}
        	    	}

        	        List<IDTWishFragment.Item> itemList = new ArrayList<>();
        	    	// cc.content is iterated without a null check, so every configured task must
        	    	// carry an item list.
        	    	for (WishConfig.WishItem item : cc.content) {
        	    		IDTWishFragment.Item wishItem = new IDTWishFragment.Item();
        	    		wishItem.setAnswerType(item.answerType)
        	    			.setQuestion(item.question)
                            .setAnswerTitle(item.answerTitle)
                            .setTime(item.time);
        	    		itemList.add(wishItem);
        	    	}

        	    	wish.setContent(itemList);
        	    	wishes.add(wish);
        	    }
        	}
        	wishContent = content;

            wishFragment.onWishContentUpdate(wishContent);
            // onWishReset reads the first task of wishContent, so the config needs at least one
            // task by this point.
            onWishReset();
        }
    }

    public IDTFragment.ICloseCallBack getCloseCallBack() {
        // Close asks for confirmation through showExitWishConfirmDlg; back presses do nothing.
        return new IDTFragment.ICloseCallBack() {

            public void onClose() {
                showExitWishConfirmDlg();
            }

            public void onBack() {}
        };
    }

    /**
     * Empty, so retryFaceScan calls have no effect in this presenter.
     */
    public void retryFaceScan() {}

    @Override
    public void onResume() {
        // pageStatus 1 is set by onPause; either case clears it and skips the base onResume and
        // the permission check, so returning from the capture-permission screen does not request
        // it again.
        if (isResumeFromPermissionRequest || pageStatus == 1) {
            pageStatus = 0;
        } else {
            super.onResume();
            if (needScreenEvidence() == true) {
                // Screen capture uses MediaProjection, available from Lollipop, so older systems
                // get Z1029.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    showErrorMsg("Z1029");
                } else {
                    if (wishItemStatusTrace.screenGranted == false) {
                        // 1. check screen mode permission request
                        RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "status",
                                "Screen permission not granted");
                        List<String> permissionList = new ArrayList<>();
                        permissionList.add("media_projection");
                        // A custom UI listener may handle the prompt; when it returns false or is
                        // absent the base listener is asked, but only while no earlier base prompt
                        // has succeeded.
                        IDTUIListener callBack = ToygerConfig.getInstance().getUiCustomListener();

                        boolean customUseSystemAlert = false;
                        if (callBack != null) {
                            customUseSystemAlert = callBack.onPermissionRequest(mActivity, permissionList, "WISH");
                        }

                        if (customUseSystemAlert == false) {
                            if (sHasShowPermissionToast == false) {
                                if (ToygerConfig.getInstance().getBaseDTUIListener().onPermissionRequest(mActivity,
                                        permissionList, "WISH")) {
                                    sHasShowPermissionToast = true;
                                }
                            }
                        }

                        // 2. request screen mode permission
                        if (mediaProjectionManager == null) {
                            mediaProjectionManager = (MediaProjectionManager) mActivity.getApplicationContext()
                                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        }
                        // The result arrives in onActivityResult, which passes the grant and the
                        // current item's mp4 and wav paths to wishRecordControl.startRecord.
                        Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
                        mActivity.startActivityForResult(permissionIntent, REQUEST_MEDIA_PROJECTION);
                    }
                }
            }
        }
        // Cleared on every path, and since Android delivers onActivityResult before onResume, only
        // the single resume right after the permission result is skipped.
        isResumeFromPermissionRequest = false;
    }

    public void onPause() {
        // Marks the page paused; isCurrentStatusHasFace reports no face while pageStatus is not 0,
        // and the next onResume skips its checks.
        pageStatus = 1;
    }

    @Override
    public void generateOSSContent(byte[] imageData, OSSConfig ossConfig) {

        // Without an upload config nothing is queued, not even the base content.
        if (ossConfig == null) {
            return;
        }
        List resArray = evidenceStatus.recordList;
        if (resArray != null) {
            // wait until the recorded evidence is ready for verification
            synchronized (wishVerifyWait) {
                // Blocks up to 20 seconds until onVoiceResponse finds canGotoVerify() true and
                // notifies; testing inside the same lock means a notify sent earlier is not
                // missed, and on timeout or interrupt the method continues with what was recorded.
                if (evidenceStatus.canGotoVerify() == false) {
                    RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "type", "generateOSSContent wait");
                    try {
                        wishVerifyWait.wait(20000);
                    } catch (InterruptedException e) {}
                    RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "type", "generateOSSContent wait end");
                }
            }

            // Record i yields names ending _wish_voice_i.wav and, for a WishResponse,
            // _wish_video_i.mp4; for example prefix p, bucket b and i 0 give the voice id
            // /b/p_wish_voice_0.wav.
            for (int i = 0; i < resArray.size(); i++) {

                if (resArray.get(i) instanceof WishResponse) {
                    String videoName = ossConfig.FileNamePrefix + "_wish_video_" + i + ".mp4";
                    videoFileIds.add("/" + ossConfig.BucketName + "/" + videoName);

                }

                String voiceName = ossConfig.FileNamePrefix + "_wish_voice_" + i + ".wav";
                byte[] voiceWav = MiscUtil.readFileContent(((VoiceResponse) resArray.get(i)).voiceContent);
                // Voice files are queued as upload content of type 6, unlike the videos below,
                // which go in as extra content.
                super.verifyContent.addUploadContent(6, ossConfig.BucketName, voiceName, voiceWav,
                        ToygerConfig.getInstance().getAliyunOssConfig(), false);
                voiceAudioFileIds.add("/" + ossConfig.BucketName + "/" + voiceName);
            }
        }

        // Each video is queued as extra content of type 7; onContentUploadSuccess starts that
        // upload through the saved verifyTask.
        for (int i = 0; i < videoFileIds.size(); i++) {
            byte[] video = MiscUtil
                    .readFileContent(((WishResponse) evidenceStatus.recordList.get(i)).evidenceContent);
            String videoName = ossConfig.FileNamePrefix + "_wish_video_" + i + ".mp4";
            super.verifyContent.addExtraContent(7, ossConfig.BucketName, videoName, video,
                    ToygerConfig.getInstance().getAliyunOssConfig(), false);
        }

        // The base content, including imageData, is added after the voice and video entries.
        super.generateOSSContent(imageData, ossConfig);
    }

    @Override
    public ValidateParams generateVerifyContent() {
        // Adds the voice and video ids to the base parameters; they are filled only after
        // generateOSSContent has run.
        ValidateParams validateParams = super.generateVerifyContent();
        validateParams.setVoiceAudioFileIds(voiceAudioFileIds)
                .setScreenVideoFileIds(videoFileIds);
        return validateParams;
    }

    @Override
    public VerifyTask getVerifyTask(boolean isZim) {
        this.verifyTask = super.getVerifyTask(isZim);
        // When isZim is true, the task's content is flagged to upload its extra content at the
        // same time.
        if (isZim == true && this.verifyTask != null && this.verifyTask.verifyContent != null) {
            this.verifyTask.verifyContent.setUploadExtraSameTime(true);
        }

        return this.verifyTask;
    }

    public ZimValidateCallback getValidateCallback() {

        return new FaceValidateCallBack() {

            // Returns true exactly when some failed entry is a voice file, matched by its
            // _wish_voice_ name part; other failures return false.
            public boolean onContentUploadFailed(VerifyTask verifyTask, List<Pair<Integer, String>> failedList) {
                for (Pair<Integer, String> pair : failedList) {
                    if (pair != null && pair.second != null && pair.second.contains("_wish_voice_")) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onContentUploadSuccess() {
                super.onContentUploadSuccess();

                // With videos queued, the work folder is kept until the extra upload ends, where
                // onExtraContentUploadSuccess clears it; without videos it is cleared now.
                if (videoFileIds.size() > 0) {
                    if (WishShowPresenter.this.verifyTask != null) {
                        WishShowPresenter.this.verifyTask.uploadOSSExtraContent();
                    }
                } else {
                    com.veldavan.face.utils.FileUtil.deleteDirChildren(wishWorkPath);
                }
            }

            public void onExtraContentUploadSuccess() {
                // Records the evidence result and reposts the finish check, removing any pending
                // copy so a single check runs.
                evidenceStatus.setEvidenceSuccess(true);
                WishShowPresenter.this.uiControlHandler.removeCallbacks(isWishAllFinish);
                WishShowPresenter.this.uiControlHandler.post(isWishAllFinish);

                com.veldavan.face.utils.FileUtil.deleteDirChildren(wishWorkPath);
            }

            public boolean onExtraContentUploadFailed() {
                // A failed extra upload takes the same path as success, marking evidence done so
                // the flow can still end.
                onExtraContentUploadSuccess();
                return true;
            }

            public void sendErrorCode(String errCode, String failedCode) {
                // Routes upload errors through this presenter's override so the Z5120 intercept
                // applies.
                WishShowPresenter.this.sendErrorCode(errCode, failedCode);
            }

        };
    }

    @Override
    public void sendErrorCode(String errCode, String failedCode) {
        // A Z5120 arriving while evidence is not all done and videos are queued is held back: it
        // only records the verify success and reposts the finish check. Without videos, or once
        // isAllDone() holds, the base handler gets it.
        if ("Z5120".equals(errCode) && !evidenceStatus.isAllDone() && videoFileIds.size() > 0) {
            evidenceStatus.setVerifySuccess(true);
            uiControlHandler.removeCallbacks(isWishAllFinish);
            uiControlHandler.post(isWishAllFinish);
        } else {
            super.sendErrorCode(errCode, failedCode);
        }
    }

    @Override
    public void onVoiceResponse(final VoiceResponse response) {
        // Voice callbacks may come on another thread; the response is replayed on the main thread
        // ahead of queued work, and handling happens only there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiControlHandler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    onVoiceResponse(response);
                }
            });
            return;
        }

        // Z7001 responses are dropped without changing any state.
        if (response != null && "Z7001".equals(response.reason)) {
            return;
        }

        if (response != null) {
            // No lip movement since recording started turns every reason except Z7015 into Z7009,
            // so even a Z7000 result becomes a failure and does not set itemFinished below.
            if ("Z7015".equals(response.reason) == false && wishItemStatusTrace.lipMovementTime <= 0) {
                response.reason = "Z7009";
            }

            // A null reason or Z7014 ends the flow with Z7001.
            if (response.reason == null || "Z7014".equals(response.reason)) {
                sendErrorCode("Z7001");
                return;
            }

            // While wishRecordControl reports recordingStarted, the response only updates lip
            // state: Z7010 in msg clears it and falls through, any other msg sets it, wakes a
            // waiting generateOSSContent once canGotoVerify() holds, and returns.
            if (wishRecordControl.recordingStarted) {
                if ("Z7010".equals(response.msg)) {
                    evidenceStatus.setLipMoving(false);

                } else {
                    evidenceStatus.setLipMoving(true);
                    synchronized (wishVerifyWait) {
                        if (evidenceStatus.canGotoVerify()) {
                            RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "type", "CanGotoVerify");
                            wishVerifyWait.notifyAll();
                        }
                    }
                    return;
                }
            }

            if ("Z7000".equals(response.reason)) {
                wishItemStatusTrace.itemFinished = true;
            }

            // The response is stored and checkNextWishItem advances only if endRecordWish has
            // already set recordEnd; otherwise endRecordWish's own call advances later.
            if (wishItemStatusTrace.itemFinished) {
                evidenceStatus.addResponse(response);
                RecordService.getInstance().recordEvent(Log.VERBOSE, "recordFinish", "type", currentWish.getWishMode().getType(),
                        "taskName", currentTaskName(),
                        "taskIndex", currentWishIndex + "|" + currentItemIndex, "recordSize", String.valueOf(evidenceStatus.recordList.size()),
                        "isSuccess", "true");
                checkNextWishItem();
            } else {
                // Otherwise the reason is shown and the fragment resets the current item for
                // another attempt.
                showErrorMsg(response.reason);
                wishFragment.onWishItemReset();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // Set first so the onResume that follows skips the permission request, whatever the
            // result.
            isResumeFromPermissionRequest = true;
            if (resultCode == Activity.RESULT_OK) {
                // Recording paths use the current indexes, so a grant received mid-flow records
                // into the current item's files.
                wishRecordControl.startRecord(resultCode, data, WishFileNames.buildPath(wishWorkPath, currentWishIndex, currentItemIndex, "mp4"), WishFileNames.buildPath(wishWorkPath, currentWishIndex, currentItemIndex, "wav"));
            } else {
                showErrorMsg("Z1031");
            }
        }
    }

    @Override
    public void onDestroy() {
        RecordService.getInstance().recordEvent(Log.VERBOSE, "wishLifeCycle", "type", "onDestroy");
        // Logs both results; the task name and indexes are added only when either one failed.
        if (evidenceStatus.isVerifySuccess() && evidenceStatus.isEvidenceSuccess()) {
            RecordService.getInstance().recordEvent(Log.VERBOSE, "wishFinish", "verifySuccess", String.valueOf(true),
                    "evidenceSuccess", String.valueOf(true));
        } else {
            RecordService.getInstance().recordEvent(Log.VERBOSE, "wishFinish", "verifySuccess",
                    String.valueOf(evidenceStatus.isVerifySuccess()), "evidenceSuccess",
                    String.valueOf(evidenceStatus.isEvidenceSuccess()),
                    "taskName", currentTaskName(),
                    "taskIndex", currentWishIndex + "|" + currentItemIndex);
        }

        // Releases the evidence service and cancels voice recording, then unbinds; unbind errors
        // are logged and the recorder reference is cleared either way.
        if (wishRecordControl.evidenceRecorder != null) {
            EvidenceService.release(((EvidenceService.EvidenceBinder) wishRecordControl.evidenceRecorder).service);
        }
        if (wishRecordControl.voiceFacade != null) {
            wishRecordControl.voiceFacade.cancelRecord();
        }
        if (wishRecordControl.evidenceRecorder != null) {
            try {
                wishRecordControl.context.unbindService(wishRecordControl.serviceConnection);
            } catch (Throwable e) {
                RecordService.getInstance().recordException(e);
            }
            wishRecordControl.evidenceRecorder = null;
        }
        
        super.onDestroy();
    }

    @Override
    public void showFaceTips(int statusCode, int sptCode, Bundle params) {
        super.showFaceTips(statusCode, sptCode, params);

        if (params != null) {
            // Only the first lip-movement flag after a start is marked; a positive lipMovementTime
            // means it was already marked.
            if ((wishItemStatusTrace.lipMovementTime <= 0) && (params.getBoolean("lipMovement", false) == true)) {
                wishItemStatusTrace.markLipMoving();
            }
            // A trace faceId of -1 means none stored yet, so the first value is kept; a later
            // different value disables the flow at once, without the 200 ms delay.
            int faceId = params.getInt("faceID", -1);
            if (wishItemStatusTrace.faceId != -1) {
                if (wishItemStatusTrace.faceId != faceId) {
                    wishControlCallback.setCanHandleHighQualityImage(false);
                    isWishStatusEnable = false;
                    // An error dialog follows only past the first item or during recording; the
                    // whole flow restarts either way.
                    wishItemStatusTrace.needErrorReset = currentItemIndex > 0 || wishItemStatusTrace.recording;
                    uiControlHandler.removeCallbacks(disableWishStatusCheck);
                    uiControlHandler.removeCallbacks(enableWishStatusCheck);
                    uiControlHandler.post(disableWishStatusCheck);
                    // Keeping the new ID means later frames with it do not trigger again; the
                    // early return skips the face-present debounce for this frame.
                    wishItemStatusTrace.faceId = faceId;
                    return;
                }
            } else {
                wishItemStatusTrace.faceId = faceId;
            }
        }

        // A face enables after 500 ms, a loss disables after 200 ms, and each switch cancels the
        // other's pending post. For example, a face lost for 150 ms sets isWishStatusEnable false,
        // but its return cancels the disable before it runs and re-enables 500 ms later, so the
        // flow is not reset.
        if (isCurrentStatusHasFace(statusCode)) {
            if (!isWishStatusEnable) {
                isWishStatusEnable = true;
                uiControlHandler.removeCallbacks(disableWishStatusCheck);
                uiControlHandler.removeCallbacks(enableWishStatusCheck);
                uiControlHandler.postDelayed(enableWishStatusCheck, 500L);
            }
        } else {
            if (isWishStatusEnable) {
                // High-quality image handling stops as soon as the face is lost, before the
                // delayed disable runs.
                wishControlCallback.setCanHandleHighQualityImage(false);
                wishItemStatusTrace.needErrorReset = currentItemIndex > 0 || wishItemStatusTrace.recording;
                isWishStatusEnable = false;
                uiControlHandler.removeCallbacks(disableWishStatusCheck);
                uiControlHandler.removeCallbacks(enableWishStatusCheck);
                uiControlHandler.postDelayed(disableWishStatusCheck, 200L);
            }
        }
    }

    @Override
    public String getPromptTitle(int statusCode, Bundle params) {
        // Statuses 17 and 0 use the stack-time prompt; all others use the base title.
        if (statusCode == 17 || statusCode == 0) {
            return getString(R.string.dtf_stack_time);
        }

        return super.getPromptTitle(statusCode, params);
    }
    // endregion

    @Override
    public boolean startRecordWish() {
        // Refuses while no steady face is present or once all items of the current task are done.
        if (!isWishStatusEnable) {
            return false;
        }
        if (currentItemIndex == currentWishItems.size()) {
            return false;
        }

        // Also needs the evidence ready with nothing recording, or the previous screen recording
        // stopped by endRecordWish.
        if (!(wishItemStatusTrace.evidenceReady && !wishItemStatusTrace.recording
                || wishItemStatusTrace.screenRecordStopped)) {
            return false;
        }

        String voicePath = WishFileNames.buildPath(wishWorkPath, currentWishIndex, currentItemIndex, "wav");
        String videoPath = WishFileNames.buildPath(wishWorkPath, currentWishIndex, currentItemIndex, "mp4");
        // Resets the record control's item state; lipMovementTime -1 lets the next lip-movement
        // flag from showFaceTips be marked.
        WishItemStatus itemStatus = wishRecordControl.itemStatus;
        itemStatus.recording = true;
        itemStatus.recordEnd = false;
        itemStatus.itemFinished = false;
        itemStatus.lipMovementTime = -1L;
        itemStatus.onRecordStart();

        boolean recordStarted;
        if (wishRecordControl.screenEvidence) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                recordStarted = false;
            } else {
                // start the screen evidence recording on the service thread
                EvidenceRecorder recorder = wishRecordControl.evidenceRecorder;
                // The save task runs on the service's handler and is posted only when evidence can
                // be saved and the recorder is bound; recordStarted is true even if nothing was
                // posted.
                if (itemStatus.canSaveEvidence() && recorder != null) {
                    EvidenceService service = ((EvidenceService.EvidenceBinder) recorder).service;
                    Handler handler = service.handler;
                    if (handler != null) {
                        handler.post(new EvidenceSaveTask(service, videoPath, voicePath));
                    }
                }
                recordStarted = true;
            }
        } else {
            // Without screen evidence only audio is recorded; channel count, sample rate, sample
            // bits, minimum dB and file path are passed only when the voice config has collection
            // settings.
            VoiceFacade.install(wishRecordControl.context);
            wishRecordControl.voiceFacade = new VoiceFacade(wishRecordControl.context);
            VoiceConfig voiceConfig = wishRecordControl.controlCallback.getVoiceConfig();
            Map recordParams = new HashMap<>();
            if (voiceConfig != null && voiceConfig.getColl() != null) {
                recordParams.put("ext_params_channel_count", String.valueOf(voiceConfig.getColl().channelNum));
                recordParams.put("ext_params_sample_rate", String.valueOf(voiceConfig.getColl().sampleFreq));
                recordParams.put("ext_params_bit_rate", String.valueOf(voiceConfig.getColl().sampleBit));
                recordParams.put("ext_params_mini_db", String.valueOf(voiceConfig.getColl().minDb));
                recordParams.put("ext_params_file_path", voicePath);
            }
            wishRecordControl.voiceFacade.startRecord(wishRecordControl.controlCallback.getBizId(), recordParams,
                    wishRecordControl.voiceCallBack);
            recordStarted = true;
        }

        // Only a started recording logs and starts the countdown; the method still returns true,
        // since every guard above already passed.
        if (recordStarted) {
            RecordService.getInstance().recordEvent(Log.VERBOSE, "recordBegin", "type", currentWish.getWishMode().getType(),
                    "taskName", currentTaskName(),
                    "taskIndex", currentWishIndex + "|" + currentItemIndex);
            beginRecordAndTimeUpdate();
        }
        return true;
    }

    @Override
    public boolean endRecordWish() {
        // recordEnd is set before the early return so checkNextWishItem can still advance when the
        // countdown is already gone.
        wishItemStatusTrace.recording = false;
        wishItemStatusTrace.recordEnd = true;
        // No countdown means it never started or already ended by timeout or face loss, whose
        // handlers stopped recording themselves.
        if (wishCountDown == null) {
            return true;
        } else {
            wishCountDown.cleanup();
            wishCountDown = null;
        }

        wishRecordControl.itemStatus.onRecordEnd();
        if (wishRecordControl.screenEvidence) {
            EvidenceRecorder recorder = wishRecordControl.evidenceRecorder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && recorder != null) {
                // screenRecordStopped lets startRecordWish start the next item before the evidence
                // recorder reports ready again.
                wishRecordControl.itemStatus.screenRecordStopped = true;
                ((EvidenceService.EvidenceBinder) recorder).stopRecord();
            }
        } else {
            if (wishRecordControl.voiceFacade != null) {
                wishRecordControl.voiceFacade.stopRecord();
            }
        }
        // Advances only if a voice response has also set itemFinished.
        checkNextWishItem();
        return true;
    }

    public void onWishReset() {
        // Restarts the whole flow at task 0 item 0, clearing collected responses and results and
        // deleting recorded files.
        wishItemStatusTrace.reset();
        evidenceStatus.recordList.clear();
        evidenceStatus.voiceDuration = 0L;
        evidenceStatus.allDone = false;
        evidenceStatus.verifySuccess = false;
        evidenceStatus.evidenceSuccess = false;
        evidenceStatus.lipMoving = true;

        currentWishIndex = 0;
        currentItemIndex = 0;
        currentWish = wishContent.getWishes().get(currentWishIndex);
        currentWishItems = currentWish.getContent();
        wishFragment.onWishVerify(currentWishIndex);
        wishFragment.onWishItemVerify(currentItemIndex);
        wishFragment.onWishItemReset();

        com.veldavan.face.utils.FileUtil.deleteDirChildren(wishWorkPath);
    }

    public void onItemReset() {
        // Steps back one item after a duration failure in onWishComplete, where currentItemIndex
        // equals the item count, so the last item is redone; only that item's evidence is cleared.
        currentItemIndex--;
        wishFragment.onWishItemVerify(currentItemIndex);
        evidenceStatus.resetItem();
    }

    /**
     * May be called before or after onCreate; a later call is also forwarded to the existing
     * record control.
     */
    public void setWishControlCallback(IWishPresenter.IWishControlCallback controlCallback) {
        this.wishControlCallback = controlCallback;

        if (wishRecordControl != null) {
            wishRecordControl.controlCallback = controlCallback;
        }
    }

    /**
     * Screen evidence is off unless the config's control section enables it.
     */
    private boolean needScreenEvidence() {
        if (wishControlCallback.getWishConfig() != null && wishControlCallback.getWishConfig().controlConfig != null) {
            return wishControlCallback.getWishConfig().controlConfig.screenEvidence;
        }

        return false;
    }

    public String getString(int id) {
        return super.mActivity.getString(id);
    }
    
    /**
     * A pageStatus other than 0, as set by onPause, counts as no face; among status codes only 12,
     * 17, 0 and 10 count as a face.
     */
    private boolean isCurrentStatusHasFace(int statusCode) {
        if (super.pageStatus != 0) {
            return false;
        }
        
        switch (statusCode) {
            case 12:
            case 17:
            case 0:
            case 10:
                return true;
        }
        
        return false;
    }

    /**
     * onOK keeps the flow and only logs a retry event; onCancel ends it with Z1008.
     */
    private boolean showExitWishConfirmDlg() {
        return showMessageBox(getString(R.string.dtf_wish_dlg_exit_title), getString(R.string.dtf_wish_dlg_exit_msg),
                getString(R.string.dtf_wish_dlg_exit_cancel), getString(R.string.dtf_wish_dlg_exit), "Z1008",
                new IDTUICallBack.MessageBoxCallBack() {

            public void onOK() {
                RecordService.getInstance().recordEvent(Log.VERBOSE, "recordRetry", "taskName", currentTaskName(),
                        "taskIndex", currentWishIndex + "|" + currentItemIndex);
            }

            public void onCancel() {
                RecordService.getInstance().recordEvent(Log.VERBOSE, "userBack", "type", "pressCloseButton");
                sendErrorCode("Z1008");
            }
        });
    }

    private void showErrorMsg(String errCode) {
        String title = getString(R.string.dtf_wish_message_box_title_failed);
        String buttonText = getString(R.string.dtf_wish_dlg_retry);
        String content;

        final boolean directlyExit;
        final String reportErrorCode;
        // Maps the code to dialog text and button; Z7015 is reported as Z1032, and any unknown
        // code as Z1008 with the default message.
        switch (errCode) {
            case "Z7006":
                content = getString(R.string.dtf_wish_dlg_short_time);
                break;
            case "Z7007":
                content = getString(R.string.dtf_wish_dlg_long_time);
                break;
            case "Z7008":
                content = getString(R.string.dtf_wish_dlg_low_volume);
                break;
            case "Z7009":
                content = getString(R.string.dtf_wish_dlg_no_lip_movement);
                break;
            case "Z7012":
                content = getString(R.string.dtf_wish_dlg_no_face);
                break;
            case "Z7015":
                content = getString(R.string.dtf_wish_dlg_resource_occupy);
                buttonText = getString(R.string.dtf_wish_dlg_exit);
                errCode = "Z1032";
                break;
            case "Z1031":
                content = getString(R.string.dtf_wish_message_box_message_permission_not_granted);
                buttonText = getString(R.string.dtf_wish_dlg_exit);
                break;
            case "Z1029":
                content = getString(R.string.dtf_wish_message_box_message_screen_not_support);
                buttonText = getString(R.string.dtf_wish_dlg_exit);
                break;
            case "Z7013":
                title = getString(R.string.dtf_wish_message_box_title_time_out);
                // Fills the timeout text with the item's time, so currentItemIndex must point at a
                // valid item here.
                content = String.format(getString(R.string.dtf_wish_dlg_timeout), currentWishItems.get(currentItemIndex).getTime());
                break;
            default:
                content = getString(R.string.dtf_wish_dlg_default_error);
                errCode = "Z1008";
                break;
        }
        
        // These four codes end the flow when the dialog is confirmed; the rest only log a retry
        // and let the user record again.
        if ("Z1029".equalsIgnoreCase(errCode) || "Z1031".equalsIgnoreCase(errCode) || "Z1032".equals(errCode) || "Z1008".equals(errCode)) {
            directlyExit = true;
        } else {
            directlyExit = false;
        }
        // A final copy is needed because errCode is reassigned above and the anonymous callback
        // can capture only effectively final locals.
        reportErrorCode = errCode;
        RecordService.getInstance().recordEvent(Log.VERBOSE, "recordFinish", "type", currentWish.getWishMode().getType(),
                "taskName", currentTaskName(),
                "taskIndex", currentWishIndex + "|" + currentItemIndex, "isSuccess", "false", "reason", content);

        showMessageBox(title, content, buttonText, null, errCode, new IDTUICallBack.MessageBoxCallBack() {

            public void onOK() {
                if (directlyExit) {
                    sendErrorCode(reportErrorCode);
                }
                
                RecordService.getInstance().recordEvent(Log.VERBOSE, "recordRetry", "taskName", currentTaskName(),
                        "taskIndex", currentWishIndex + "|" + currentItemIndex);
            }

            public void onCancel() {

            }
        });
    }

    private boolean beginRecordAndTimeUpdate() {
        // Allows high-quality image handling while recording; face loss or a new face turns it off
        // again.
        wishControlCallback.setCanHandleHighQualityImage(true);
        final IDTWishFragment.Item item = currentWishItems.get(currentItemIndex);

        // Any earlier countdown is cleaned up so only one drives the timer display.
        if (wishCountDown != null) {
            wishCountDown.cleanup();
            wishCountDown = null;
        }

        // Counts down from the item's time; ticks and completion may arrive off the main thread
        // and are reposted to it before the fragment is touched.
        wishCountDown = CountdownUpdater.startCountDown(item.getTime(), new CountdownUpdater.Callback() {

            public void onCountDownUpdate(final int countdown) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            onCountDownUpdate(countdown);
                        }
                    });
                    return;
                }
                ((IDTWish) wishFragment).onTimeChanged(countdown, item.getTime());
            }

            public void onCountdownCompleted() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            onCountdownCompleted();
                        }
                    });
                    return;
                }
                // Timeout stops recording, resets item state and shows Z7013 without advancing, so
                // the same item is recorded again.
                wishRecordControl.stopRecord();
                wishItemStatusTrace.reset();
                wishFragment.onWishItemReset();
                showErrorMsg("Z7013");
            }
        });
        return true;
    }

    /**
     * Needs both recordEnd and itemFinished, which endRecordWish and onVoiceResponse set in either
     * order; the later call advances, and clearing itemFinished keeps it to one advance per item.
     */
    private synchronized void checkNextWishItem() {
        if (!wishItemStatusTrace.recordEnd || !wishItemStatusTrace.itemFinished) {
            return;
        }
        wishItemStatusTrace.itemFinished = false;
        currentItemIndex++;
        // For example, with 3 items, finishing the third makes currentItemIndex 3 and ends this
        // wish. The last wish completes the flow, leaving the indexes on it so that a redo steps
        // back one item; an earlier one moves to the next wish at item 0.
        if (currentItemIndex >= currentWishItems.size()) {
            // For example, tasks of 3 and 2 items: after item 2 of task 0 the index is 3 and task
            // 1 exists, so item 2 is marked done and the flow moves to task 1 item 0.
            if (currentWishIndex + 1 < wishContent.getWishes().size()) {
                currentItemIndex = 0;
                currentWishIndex++;
                wishFragment.onWishItemCompleted(currentWishItems.size() - 1);
                currentWish = wishContent.getWishes().get(currentWishIndex);
                currentWishItems = currentWish.getContent();
                wishFragment.onWishVerify(currentWishIndex);
            } else {
                onWishComplete();
            }
        } else {
            // Marks the just-finished item done and shows the next one as current.
            wishFragment.onWishItemCompleted(currentItemIndex - 1);
            wishFragment.onWishItemVerify(currentItemIndex);
        }
    }

    /**
     * The question of the current item; after completion currentItemIndex equals the item count,
     * and the last item is named. Null when no content was loaded.
     */
    private String currentTaskName() {
        return currentWishItems == null ? null : currentWishItems.get(Math.min(currentItemIndex, currentWishItems.size() - 1)).getQuestion();
    }

    private void onWishComplete() {
        VoiceConfig voiceConfig = wishControlCallback.getVoiceConfig();
        if (voiceConfig != null && voiceConfig.getColl() != null) {
            // The configured bounds times 1000 are compared with voiceDuration; for example
            // minTime 3 against 2500 fails with Z7006, and onItemReset makes the last item be
            // recorded again.
            if (voiceConfig.getColl().minTime * 1000 > evidenceStatus.voiceDuration) {
                showErrorMsg("Z7006");
                onItemReset();
                return;
            }
            if (voiceConfig.getColl().maxTime * 1000 < evidenceStatus.voiceDuration) {
                showErrorMsg("Z7007");
                onItemReset();
                return;
            }
        }

        // Marks the last item done and sets allDone before notifying the control callback, so
        // later finish checks see it.
        wishFragment.onWishItemCompleted(currentWishItems.size() - 1);
        evidenceStatus.setAllDone(true);
        wishControlCallback.onWishComplete();
    }
}
