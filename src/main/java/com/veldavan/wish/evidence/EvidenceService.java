/*
 * Runs evidence recording as a bound service whose teardown work goes through a private
 * HandlerThread. Each bind returns an EvidenceBinder pointing back at the service, and its
 * stopRecord ends the current item with an answer. stopItem tears down the screen recorder and the
 * virtual display, clears recordControl's started flag, then stops or cancels the VoiceFacade.
 * release cancels the item, stops the projection and quits the thread.
 */
package com.veldavan.wish.evidence;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.veldavan.face.log.RecordService;
import com.veldavan.voice.api.VoiceFacade;

import wishverify.EvidenceRecorder;
import wishverify.WishRecordControl;

/**
 * Records each item's screen and voice as evidence, on its own thread.
 */
public class EvidenceService extends Service {

    public Handler handler;
    public MediaProjection projection;
    public WishRecordControl recordControl;
    public MediaRecorder mediaRecorder;
    public VirtualDisplay virtualDisplay;
    public VoiceFacade voiceFacade;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("evidence");
        thread.start();
        // Every stopItem runs on this handler, so teardowns run one after another on the one
        // thread.
        handler = new Handler(thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EvidenceBinder(this);
    }

    /**
     * Ends the item's recording; answer says whether its result goes to the presenter.
     */
    public void stopItem(final boolean answer) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (mediaRecorder != null) {
                    try {
                        // MediaRecorder.stop throws when nothing valid was recorded; catching the
                        // exception lets the release below still run.
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        RecordService.getInstance().recordException(e);
                    }
                    mediaRecorder.release();
                    virtualDisplay.release();
                    // Clearing it makes a repeated stopItem skip the teardown; virtualDisplay must
                    // be set whenever mediaRecorder is.
                    mediaRecorder = null;
                }
                // recordControl must be set before any stopItem runs, because it is read without a
                // null check.
                recordControl.recordingStarted = false;
                if (voiceFacade != null) {
                    // stopRecord lets VoiceFacade write the WAV file and answer; cancelRecord
                    // drops both.
                    if (answer) {
                        voiceFacade.stopRecord();
                    } else {
                        voiceFacade.cancelRecord();
                    }
                    voiceFacade = null;
                }
            }
        });
    }

    /**
     * Drops the item being recorded, stops the projection and ends the service's thread.
     */
    public static void release(EvidenceService service) {
        service.stopItem(false);
        if (service.projection != null) {
            service.projection.stop();
        }
        // quitSafely still runs messages already due, such as the stopItem posted above, and then
        // ends the thread; posts made later are dropped.
        service.handler.getLooper().quitSafely();
    }

    public static class EvidenceBinder extends Binder implements EvidenceRecorder {

        public EvidenceService service;

        public EvidenceBinder(EvidenceService service) {
            this.service = service;
        }

        @Override
        public void stopRecord() {
            service.stopItem(true);
        }
    }
}
