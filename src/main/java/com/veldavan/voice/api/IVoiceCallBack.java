/*
 * Receives VoiceFacade's answer for a record; the answer arrives on the recording thread.
 */
package com.veldavan.voice.api;

public interface IVoiceCallBack {

    void onVoiceResponse(VoiceResponse response);
}
