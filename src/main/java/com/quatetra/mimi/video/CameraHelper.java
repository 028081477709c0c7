package com.quatetra.mimi.video;

import android.os.Environment;

import java.io.File;

/**
 * Where recorded clips live: each .mp4 with a same-named .jpg cover beside it.
 */
public class CameraHelper {

	public static File getOutputFolder() {
		File dir = new File(Environment.getExternalStorageDirectory(), "mimi/video");
		dir.mkdirs();
		return dir;
	}

	/** Deletes the clip and its cover. */
	public static void deleteVideo(File mp4) {
		mp4.delete();
		new File(mp4.getPath().replace(".mp4", ".jpg")).delete();
	}
}
