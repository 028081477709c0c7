/*
 * Lets the user sign in with a Weibo, Renren or QQ account, but only while the agreement checkbox
 * is selected. The checkbox starts out selected, and both checkbox views toggle that single view's
 * state. When a provider token is available, the matching logined method builds a
 * provider-prefixed uid and passes it, with the token details, to PostLoginTask. That task shows a
 * progress dialog and posts the data to the server off the UI thread. It then parses the JSON
 * reply on the UI thread, stores the user, and opens either MainActivity or RegInfoActivity
 * depending on the returned status.
 */
package com.quatetra.mimi.start_pages;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renn.rennsdk.AccessToken;
import com.quatetra.mimi.BaseLoginActivity;
import com.quatetra.mimi.MainActivity;
import com.quatetra.mimi.R;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseLoginActivity implements View.OnClickListener {
	public static final String LOG_TAG = "MIMI_LOGIN";
	View checkbox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Global.init(this);
		checkbox = findViewById(R.id.login_agreement_checkbox);
		checkbox.setOnClickListener(this);
		// Selected by default, so the login buttons work until the user unticks it.
		checkbox.setSelected(true);
		View v = findViewById(R.id.login_agreement_checkbox2);
		v.setOnClickListener(this);
		findViewById(R.id.login_agreement).setOnClickListener(this);
		findViewById(R.id.login_weibo).setOnClickListener(this);
		findViewById(R.id.login_renren).setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        Global.onPageStart(getClass().getSimpleName(), 0);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login_weibo:
			if (checkAgreement())loginWeibo();
			break;
		case R.id.login_renren:
			if (checkAgreement())loginRenren();
			break;
		case R.id.login_qq:
			if (checkAgreement())loginTencent();
			break;
		case R.id.login_agreement_checkbox:
		case R.id.login_agreement_checkbox2:
			// Both ids flip the first checkbox view; the second view keeps no state of its own.
			checkbox.setSelected(!checkbox.isSelected());
			break;
		case R.id.login_agreement:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://app.example/app-static/agreement.html"));
			startActivity(intent);
			break;
		}
	}
	
	boolean checkAgreement(){
		boolean res = checkbox.isSelected();
		if(!res){
			Toast.makeText(this, "请先勾选同意《觅觅服务协议》", Toast.LENGTH_SHORT).show();
		}
		return res;
	}
	
	protected void loginedWeibo(){
		// The uid gets a "w" prefix, and Weibo supplies no refresh token, so null is passed in its
		// place.
		new PostLoginTask("w" + BaseLoginActivity.gWeiboToken.uid, mWeiboAccessToken.getToken(), null, mWeiboAccessToken.getExpiresTime()).execute();
	}

	protected void loginedRenren(){
	    // Reads the Renren token and uid 100 ms later on the main thread instead of right away;
	    // macKey is sent as the refresh token and expiresIn as the expiry.
	    new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AccessToken renrenToken = rennClient.getAccessToken();
                new PostLoginTask("r" + rennClient.getUid(), renrenToken.accessToken, renrenToken.macKey, renrenToken.expiresIn).execute();
            }
        }, 100);
	}
	
	protected void loginedTencent(){
		// QQ logins use a "q" prefix on the openid.
		new PostLoginTask("q" + BaseLoginActivity.gTencentToken.openid, gTencentToken.token.getToken(), null, gTencentToken.token.getExpiresTime()).execute();

	}
	
	/**
	 * Carries one login attempt. onPreExecute shows the dialog, doInBackground stores the raw
	 * reply in response, and onPostExecute reads that field back on the UI thread.
	 */
	class PostLoginTask extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		String uid;
		String token;
		String refreshToken;
		long expired_time;
		public PostLoginTask(String _uid, String _token, String _refreshToken, long _expired_time) {
			uid = _uid;
			token = _token;
			refreshToken = _refreshToken;
			expired_time = _expired_time;
		}
		
		protected Void doInBackground(Void... params) {
			StringBuilder sb = new StringBuilder("https://api.example/v1/");
			sb.append("login_v3?");
			sb.append(Global.BASIC_URL_PARAM);
			// No server uid exists yet at this point, so the request identifies itself as
			// unlogged.
			sb.append("&MMUID=unlogin");
			sb.append("&uid=");
			sb.append(uid);
			// the tokens go encoded in the body of an HTTPS post, not in the URL
			String body = "access_token=" + Uri.encode(token) + "&refresh_token=" + Uri.encode(refreshToken)
					+ "&expired_time=" + expired_time;
	        Log.d(LOG_TAG, "Login: " + uid);
	        response = Utils.doJSONLPost(sb.toString(), body);
			return null;
		}
		String response;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在登录");
			// Any exception from showing the dialog is swallowed, so the request still runs
			// without a dialog.
			try{
				dialog.show(getSupportFragmentManager() , "dialog");
			}catch(Exception ex){}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				dialog.dismiss();
			}catch(Exception ex){}
			Log.d(LOG_TAG, "resp:" + response);
			JSONObject root = null;
			// An empty reply or one that is not valid JSON leaves root null and leads to the
			// generic error toast.
			if (!TextUtils.isEmpty(response)) {
				try{
					root = new JSONObject(response);
				}catch(JSONException e){}
			}
			if (root == null) {
				Toast.makeText(LoginActivity.this, "登录服务器错误, 请稍后重试", Toast.LENGTH_LONG).show();
			} else {
				try{
					int status = root.getInt("status");
					// Status 0 means the server refused the login; its "msg" text is shown, or a
					// default text if the field is absent.
					if (status == 0) {
						String err_msg = root.optString("msg", "登录失败");
						Toast.makeText(LoginActivity.this, err_msg, Toast.LENGTH_LONG).show();
					} else {
						String uid = root.getString("uid");
						// The whole reply is cached under the uid and also parsed into UserInfo
						// with Gson, so both copies come from the same JSON.
						Global.storeFile(uid, response);
						Global.setIntPref("login_status", status);
						Global.setStringPref("login_uid", uid);
						Gson gson = new Gson();
						Global.gUser = gson.fromJson(response, UserInfo.class);
						Global.gUid = uid;
						// The login screen closes for every nonzero status. Status 2 goes to
						// MainActivity and status 1 to RegInfoActivity; any other value just
						// closes the screen without starting anything.
						finish();
						if (status == 2) {
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
						} else if (status == 1) {
							startActivity(new Intent(LoginActivity.this, RegInfoActivity.class));
						}
					}
				}catch(JSONException e){	}
			}
			
		}
	}
}
