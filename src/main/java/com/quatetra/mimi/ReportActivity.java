/*
 * Lets the user submit a complaint about another user, who is passed in the launching intent, and
 * returns RESULT_OK to the caller on success. onCreate needs a serialized UserInfo under
 * EXTRA_USER and finishes at once without one. Otherwise it loads the avatar through a Volley
 * queue that it owns and stops in onDestroy. Tapping done runs PostTask, which shows a progress
 * dialog, sends the text on a background thread and judges success by a substring in the reply.
 */
package com.quatetra.mimi;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.AvatarView;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.umeng.analytics.MobclickAgent;

public class ReportActivity extends FragmentActivity implements View.OnClickListener {
	public static final String EXTRA_USER = "extra_user";
	
	UserInfo mUser = null;
	EditText edit = null;
	RequestQueue mQueue = null;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_report);
		
		// Without a user, finish is called but onCreate still returns; the else branch is skipped,
		// so no click listeners are wired.
		mUser = (UserInfo) getIntent().getSerializableExtra(EXTRA_USER);
		if(mUser == null) {
			Toast.makeText(this, "传递参数错误", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			AvatarView av = (AvatarView) findViewById(R.id.avatar);
			if(!TextUtils.isEmpty(mUser.thumbnail_avatar)) {
				// The queue is created only when there is an avatar URL, which is why onDestroy
				// checks it for null before stopping it.
				mQueue = Volley.newRequestQueue(this);
				ImageLoader mVolleyImageLoader = new ImageLoader(mQueue, Global.gImageDiscCache);
				// The default avatar shows both while the image loads and if loading fails.
				mVolleyImageLoader.get(mUser.thumbnail_avatar, ImageLoader.getImageListener(av, R.drawable.default_avatar, R.drawable.default_avatar));
			}
			
	        View v = findViewById(R.id.title_back);
	        v.setOnClickListener(this);
	        findViewById(R.id.done).setOnClickListener(this);
	        
			edit = (EditText) findViewById(R.id.text);
		}
	}
	
    public void onResume(){
    	super.onResume();
        Global.onPageStart(getClass().getSimpleName(), 0);
		MobclickAgent.onResume(this);
    }

    public void onPause(){
    	super.onPause();
        Global.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mQueue != null)
    		mQueue.stop();
    }

	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.done:
			// A new task is made on each tap because an AsyncTask instance can execute only once.
			new PostTask().execute();
			break;
		}
	}

	class PostTask extends AsyncTask<Void, Void, Void> {

		ProgressDialogFragment dialog = null;
		String res = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread. The free text is URI-encoded so spaces, ampersands and
			// non-ASCII characters cannot break the query, while the ids are concatenated as they
			// are. The reply is kept in res for onPostExecute.
			res = Utils.getUrl("http://api.example/v1/user/complaint?"
					+ Global.BASIC_URL_PARAM + "&tuid=" +mUser.uid + "&uid=" + Global.gUid + "&text=" + Uri.encode(edit.getText().toString()));
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog is showing before the
			// request starts.
			dialog = ProgressDialogFragment.newInstance("正在提交");
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Only a reply containing this literal text counts as success. A null reply or any
			// other body shows the failure toast and leaves the screen open for another try.
			if(res != null && res.contains("request success")) {
				Toast.makeText(ReportActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(ReportActivity.this, "提交失败, 请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
