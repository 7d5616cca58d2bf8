package wishverify;

public interface EvidenceRecorder {

    /**
     * Ends the item's recording; its result is answered to the presenter.
     */
    void stopRecord();
}
