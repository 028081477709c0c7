/*
 * Keeps one shared player whose fields hold the current request's clip and button. start cancels
 * any running PlayTask and then starts a new one, unless the same button was loading or playing,
 * in which case the tap acts as a stop. The task fetches or takes the bytes, decodes them off the
 * UI thread and streams the PCM to an AudioTrack. Its callbacks change status only while it is
 * still the current task, so a cancelled task cannot overwrite a newer one's state.
 */
package com.quatetra.mimi.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.quatetra.mimi.widget.AudioButton;

import java.util.Arrays;

/**
 * Plays one voice clip at a time, from the server or from memory. A clip is the recorder's format:
 * an 80-byte header whose byte 72 is the frame size, then wide-band Speex frames. The button that
 * started it is told 1 loading, 2 playing, 3 failed, 0 idle; tapping the playing clip stops it.
 */
public class AudioPlayer {
    public static final int IDLE = 0, LOADING = 1, PLAYING = 2, FAILED = 3;

    static AudioPlayer instance;

    String url;
    byte[] data;
    int status = IDLE;
    AudioButton button;
    PlayTask task;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null)
            instance = new AudioPlayer();
        return instance;
    }

    /**
     * Status is tracked per current URL: any other URL, and any query while a clip from memory
     * plays (url is null then), reads as idle.
     */
    public int getStatus(String url) {
        return url != null && url.equals(this.url) ? status : IDLE;
    }

    public void play(AudioButton btn, String url) {
        start(btn, url, null);
    }

    public void play(AudioButton btn, byte[] data) {
        start(btn, null, data);
    }

    void start(AudioButton btn, String url, byte[] data) {
        // This is computed before cancelling, because setStatus(IDLE) below would make it false.
        boolean same = btn == button && (status == LOADING || status == PLAYING);
        if (task != null) {
            task.cancel(false);
            setStatus(IDLE);
        }
        if (same)
            return;
        button = btn;
        this.url = url;
        this.data = data;
        setStatus(LOADING);
        task = new PlayTask();
        task.execute();
    }

    void setStatus(int s) {
        status = s;
        if (button != null)
            button.setStatus(s);
    }

    /** The PCM samples of a clip, or null if it is not one. */
    static short[] decode(byte[] clip) {
        // A clip needs the whole 80-byte header and a positive frame size. Byte 72 is signed, so
        // sizes above 127 read as negative and are rejected.
        if (clip == null || clip.length < 80 || clip[72] <= 0)
            return null;
        int frame = clip[72];
        SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
        short[] pcm = new short[0];
        try {
            // Only whole frames are decoded: with a frame size of 70 in a 300-byte clip, the
            // frames at 80, 150 and 220 are decoded and the last 10 bytes are ignored.
            for (int at = 80; at + frame <= clip.length; at += frame) {
                short[] samples = decoder.decode(Arrays.copyOfRange(clip, at, at + frame));
                int n = pcm.length;
                pcm = Arrays.copyOf(pcm, n + samples.length);
                System.arraycopy(samples, 0, pcm, n, samples.length);
            }
        } catch (Exception e) {
            return null;
        }
        return pcm;
    }

    class PlayTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            short[] pcm = decode(url != null ? Utils.request(url, null, null) : data);
            if (pcm == null)
                return false;
            publishProgress();
            // Each 16-bit sample takes 2 bytes, so the buffer holds the whole clip whenever that
            // is larger than the device minimum.
            int size = Math.max(pcm.length * 2, AudioTrack.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
            // 1600 samples is 0.1 s at 16000 Hz, and isCancelled is checked between chunks, so a
            // stop takes effect within about one chunk.
            for (int at = 0; at < pcm.length && !isCancelled(); at += 1600)
                track.write(pcm, at, Math.min(1600, pcm.length - at));
            track.stop();
            track.release();
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (task == this)
                setStatus(PLAYING);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (task == this) {
                task = null;
                setStatus(ok ? IDLE : FAILED);
            }
        }
    }
}
