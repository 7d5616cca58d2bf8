package com.veldavan.voice.api;

/**
 * The answer to one record: reason is "Z7000" when the voice was loud enough.
 */
public class VoiceResponse {

    public String reason;
    public String msg;
    /**
     * The path of the recorded .wav.
     */
    public String voiceContent;
    /**
     * The record's length in milliseconds.
     */
    public long duration;
}
