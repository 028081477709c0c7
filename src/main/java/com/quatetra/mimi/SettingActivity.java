/*
 * Routes each settings row to an action: opening another screen, starting feedback with the user's
 * id attached, logging out, or running a manual update check. The update check turns off the
 * update library's automatic popup and registers this activity as listener. The result then
 * arrives in onUpdateReturned, which closes the progress dialog and shows the update dialog or a
 * toast. onDestroy resets the listener to null and auto-popup to true. MsgHandler shows a
 * message's string as a toast without holding the activity.
 */
package com.quatetra.mimi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends FragmentActivity implements View.OnClickListener, UmengUpdateListener {

	ProgressDialogFragment update_dialog = null;
	MsgHandler mHandler = null;
	
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);

        mHandler = new MsgHandler(this);
        
        View v = findViewById(R.id.about);
        v.setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(this);
        v = findViewById(R.id.girl_rights);
        v.setOnClickListener(this);
        // Global.gUser and its gender must be set before this screen opens. Any gender other than
        // M, ignoring case, keeps the row visible.
        if(Global.gUser.gender.equalsIgnoreCase("M")){ // 对于男性，隐藏女生福利
        	v.setVisibility(View.GONE);
        }
        findViewById(R.id.rec_app).setOnClickListener(this);
        findViewById(R.id.msg_notify).setOnClickListener(this);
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
    
    protected void onDestroy() {
    	super.onDestroy();
    	// Undoes the settings made by check_update, so later update checks use the automatic popup
    	// again and no longer call back into this destroyed activity.
    	UmengUpdateAgent.setUpdateListener(null);
    	UmengUpdateAgent.setUpdateAutoPopup(true);
    }
    
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
        case R.id.about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
        case R.id.feedback:
            FeedbackAgent agent = new FeedbackAgent(this);
            // Existing user info and an existing contact map are reused when present. The uid is
            // therefore added next to any stored contact entries, overwriting only an earlier uid
            // key.
            UserInfo info = agent.getUserInfo();
            if (info == null) {
                info = new UserInfo();
            }
            Map<String, String> contact = info.getContact();
            if (contact == null) {
                contact = new HashMap<String, String>();
            }
           
            contact.put("uid", Global.gUid);
            info.setContact(contact);
            agent.setUserInfo(info);
            agent.startFeedbackActivity();
            break;
        case R.id.logout:
        	Global.onEvent(this, "clk_logout");
            // The logout event is sent before Global.logout runs, and then only this activity is
            // finished.
            Global.logout(this);
            finish();
            break;

		case R.id.check_update:
			Global.onEvent(this, "clk_set_update");
			update_dialog = ProgressDialogFragment.newInstance("正在检查更新");
			update_dialog.show(getSupportFragmentManager(), "dialog");
			// Auto-popup is turned off and the listener is set before forceUpdate, so the result
			// goes to onUpdateReturned instead of the library's own popup. The Wi-Fi-only limit is
			// lifted for this manual check.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(this);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.forceUpdate(this);
			break;	
		case R.id.girl_rights:
			Global.onEvent(this, "clk_set_privilege");
        	startActivity(new Intent(this, GirlRightsActivity.class));
			break;
        case R.id.rec_app:
			// 推荐应用
			startActivity(new Intent(this, RecAppActivity.class));
			break;
        case R.id.msg_notify:
        	Global.onEvent(this, "clk_set_message");
        	startActivity(new Intent(this, NotifySettingsActivity.class));
        	break;
		}
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		try{
			// Any exception from dismissing the dialog is swallowed, so the status below is still
			// handled.
			update_dialog.dismiss();
		} catch (Exception e){}
		// Status 0 hands the returned info to the library's update dialog, 1 to 3 show toasts, and
		// any other value does nothing.
		switch (updateStatus) {  
			case 0: // has update  
				UmengUpdateAgent.showUpdateDialog(this, updateInfo);
				break;  
			case 1: // has no update  
				Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
				break;  
			case 2: // none wifi 
				Toast.makeText(this, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
				break;  
			case 3: // time out  
				Toast.makeText(this, "检查超时", Toast.LENGTH_SHORT).show();
				break;  
		}  
	}
	
	/**
	 * The handler is static and holds the context only weakly, so pending messages don't keep the
	 * activity alive. A message handled after the context is collected is dropped, and msg.obj
	 * must be a String or the cast throws.
	 */
	static class MsgHandler extends Handler {
		
		WeakReference<Context> context_ref = null;
        
        public MsgHandler(Context c) {
			context_ref = new WeakReference<Context>(c);
		}
        
		public void handleMessage(Message msg) {
	      super.handleMessage(msg);
	      Context mContext = context_ref.get();
	      if(mContext != null)
	    	  Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
	    }
	}

}
