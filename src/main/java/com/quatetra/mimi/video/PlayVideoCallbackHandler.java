/*
 * Turns messages into callbacks on the handler's thread: EVT_FINISHED calls onFinished, and
 * EVT_PROGRESS_UPDATE passes arg1 to onVideoPlayProgressUpdate. Any other code is ignored.
 */
package com.quatetra.mimi.video;

import android.os.Handler;
import android.os.Message;

public abstract class PlayVideoCallbackHandler extends Handler{
	public static final int EVT_FINISHED = 1, EVT_PROGRESS_UPDATE = 2;
	
	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case EVT_FINISHED:
			onFinished();
			break;
		case EVT_PROGRESS_UPDATE:
			onVideoPlayProgressUpdate(msg.arg1);
			break;
		}
	}
	
	public abstract void onFinished();
	public abstract void onVideoPlayProgressUpdate(int progress);
	
}
