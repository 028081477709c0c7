/*
 * Hosts a RoomFragment for one user and receives share results from the Weibo client. onCreate
 * sets up the share API first, then builds the fragment from either a full UserInfo extra or an id
 * and name pair, adding it only on a fresh start. When the Weibo client returns to this activity,
 * onNewIntent passes the intent to the SDK, which then calls onResponse.
 */
package com.quatetra.mimi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.umeng.analytics.MobclickAgent;

public class RoomActivity extends FragmentActivity implements IWeiboHandler.Response {
	public static final String EXTRA_USER_ID = "extra_user_id";
	public static final String EXTRA_USER_NAME = "extra_user_name";
	public static final String EXTRA_USER = "extra_user";
	
	public IWeiboShareAPI mWeiboShareAPI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);

        // 创建微博 SDK 接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        // 未安装微博客户端时，监听客户端下载被取消
        if(!mWeiboShareAPI.isWeiboAppInstalled()){
            // This listener is registered only when the client is not installed, so a cancelled
            // client download shows a toast.
            mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
				@Override
				public void onCancel() {
					Toast.makeText(RoomActivity.this, "微博客户端下载被取消", Toast.LENGTH_SHORT).show();
					
				}
            });
        }
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		UserInfo user = (UserInfo) getIntent().getSerializableExtra(EXTRA_USER);
		RoomFragment newFragment = null;
		// A UserInfo extra takes precedence. Otherwise the id and name extras are used, and
		// getStringExtra yields null for either one the caller left out.
		if (user != null) {
			newFragment = RoomFragment.newInstance(user);
		} else {
			newFragment = RoomFragment.newInstance(getIntent().getStringExtra(EXTRA_USER_ID), getIntent().getStringExtra(EXTRA_USER_NAME));
		}
		// a recreated activity gets its fragment back from the fragment manager
		if (savedInstanceState == null)
			ft.add(R.id.room, newFragment);
		// The commit goes ahead even if state was already saved, accepting that this transaction
		// may be lost on restore.
		ft.commitAllowingStateLoss();
		Global.onEvent(this, "clk_others_room");
	}
	
    public void onResume(){
    	super.onResume();
		MobclickAgent.onResume(this);
    }

    public void onPause(){
    	super.onPause();
		MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    // 微博 SDK Response 处理

	@Override
	public void onResponse(BaseResponse baseResp) {
        // Every listed result code is accepted with no action, so success, cancel and failure all
        // leave the screen unchanged.
        switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			break;
		}
	}

}
