/*
 * Decodes an mp4 file on its own thread with FFmpegFrameGrabber. Audio samples go to an
 * AudioTrack, and video frames are converted from BGR to RGBA and scaled onto the canvas of the
 * given SurfaceHolder. Other threads control it through pausePlay, resumePlay and stopPlay, and
 * while paused the loop waits on this object's monitor. Once the file ends or stopPlay takes
 * effect, the grabber and the track are released and EVT_FINISHED is sent to the handler, if one
 * is set.
 */
package com.quatetra.mimi.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.view.SurfaceHolder;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.Frame;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;

import java.io.File;
import java.nio.Buffer;
import java.nio.ShortBuffer;

public class PlayVideoThread extends Thread {
	
	FFmpegFrameGrabber mGrabber;
	/**
	 * Set from other threads; the pause wait reads them under the monitor that resumePlay and
	 * stopPlay notify.
	 */
	boolean pause = false, playing = true;
	/**
	 * The last decoded image; it is null for frames that carry only audio.
	 */
	opencv_core.IplImage captured_frame = null;
	
	PlayVideoCallbackHandler mCallbackHandler = null;
	
	SurfaceHolder mHolder;
	Context mContext;
	
	public PlayVideoThread(Context context, File videoFile, SurfaceHolder holder){
		mContext = context;
		mHolder = holder;
		mGrabber = new FFmpegFrameGrabber(videoFile);
		mGrabber.setFormat("mp4");
	}
	
	/**
	 * Read once, after playback ends; if it is still null then, no finish message is sent.
	 */
	public void setCallbackHandler(PlayVideoCallbackHandler handler){
		mCallbackHandler = handler;
	}
	
	@Override
	public void run(){
		super.run();
		AudioTrack mAudioTrack = null;
		try{
			mGrabber.start();
			int sampleRate = mGrabber.getSampleRate();
			// 16-bit PCM at the file's sample rate and channels with the minimum buffer; in stream
			// mode, write blocks until its data is queued. A file with no sound (rate 0) gets no track.
			int channels = mGrabber.getAudioChannels() > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			if(sampleRate > 0){
				int mAudioMinBufSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, mAudioMinBufSize, AudioTrack.MODE_STREAM);
				mAudioTrack.play();
			}
			
			int i = 0, j = 0;
			Rect destinationRect = null, srcRect = null;
			// Each pass handles one grabbed frame, which may hold audio samples, an image, or
			// both.
			while(playing){
				synchronized (this) {
					// Checking playing inside the wait lets stopPlay end a pause straight away.
					while(pause && playing){
						try{wait();}catch(InterruptedException e){}
					}
				}
				if(!playing){
					break;
				}
				Frame f = mGrabber.grabFrame();
				// A null frame means the end of the file and ends playback normally.
				if(f == null){
					break;
				}
				captured_frame = f.image;
				
				Log.e("Test", "i:" + i++);
				if(mAudioTrack != null && f.samples != null && f.samples.length > 0){
					Log.e("Test", "has audio:" + f.samples.length);
					Buffer buf = f.samples[0];
					if(buf != null){
						// Only array-backed buffers are written. They are cast to ShortBuffer to
						// match the 16-bit track, and only the first sample buffer is played.
						if(buf.hasArray()){
							ShortBuffer shortBuf = (ShortBuffer) buf;
							short[] sh = shortBuf.array();
							Log.e("Test", "buf:" + f.samples.length + " sh:" + sh.length);
							mAudioTrack.write(sh, 0, sh.length);
						}
					}
				}

				if(captured_frame != null){
					Log.e("Test", "has video:" + j++);
					// A new 4-channel 8-bit image is made for each frame to hold the RGBA bytes
					// that copyPixelsFromBuffer reads into the ARGB_8888 bitmap.
					opencv_core.IplImage frame = opencv_core.IplImage.create(captured_frame.width(), captured_frame.height(), opencv_core.IPL_DEPTH_8U, 4);
					opencv_imgproc.cvCvtColor(captured_frame, frame, opencv_imgproc.CV_BGR2RGBA);
					
					Bitmap bm = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
					bm.copyPixelsFromBuffer(frame.getByteBuffer());
					
					Canvas c = null;
					// Both rectangles are sized once, from the first frame and the first canvas,
					// and reused for every later frame.
					if(srcRect == null){
						srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
					}
					try{
						// null while the surface is not ready; the frame is then dropped
						c = mHolder.lockCanvas(null);
						if(c != null) synchronized (mHolder) {
							if(destinationRect == null){
								destinationRect = new Rect(0, 0, c.getWidth(), c.getHeight());
							}
							c.drawBitmap(bm, srcRect, destinationRect, null);
						}
						// The bitmap is recycled after each frame, including when no canvas was
						// available.
						bm.recycle();
					}
					finally{
						if(c != null){
							mHolder.unlockCanvasAndPost(c);
						}
					}
				}
			}
		}catch(FrameGrabber.Exception e){
			// a grabber error ends playback without the finished callback
			return;
		}finally{
			// Errors from stop and release are swallowed so the audio track is still stopped and
			// released.
			try{
				mGrabber.stop();
			}catch(FrameGrabber.Exception ex){}
			try{
				mGrabber.release();
			}catch(FrameGrabber.Exception ex){}
			if(mAudioTrack != null){
				mAudioTrack.stop();
				mAudioTrack.release();
			}
		}
		if(mCallbackHandler != null){
			mCallbackHandler.sendEmptyMessage(PlayVideoCallbackHandler.EVT_FINISHED);
		}
	}
	
	/**
	 * Takes effect at the start of the next pass; no notify is needed because nothing waits for
	 * pause to become true.
	 */
	public void pausePlay(){
		pause = true;
	}
	
	public synchronized void resumePlay(){
		pause = false;
		notify();
	}
	
	/**
	 * The loop exits before grabbing another frame, then cleanup runs and the finish message
	 * follows.
	 */
	public synchronized void stopPlay(){
		playing = false;
		notify();
	}
}
