// Stand-in for old JavaCV's OpenCV core binding (com.googlecode.javacv.cpp.opencv_core): an
// IplImage here is 8-bit pixels with interleaved channels in a plain byte buffer.
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {
    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        final int width, height, channels;
        final ByteBuffer buffer;

        IplImage(int width, int height, int channels) {
            this.width = width;
            this.height = height;
            this.channels = channels;
            buffer = ByteBuffer.allocate(width * height * channels);
        }

        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage(width, height, channels);
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public ByteBuffer getByteBuffer() {
            buffer.rewind();
            return buffer;
        }
    }
}
