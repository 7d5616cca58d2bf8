/*
 * Collects the file ids that are sent for server validation. Each setter returns this so that
 * calls chain. Fields that are never set stay null. FaceShowPresenter sets only the face image id,
 * built as "/" + bucket + "/" + name.
 */
package com.veldavan.face.network.request;

import java.util.List;

/**
 * The ids ("/bucket/name") of the uploaded files that the verifier checks.
 */
public class ValidateParams {

    private String faceImageFileId;
    private List<String> voiceAudioFileIds;
    private List<String> screenVideoFileIds;

    public ValidateParams setFaceImageFileId(String faceImageFileId) {
        this.faceImageFileId = faceImageFileId;
        return this;
    }

    public ValidateParams setVoiceAudioFileIds(List<String> voiceAudioFileIds) {
        this.voiceAudioFileIds = voiceAudioFileIds;
        return this;
    }

    public ValidateParams setScreenVideoFileIds(List<String> screenVideoFileIds) {
        this.screenVideoFileIds = screenVideoFileIds;
        return this;
    }

    public String getFaceImageFileId() {
        return faceImageFileId;
    }

    public List<String> getVoiceAudioFileIds() {
        return voiceAudioFileIds;
    }

    public List<String> getScreenVideoFileIds() {
        return screenVideoFileIds;
    }
}
