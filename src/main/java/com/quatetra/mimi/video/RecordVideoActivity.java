/*
 * Records camera preview frames and microphone sound into an MP4 through FFmpegFrameRecorder, then
 * plays the result on the same surface. Opening the surface opens the camera with this activity as
 * preview callback. cam_btn toggles startRecording and stopRecording plus playClip. Two writers
 * share the recorder field: onPreviewFrame on the camera callback and recordSound on its own
 * thread, each locking the recorder instance. stopRecording clears the field before locking, so
 * both writers see null and stop, and playback reopens the camera once the clip ends.
 */
package com.quatetra.mimi.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.mimi.R;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Records a short clip from the camera and microphone into CameraHelper's folder, as an .mp4 with
 * a same-named .jpg cover taken from its first frame, then plays it back. The clip's file Uri goes
 * back to the caller as RESULT_OK; cam_left picks an earlier clip instead.
 */
public class RecordVideoActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * Request code for PickVideoActivity, matched in onActivityResult.
	 */
	static final int REQUEST_PICK = 1;
	/**
	 * SAMPLE_RATE goes to both AudioRecord and the recorder so captured and encoded sound agree;
	 * frame timestamps come from the wall clock, so real spacing follows the camera.
	 */
	static final int FRAME_RATE = 15, SAMPLE_RATE = 16000;

	/**
	 * Set only while the surface exists and null after surfaceDestroyed, which the end-of-playback
	 * handler checks before reopening the camera.
	 */
	SurfaceHolder holder;
	Camera camera;
	/**
	 * Non-null exactly while recording; it is published only after start() succeeds, and both
	 * writers poll it.
	 */
	FFmpegFrameRecorder recorder;
	/**
	 * The latest clip, assigned even when start() then fails, which is why cam_right also checks
	 * that the file exists.
	 */
	File clip;
	/**
	 * Preview size captured at start, needed to read the raw NV21 buffers.
	 */
	int width, height;
	long startTime;
	/**
	 * Reset per recording so the first frame of each clip becomes its cover.
	 */
	boolean coverSaved;
	PlayVideoThread player;
	TextView camText;
	/** Turns the camera's NV21 frames into pictures for the recorder and the cover. */
	final AndroidFrameConverter converter = new AndroidFrameConverter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rec_video);
		((SurfaceViewW3H4) findViewById(R.id.surface)).getHolder().addCallback(this);
		camText = (TextView) findViewById(R.id.cam_text);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.cam_btn).setOnClickListener(this);
		findViewById(R.id.cam_left).setOnClickListener(this);
		findViewById(R.id.cam_right).setOnClickListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		stopRecording();
		stopPlayer();
		closeCamera();
		holder = null;
	}

	void openCamera() {
		camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		// the smallest preview keeps the clip small enough to upload whole
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		// Needs at least one supported size; the narrowest width wins and ties keep the first
		// seen, e.g. 1280x720, 640x480, 320x240 gives 320x240.
		Camera.Size size = sizes.get(0);
		for (Camera.Size s : sizes)
			if (s.width < size.width)
				size = s;
		params.setPreviewSize(size.width, size.height);
		camera.setParameters(params);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	void closeCamera() {
		if (camera != null) {
			// The callback is removed before release so no frame reaches onPreviewFrame for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	void stopPlayer() {
		if (player != null) {
			player.stopPlay();
			player = null;
		}
	}

	void startRecording() {
		// Playback draws on the same holder, and playClip closed the camera, so it may need
		// reopening.
		stopPlayer();
		if (camera == null)
			openCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		clip = new File(CameraHelper.getOutputFolder(), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4");
		// The last argument is the audio channel count: mono, matching CHANNEL_IN_MONO.
		FFmpegFrameRecorder r = new FFmpegFrameRecorder(clip, width, height, 1);
		r.setFormat("mp4");
		r.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		r.setFrameRate(FRAME_RATE);
		r.setSampleRate(SAMPLE_RATE);
		try {
			r.start();
		} catch (FFmpegFrameRecorder.Exception e) {
			Toast.makeText(this, "无法录制视频", Toast.LENGTH_SHORT).show();
			// recorder stays null, so frames and sound are ignored and the button still means
			// start.
			return;
		}
		// startTime and coverSaved are set before recorder is published, because onPreviewFrame
		// starts writing as soon as it sees a non-null recorder.
		startTime = System.currentTimeMillis();
		coverSaved = false;
		recorder = r;
		camText.setText("停止");
		// mic.read blocks, so sound is captured off the UI thread.
		new Thread() {
			public void run() {
				recordSound();
			}
		}.start();
	}

	/** Feeds the microphone to the recorder until recording stops. */
	void recordSound() {
		// The minimum is in bytes; halving it gives 16-bit samples, e.g. 1280 bytes is 640
		// samples, 40 ms at 16000 Hz.
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		short[] buf = new short[size / 2];
		mic.startRecording();
		try {
			// Re-reads the field each pass and ends once stopRecording clears it.
			for (FFmpegFrameRecorder r; (r = recorder) != null; ) {
				int n = mic.read(buf, 0, buf.length);
				if (n > 0)
					synchronized (r) {
						// Rechecked under the lock because stopRecording clears the field and then
						// stops the recorder under this same lock; samples read meanwhile are
						// dropped.
						if (recorder == r)
							r.recordSamples(ShortBuffer.wrap(buf, 0, n));
					}
			}
		} catch (FFmpegFrameRecorder.Exception e) {
		}
		mic.stop();
		mic.release();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Local copy so the null check and the writes use one recorder.
		FFmpegFrameRecorder r = recorder;
		if (r == null)
			return;
		Frame frame = converter.convert(data, width, height);
		if (!coverSaved) {
			// Set before writing so a failed cover is not retried on later frames.
			coverSaved = true;
			try {
				// Same name with .jpg, the pairing CameraHelper.deleteVideo relies on.
				FileOutputStream out = new FileOutputStream(clip.getPath().replace(".mp4", ".jpg"));
				converter.convert(frame).compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
			}
		}
		try {
			synchronized (r) {
				// Microseconds since start: a frame 1500 ms in gets 1,500,000.
				r.setTimestamp(1000 * (System.currentTimeMillis() - startTime));
				r.record(frame);
			}
		} catch (FFmpegFrameRecorder.Exception e) {
		}
	}

	void stopRecording() {
		FFmpegFrameRecorder r = recorder;
		if (r == null)
			return;
		// Cleared before locking so both writers stop handing over data; the lock then waits for
		// any write in progress.
		recorder = null;
		synchronized (r) {
			try {
				r.stop();
				r.release();
			} catch (FFmpegFrameRecorder.Exception e) {
			}
		}
	}

	/** Plays the new clip on the surface; the camera lets go of it until the clip ends. */
	void playClip() {
		// The camera lets go of the surface so the player can draw on it.
		closeCamera();
		player = new PlayVideoThread(this, clip, holder);
		player.setCallbackHandler(new PlayVideoCallbackHandler() {
			public void onFinished() {
				camText.setText("重录");
				// Reopens only if the surface still exists, no new recording began and the camera
				// is not already open.
				if (holder != null && recorder == null && camera == null)
					openCamera();
			}

			public void onVideoPlayProgressUpdate(int progress) {
			}
		});
		player.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.cam_btn:
			if (recorder == null)
				startRecording();
			else {
				stopRecording();
				playClip();
			}
			break;
		case R.id.cam_left:
			startActivityForResult(new Intent(this, PickVideoActivity.class), REQUEST_PICK);
			break;
		case R.id.cam_right:
			// Hands back only a finished clip: not recording and the file exists.
			if (recorder == null && clip != null && clip.exists()) {
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
				finish();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
			// The picked clip goes straight back to this activity's caller.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same teardown as surfaceDestroyed; each step returns at once when its field is already
		// null, so running both does nothing twice.
		stopRecording();
		stopPlayer();
		closeCamera();
	}
}
