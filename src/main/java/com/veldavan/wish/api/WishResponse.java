package com.veldavan.wish.api;

import com.veldavan.voice.api.VoiceResponse;

/**
 * An item recorded with screen evidence.
 */
public class WishResponse extends VoiceResponse {

    /**
     * The path of the item's screen video (.mp4).
     */
    public String evidenceContent;
}
