package wishverify;

import com.veldavan.voice.api.VoiceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * What the flow has collected: the passed records and how far verification got.
 */
public class EvidenceStatus {

    public List<VoiceResponse> recordList = new ArrayList<>();
    /**
     * The records' total length in milliseconds.
     */
    public long voiceDuration = 0L;
    public boolean allDone = false;
    public boolean verifySuccess = false;
    public boolean evidenceSuccess = false;
    public boolean lipMoving = true;

    public void addResponse(VoiceResponse response) {
        recordList.add(response);
        voiceDuration += response.duration;
    }

    /**
     * Undoes the last addResponse.
     */
    public void resetItem() {
        if (!recordList.isEmpty()) {
            voiceDuration -= recordList.remove(recordList.size() - 1).duration;
        }
    }

    /**
     * All items are recorded.
     */
    public boolean canGotoVerify() {
        return allDone;
    }

    /**
     * All items are recorded, verified and their evidence uploaded.
     */
    public boolean isAllDone() {
        return allDone && verifySuccess && evidenceSuccess;
    }

    public void setAllDone(boolean allDone) {
        this.allDone = allDone;
    }

    public boolean isVerifySuccess() {
        return verifySuccess;
    }

    public void setVerifySuccess(boolean verifySuccess) {
        this.verifySuccess = verifySuccess;
    }

    public boolean isEvidenceSuccess() {
        return evidenceSuccess;
    }

    public void setEvidenceSuccess(boolean evidenceSuccess) {
        this.evidenceSuccess = evidenceSuccess;
    }

    public void setLipMoving(boolean lipMoving) {
        this.lipMoving = lipMoving;
    }
}
