/*
 * Starts one of three SDK sign-in flows. When a flow succeeds, the account is recorded and the
 * matching empty hook is called, for a subclass to override. onCreate must run first: it sets up
 * rennClient and loads the saved QQ token, which loginTencent later fills in and persists.
 * Cancellations and errors are ignored, so no hook fires for them.
 */
package com.quatetra.mimi;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quatetra.mimi.utils.TencentOauth2AccessToken;
import com.renn.rennsdk.RennClient;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Signs in through Weibo, Renren or QQ. Each SDK's success ends in loginedWeibo, loginedRenren or
 * loginedTencent, with the account in gWeiboToken and mWeiboAccessToken, rennClient or gTencentToken.
 */
public class BaseLoginActivity extends FragmentActivity {
	public static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";

	/**
	 * These are static, so the tokens outlive this screen and other code can read them after it
	 * finishes. gWeiboToken stays null until a Weibo login succeeds.
	 */
	public static TencentOauth2AccessToken gWeiboToken;
	public static TencentOauth2AccessToken gTencentToken;
	protected Oauth2AccessToken mWeiboAccessToken;
	protected RennClient rennClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rennClient = RennClient.getInstance(this);
		gTencentToken = new TencentOauth2AccessToken();
		gTencentToken.readAccessToken(this);
	}

	protected void loginWeibo() {
		new SsoHandler(this).authorize(new WeiboAuthListener() {
			public void onComplete(Bundle values) {
				mWeiboAccessToken = Oauth2AccessToken.parseAccessToken(values);
				// If the parsed token is not valid, the flow ends here: gWeiboToken is not
				// replaced and loginedWeibo is not called.
				if (mWeiboAccessToken.isSessionValid()) {
					gWeiboToken = new TencentOauth2AccessToken();
					gWeiboToken.uid = mWeiboAccessToken.getUid();
					gWeiboToken.token = mWeiboAccessToken;
					loginedWeibo();
				}
			}

			public void onCancel() {
			}
		});
	}

	protected void loginRenren() {
		rennClient.setLoginListener(new RennClient.LoginListener() {
			public void onLoginSuccess() {
				loginedRenren();
			}

			public void onLoginCanceled() {
			}
		});
		rennClient.login(this);
	}

	protected void loginTencent() {
		Tencent.createInstance(TENCENT_APP_ID, this).login(this, "all", new IUiListener() {
			public void onComplete(Object response) {
				JSONObject json = (JSONObject) response;
				gTencentToken.openid = json.optString("openid");
				gTencentToken.expires_in = json.optString("expires_in");
				gTencentToken.token.setToken(json.optString("access_token"));
				// The expiry is an absolute time: now plus expires_in seconds in milliseconds, so
				// "7776000" gives now + 7776000000 ms, or 90 days. It is saved before the hook
				// runs, so a later onCreate reads it back through readAccessToken.
				gTencentToken.token.setExpiresTime(System.currentTimeMillis() + json.optLong("expires_in") * 1000);
				gTencentToken.keepAccessToken(BaseLoginActivity.this);
				loginedTencent();
			}

			public void onError(UiError error) {
			}

			public void onCancel() {
			}
		});
	}

	protected void loginedWeibo() {
	}

	protected void loginedRenren() {
	}

	protected void loginedTencent() {
	}
}
