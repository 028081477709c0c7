// Stand-in for old JavaCV's FFmpeg grabber (com.googlecode.javacv.FFmpegFrameGrabber): hands the
// decoding on to org.bytedeco's FFmpegFrameGrabber and gives its frames in the old form, pictures
// as BGR IplImages and sound as 16-bit samples, interleaved by channel, in an array-backed buffer.
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class FFmpegFrameGrabber extends FrameGrabber {
    final org.bytedeco.javacv.FFmpegFrameGrabber grabber;

    public FFmpegFrameGrabber(File file) {
        grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(file);
        grabber.setSampleFormat(org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16);
    }

    public void setFormat(String format) {
        grabber.setFormat(format);
    }

    public int getSampleRate() {
        return grabber.getSampleRate();
    }

    public int getAudioChannels() {
        return grabber.getAudioChannels();
    }

    public void start() throws Exception {
        try {
            grabber.start();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception("start", e);
        }
    }

    public Frame grabFrame() throws Exception {
        org.bytedeco.javacv.Frame f;
        try {
            f = grabber.grab();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception("grab", e);
        }
        if (f == null)
            return null;
        // A new Frame and a new image are made for every grab here, and audio samples are copied
        // out; the library's grabber instead hands back the same Frame object each time, refilled
        // by the next grab.
        Frame out = new Frame();
        if (f.image != null) {
            ByteBuffer src = (ByteBuffer) f.image[0];
            out.image = opencv_core.IplImage.create(f.imageWidth, f.imageHeight, opencv_core.IPL_DEPTH_8U, 3);
            ByteBuffer dst = out.image.getByteBuffer();
            byte[] row = new byte[f.imageWidth * 3];
            for (int y = 0; y < f.imageHeight; y++) {
                src.position(y * f.imageStride);
                src.get(row);
                dst.put(row);
            }
        }
        if (f.samples != null) {
            ShortBuffer src = (ShortBuffer) f.samples[0];
            short[] samples = new short[src.remaining()];
            src.get(samples);
            out.samples = new Buffer[]{ShortBuffer.wrap(samples)};
        }
        return out;
    }

    public void stop() throws Exception {
        try {
            grabber.stop();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception("stop", e);
        }
    }

    public void release() throws Exception {
        try {
            grabber.release();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception("release", e);
        }
    }
}
