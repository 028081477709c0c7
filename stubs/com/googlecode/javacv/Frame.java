// Stand-in for old JavaCV's frame (com.googlecode.javacv.Frame): a BGR picture and/or audio
// samples (16-bit, interleaved by channel, in samples[0]).
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.nio.Buffer;

public class Frame {
    public opencv_core.IplImage image;
    public Buffer[] samples;
}
