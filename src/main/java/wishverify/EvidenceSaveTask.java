/*
 * Starts one item's evidence recording on an EvidenceService whose projection and recordControl
 * were already set when the service connected. The screen is mirrored through a virtual display
 * into a surface-fed MediaRecorder that writes MPEG-4 at the display's size. Only after that
 * recorder starts does the task store it on the service and set recordingStarted. Any exception
 * during screen setup is logged and the recorder released, and the voice recording starts in
 * either case. The voice result is wrapped in a WishResponse that carries videoPath as its
 * evidence and is forwarded to the control's voiceCallBack.
 */
package wishverify;

import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;

import com.veldavan.face.log.RecordService;
import com.veldavan.voice.api.IVoiceCallBack;
import com.veldavan.voice.api.VoiceFacade;
import com.veldavan.voice.api.VoiceResponse;
import com.veldavan.wish.api.WishResponse;
import com.veldavan.wish.evidence.EvidenceService;

import java.util.Collections;

/**
 * Starts one item's recording in the service: the screen to videoPath, the voice to voicePath.
 */
public class EvidenceSaveTask implements Runnable {

    private final EvidenceService service;
    private final String videoPath;
    private final String voicePath;

    public EvidenceSaveTask(EvidenceService service, String videoPath, String voicePath) {
        this.service = service;
        this.videoPath = videoPath;
        this.voicePath = voicePath;
    }

    @Override
    public void run() {
        final WishRecordControl control = service.recordControl;
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, size, file, then
            // prepare. With a SURFACE source, getSurface is only valid after prepare.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The video size matches the virtual display's size below, so mirrored frames fill the
            // encoded picture without scaling.
            recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            recorder.setOutputFile(videoPath);
            recorder.prepare();
            // The virtual display renders the mirrored screen into the recorder's input surface.
            // The projection must already have been set on the service by WishRecordControl.
            service.virtualDisplay = service.projection.createVirtualDisplay("evidence", metrics.widthPixels,
                    metrics.heightPixels, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
            recorder.start();
            // The recorder is stored only after start has succeeded, and recordingStarted is set
            // last, so both report a running recording.
            service.mediaRecorder = recorder;
            control.recordingStarted = true;
        } catch (Exception e) {
            // On failure the recorder is released and never stored, and recordingStarted is not
            // set here.
            RecordService.getInstance().recordException(e);
            recorder.release();
        }

        // A new VoiceFacade is created for each item and kept on the service, replacing the
        // previous item's facade.
        service.voiceFacade = new VoiceFacade(service);
        service.voiceFacade.startRecord(control.controlCallback.getBizId(),
                Collections.singletonMap("ext_params_file_path", voicePath), new IVoiceCallBack() {

                    @Override
                    public void onVoiceResponse(VoiceResponse voice) {
                        // The voice fields are copied into a WishResponse. evidenceContent is set
                        // to videoPath whether or not the screen recorder started.
                        WishResponse response = new WishResponse();
                        response.reason = voice.reason;
                        response.msg = voice.msg;
                        response.voiceContent = voice.voiceContent;
                        response.duration = voice.duration;
                        response.evidenceContent = videoPath;
                        control.voiceCallBack.onVoiceResponse(response);
                    }
                });
    }
}
