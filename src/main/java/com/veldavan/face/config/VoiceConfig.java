/*
 * Wraps the recording settings in a Serializable holder so that WishActivity can read them from
 * its "voiceConfig" Intent extra. getColl returns null until setColl is called.
 */
package com.veldavan.face.config;

import java.io.Serializable;

public class VoiceConfig implements Serializable {

    private Coll coll;

    public Coll getColl() {
        return coll;
    }

    public void setColl(Coll coll) {
        this.coll = coll;
    }

    /**
     * Recording settings; minTime and maxTime are seconds.
     */
    public static class Coll implements Serializable {
        public int channelNum;
        public int sampleFreq;
        public int sampleBit;
        public int minDb;
        public int minTime;
        public int maxTime;
    }
}
