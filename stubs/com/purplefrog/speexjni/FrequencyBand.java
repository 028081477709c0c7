// Stand-in for speexjni's band (com.purplefrog.speexjni.FrequencyBand); the ordinal is the Speex
// mode number.
package com.purplefrog.speexjni;

public enum FrequencyBand {
    NARROW_BAND(8000), WIDE_BAND(16000), ULTRA_WIDE_BAND(32000);

    public final int sampleRate;

    FrequencyBand(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
