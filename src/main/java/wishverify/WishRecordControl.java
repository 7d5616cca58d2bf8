/*
 * Coordinates the recorders of one wish flow through a WishItemStatus it shares with the
 * presenter. The constructor marks evidence as ready at once when the screen is not recorded.
 * startRecord takes the screen-capture result, flags the grant and binds EvidenceService. When the
 * service connects, the control wires itself into the service and obtains the MediaProjection, and
 * evidence becomes ready only if that projection exists. stopRecord cancels whichever recorders
 * are present.
 */
package wishverify;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import com.veldavan.face.ui.toyger.IWishPresenter;
import com.veldavan.voice.api.IVoiceCallBack;
import com.veldavan.voice.api.VoiceFacade;
import com.veldavan.wish.evidence.EvidenceService;

/**
 * Holds the recorders of the wish flow: VoiceFacade in voice mode, EvidenceService when the
 * screen is recorded as evidence.
 */
public class WishRecordControl {

    public Context context;
    public WishItemStatus itemStatus;
    public IVoiceCallBack voiceCallBack;
    public boolean screenEvidence;
    public IWishPresenter.IWishControlCallback controlCallback;
    public VoiceFacade voiceFacade;
    public EvidenceRecorder evidenceRecorder;
    public ServiceConnection serviceConnection;
    /**
     * True while an item's screen recording runs.
     */
    public volatile boolean recordingStarted = false;

    public WishRecordControl(Context context, WishItemStatus itemStatus, IVoiceCallBack voiceCallBack,
            boolean screenEvidence) {
        this.context = context;
        this.itemStatus = itemStatus;
        this.voiceCallBack = voiceCallBack;
        this.screenEvidence = screenEvidence;
        // Voice mode needs no screen grant, so canSaveEvidence still depends on screenGranted
        // alone. With screen evidence on, readiness waits for the projection.
        itemStatus.evidenceReady = !screenEvidence;
    }

    /**
     * Takes the screen-capture grant: binds EvidenceService and hands it the projection.
     */
    public void startRecord(final int resultCode, final Intent data, String videoPath, String voicePath) {
        // The grant is flagged before binding, so screenGranted is true even if the projection
        // later comes back null.
        itemStatus.screenGranted = true;
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The same binder object is used both as the EvidenceRecorder and as the
                // EvidenceBinder that exposes the service.
                evidenceRecorder = (EvidenceRecorder) binder;
                EvidenceService service = ((EvidenceService.EvidenceBinder) binder).service;
                service.recordControl = WishRecordControl.this;
                service.projection = ((MediaProjectionManager) context
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
                if (service.projection != null) {
                    // An empty callback is registered before any virtual display is created from
                    // this projection, which newer Android releases require.
                    service.projection.registerCallback(new MediaProjection.Callback() {}, null);
                    // This is reached only with a projection. Otherwise evidenceReady stays false
                    // and canSaveEvidence stays false.
                    itemStatus.evidenceReady = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the recorder reference makes stopRecord skip the service once it has
                // disconnected.
                evidenceRecorder = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if needed. The connection is kept in
        // serviceConnection so it can be unbound later.
        context.bindService(new Intent(context, EvidenceService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Drops the item being recorded, with no answer.
     */
    public void stopRecord() {
        // Each recorder is touched only if it exists, so this can be called before anything has
        // been recorded.
        if (voiceFacade != null) {
            voiceFacade.cancelRecord();
        }
        if (evidenceRecorder != null) {
            ((EvidenceService.EvidenceBinder) evidenceRecorder).service.stopItem(false);
        }
    }
}
