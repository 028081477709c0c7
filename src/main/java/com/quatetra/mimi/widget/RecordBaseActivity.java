/*
 * Base activity for hold-to-talk voice messages: a subclass sets recordView, registers this as the
 * touch listener of its record button and overrides sendAudio. Pressing starts an AsyncTask that
 * opens the microphone on the UI thread, then in the background reads 16 kHz mono PCM frames,
 * Speex-encodes them and appends them after a fixed header in memory. Releasing stops the recorder
 * and clears isRecording, which ends the read loop; onPostExecute releases the recorder and passes
 * the bytes and whole seconds to sendAudio unless the finger left the button.
 */
package com.quatetra.mimi.widget;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;
import com.quatetra.mimi.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 录音模板 Activity
 */
public class RecordBaseActivity extends FragmentActivity  implements OnTouchListener {
	public static final String TAG = "MIMI_RECORDER";

	AudioRecord recorder = null;
	SpeexEncoder encoder = null;
	boolean isRecording = false;
	public View recordView = null;
	long startTime;
	long endTime;
	boolean outOfButton = false;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				outOfButton = false;
				new ReadAudioTask().execute();
				break;
			case MotionEvent.ACTION_MOVE:
				// Only the vertical position counts; the feedback image is swapped once per
				// crossing of the button's top or bottom edge.
				if (event.getY() < 0 || event.getY() > v.getHeight()) {
					if (!outOfButton) {
						outOfButton = true;
						updateRecordView();
					}
				} else {
					if (outOfButton) {
						outOfButton = false;
						updateRecordView();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (event.getY() < 0 || event.getY() > v.getHeight()) {
					outOfButton = true;
				}
				// The recorder exists here because execute ran onPreExecute synchronously on
				// ACTION_DOWN.
				recorder.stop();
				isRecording = false;
				break;
		}
		return true;
	}

	class ReadAudioTask extends AsyncTask<Void, Void, Void> {
		ByteArrayOutputStream bos;
		byte[] data = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			recordView.setVisibility(View.VISIBLE);
			updateRecordView();
			// Sample rate 16000 Hz with a 16000-byte buffer, which holds half a second of 16-bit
			// mono audio.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					16000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					16000);
			startTime = System.currentTimeMillis();
			recorder.startRecording();
			isRecording = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			encoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, 3);
			// 320 samples are 20 ms at 16 kHz, one wide-band Speex frame.
			short[] audioData = new short[320];
			bos = new ByteArrayOutputStream();
			// 80-byte header, byte 72 marks the stream format
			byte[] header = new byte[80];
			Arrays.fill(header, (byte) 0);
			header[72] = 25;
			bos.write(header, 0, 80);

			while (isRecording) {
				int size = recorder.read(audioData, 0, 320);
				// A short or failed read, as after stop, also ends the loop.
				if (size != 320)
					break;
				byte[] encoded = encoder.encode(audioData);
				try {
					bos.write(encoded);
				} catch (IOException e) {
				}
			}
			if (bos != null) {
				try {
					data = bos.toByteArray();
					bos.close();
				} catch (IOException e) {
				}
			}
			encoder = null;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			endTime = System.currentTimeMillis();
			recordView.setVisibility(View.GONE);
			recorder.stop();
			recorder.release();
			if(!outOfButton){
				// Duration truncates to whole seconds: 2900 ms sends 2.
				sendAudio(data, (int) ((endTime - startTime) / 1000));
			}
		}
	}

	/**
	 * 更新录音的界面内容
	 */
	void updateRecordView() {
		if (outOfButton) {
			recordView.setBackgroundResource(R.drawable.record_cancel);
		} else {
			recordView.setBackgroundResource(R.drawable.audio_recording);

			Drawable dr = recordView.getBackground();
			if (dr instanceof AnimationDrawable) {
				AnimationDrawable ad = (AnimationDrawable) dr;
				ad.start();
			}
		}
	}

	/**
	 * 发送录音
	 */
	protected void sendAudio(byte[] data, int time){}
}
