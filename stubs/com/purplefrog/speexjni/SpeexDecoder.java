// Stand-in for speexjni's decoder (com.purplefrog.speexjni.SpeexDecoder), whose native library
// cannot be had here: it hands each frame on to JSpeex, the pure Java Speex codec.
package com.purplefrog.speexjni;

import java.io.StreamCorruptedException;

public class SpeexDecoder {
    final org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();

    public SpeexDecoder(FrequencyBand band) {
        decoder.init(band.ordinal(), band.sampleRate, 1, false);
    }

    /** Decodes one encoded frame into its samples. */
    public short[] decode(byte[] frame) throws StreamCorruptedException {
        decoder.processData(frame, 0, frame.length);
        short[] out = new short[decoder.getProcessedDataByteSize() / 2];
        decoder.getProcessedData(out, 0);
        return out;
    }
}
