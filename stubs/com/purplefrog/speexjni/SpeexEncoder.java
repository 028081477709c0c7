// Stand-in for speexjni's encoder (com.purplefrog.speexjni.SpeexEncoder), whose native library
// cannot be had here: it hands each frame on to JSpeex, the pure Java Speex codec.
package com.purplefrog.speexjni;

public class SpeexEncoder {
    final org.xiph.speex.SpeexEncoder encoder = new org.xiph.speex.SpeexEncoder();

    public SpeexEncoder(FrequencyBand band, int quality) {
        encoder.init(band.ordinal(), quality, band.sampleRate, 1);
    }

    /** Encodes one frame of samples (320 for wide band). */
    public byte[] encode(short[] samples) {
        encoder.processData(samples, 0, samples.length);
        byte[] out = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(out, 0);
        return out;
    }
}
