// Stand-in for old JavaCV's OpenCV image processing binding
// (com.googlecode.javacv.cpp.opencv_imgproc): the colour conversion the app asks for, done here.
package com.googlecode.javacv.cpp;

public class opencv_imgproc {
    public static final int CV_BGR2RGBA = 2;

    /** Converts 3-channel BGR pixels to 4-channel RGBA with full alpha (CV_BGR2RGBA). */
    public static void cvCvtColor(opencv_core.IplImage src, opencv_core.IplImage dst, int code) {
        if (code != CV_BGR2RGBA)
            throw new IllegalArgumentException("conversion " + code);
        byte[] in = src.buffer.array();
        byte[] out = dst.buffer.array();
        for (int s = 0, d = 0; d < out.length; s += 3, d += 4) {
            out[d] = in[s + 2];
            out[d + 1] = in[s + 1];
            out[d + 2] = in[s];
            out[d + 3] = (byte) 255;
        }
    }
}
