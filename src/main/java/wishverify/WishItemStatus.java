package wishverify;

/**
 * The state of the item being recorded.
 */
public class WishItemStatus {

    /**
     * Set when the face was lost past the first item or while recording: the reset shows Z7012.
     */
    public boolean needErrorReset = false;
    public boolean screenGranted = false;
    /**
     * When lip movement was first seen in this item; 0 or less when not yet.
     */
    public long lipMovementTime = 0L;
    public int faceId = -1;
    public boolean recording = false;
    public boolean recordEnd = false;
    public boolean itemFinished = false;
    /**
     * The recorder can take an item: at once in voice mode, once the screen is granted otherwise.
     */
    public boolean evidenceReady = false;
    public boolean screenRecordStopped = false;

    /**
     * Clears the item's recording state; needErrorReset, faceId, screenGranted and evidenceReady
     * stay.
     */
    public void reset() {
        lipMovementTime = 0L;
        recording = false;
        recordEnd = false;
        itemFinished = false;
        screenRecordStopped = false;
    }

    public void markLipMoving() {
        lipMovementTime = System.currentTimeMillis();
    }

    public void onRecordStart() {
        screenRecordStopped = false;
    }

    public void onRecordEnd() {
        recording = false;
        recordEnd = true;
    }

    public boolean canSaveEvidence() {
        return screenGranted && evidenceReady;
    }
}
