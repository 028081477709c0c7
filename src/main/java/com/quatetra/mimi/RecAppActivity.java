/*
 * Shows a list of recommended apps that depends on the build's distribution channel, and opens an
 * entry's download link when it is tapped. onCreate attaches a RecAppAdapter to the ListView,
 * where it serves as both data source and click listener, and then initData fills the adapter.
 * Entries live only in memory and are rebuilt each time the activity is created. getView fills
 * rec_app_item rows from the entries, and onItemClick hands the tapped entry's link to an
 * ACTION_VIEW intent. onResume and onPause report this page to Global and MobclickAgent in
 * matching pairs.
 */
package com.quatetra.mimi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class RecAppActivity extends AboutActivity implements View.OnClickListener {

	public static final String TAG = RecAppActivity.class.getSimpleName();
	
	RecAppAdapter mAdapter;
	ListView mList;
	float mTouchStartX;
	float mTouchStartY;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_app);
        
        View btn = findViewById(R.id.title_back);
        btn.setOnClickListener(this);

		mList = (ListView) findViewById(android.R.id.list);
		mAdapter = new RecAppAdapter(this);
		mList.setAdapter(mAdapter);
        mList.setDivider(null);
        mList.setVerticalScrollBarEnabled(false);
		// The adapter is also the item click listener, so the position it receives indexes the
		// same list that getItem reads from.
		mList.setOnItemClickListener(mAdapter);
        
        // initData must run after mAdapter is created because it adds entries straight into it;
        // ArrayAdapter notifies the list on each add by default.
        initData();
    }
    
    public void onResume(){
    	super.onResume();
        // The page start here and the page end in onPause bracket each visible period, both keyed
        // by the simple class name.
        Global.onPageStart(getClass().getSimpleName(), 0);
    	
		MobclickAgent.onResume(this);
    }
    public void onPause(){
    	super.onPause();
        Global.onPageEnd(getClass().getSimpleName());
    	
		MobclickAgent.onPause(this);
    }
    
    /**
     * Builds all nine candidate entries, then adds a channel-dependent subset first and four
     * common entries last, so channel-specific apps sit at the top of the list.
     */
    private void initData() {
    	
    	// 脉脉
    	RecApp ra_maimai = new RecApp();
    	ra_maimai.iconResId = R.drawable.rec_maimai;
    	ra_maimai.title = "脉脉";
    	ra_maimai.summary = "首款职场人脉应用，匿名围观点评每日最劲爆职场八卦";
    	ra_maimai.link = "http://download.example/maimai_download";
    	
    	// 头像淘淘
    	RecApp ra_taotao = new RecApp();
    	ra_taotao.iconResId = R.drawable.rec_taotao;
    	ra_taotao.title = "头像淘淘";
    	ra_taotao.summary = "最好用的来电头像管家，一键导入联系人的微博/QQ/人人头像到电话本";
    	ra_taotao.link = "http://www.download.example/touxiangtaotao.apk";
    	
    	// 360手机助手
    	RecApp ra1 = new RecApp();
    	ra1.iconResId = R.drawable.rec_app_1;
    	ra1.title = "360手机助手";
    	ra1.summary = "数十万款Android软件和游戏供您下载，360安全中心检测全方位安全保障";
    	ra1.link = "http://openbox.mobilem.360.cn/channel/getUrl?src=430631&app=360box";
    	
    	// 360手机卫士
    	RecApp ra3 = new RecApp();
    	ra3.iconResId = R.drawable.rec_app_3;
    	ra3.title = "360手机卫士";
    	ra3.summary = "一款免费的手机安全软件，为您带来全方位的手机安全及隐私保护，是您手机的必备软件";
    	ra3.link = "http://msoftdl.360.cn/mobilesafe/shouji360/360safesis/360MobileSafe_4.1.1.apk";
    	
    	// 豌豆荚
    	RecApp ra4 = new RecApp();
    	ra4.iconResId = R.drawable.rec_app_4;
    	ra4.title = "豌豆荚";
    	ra4.summary = "让您的 Android 简单好用，轻松管理手机，免费下载应用、视频和音乐，管理通讯录，快速备份手机";    	ra4.link = "http://dl.wandoujia.com/files/phoenix/latest/wandoujia-c43_sf.apk";
    	    	
    	// 91助手
    	RecApp ra5 = new RecApp();
    	ra5.iconResId = R.drawable.rec_app_5;
    	ra5.title = "91助手";
    	ra5.summary = "中国应用市场第一品牌，提供应用、游戏、主题等海量资源高速下载";
    	ra5.link = "http://dl.sj.91.com/msoft/91assistant_3.5_295.apk";
    	
    	// 安卓市场
    	RecApp ra6 = new RecApp();
    	ra6.iconResId = R.drawable.rec_app_6;
    	ra6.title = "安卓市场";
    	ra6.summary = "最大的android应用市场，提供最全面、最快捷的软件/游戏下载服务";
    	ra6.link = "http://cdn.market.hiapk.com/data/upload/marketClient/HiMarket3.6.3_0418190625_1.apk";
    	
    	// 百度手机助手
    	RecApp ra7 = new RecApp();
    	ra7.iconResId = R.drawable.rec_app_7;
    	ra7.title = "百度手机助手";
    	ra7.summary = "Android手机权威资源平台，汇集最新最火热的安卓应用，好玩的安卓游戏";
    	ra7.link = "http://shouji.baidu.com/download/1426l/AppSearch_Android_1426l.apk";
    	
    	// 车记
    	RecApp ra8 = new RecApp();
    	ra8.iconResId = R.drawable.rec_cheji;
    	ra8.title = "车记";
    	ra8.summary = "车主必备—精明用车，随身随记";
    	ra8.link = "http://cafecar.cn/download/binary/android/";
    	
    	// 苏宁易购
    	RecApp ra9 = new RecApp();
    	ra9.iconResId = R.drawable.rec_suning;
    	ra9.title = "苏宁易购";
    	ra9.summary = "苏宁易购，购物更享受！";
    	ra9.link = "http://app.suning.com/a.php?s=r/suning_14235";
    	
    	// Matching ignores case. The first two branches exclude each other, while the next two
    	// checks are separate ifs. A channel that matches the second branch gives ra5, ra6 and
    	// then the four common entries, six rows in all. A channel that matches nothing gives only
    	// the four common rows.
    	String cha = Utils.getChannel(this);
    	if(cha.equalsIgnoreCase("M360")){ // 360
			mAdapter.add(ra1);
			mAdapter.add(ra3);
		} else if(cha.equalsIgnoreCase("hiapk") || cha.equalsIgnoreCase("M91")){ // 安卓市场 或 91
			mAdapter.add(ra5);
			mAdapter.add(ra6);
		}
		if(cha.equalsIgnoreCase("wdj")){
			mAdapter.add(ra4);
		}
		if(cha.equalsIgnoreCase("Baidu")){
			mAdapter.add(ra7);
		}
		// These four are added for every channel, always after any channel-specific entries.
		mAdapter.add(ra_maimai);
		mAdapter.add(ra_taotao);
		mAdapter.add(ra8);
		mAdapter.add(ra9);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}
	
	/**
	 * The ArrayAdapter is built with resource id 0, so the overridden getView inflates every row
	 * itself.
	 */
	class RecAppAdapter extends ArrayAdapter<RecApp> implements AdapterView.OnItemClickListener {
		
		LayoutInflater mInflater = null;
		
		public RecAppAdapter(Context context) {
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}
		
		/**
		 * Reuses convertView when the list offers one and inflates a new row only otherwise. The
		 * icon and both texts are rebound on every call, so a recycled row never keeps a previous
		 * entry's content.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.rec_app_item, parent, false);
			}
			
			ImageView iv = (ImageView) v.findViewById(R.id.rec_app_icon);
			TextView tv_t = (TextView) v.findViewById(R.id.rec_app_title);
			TextView tv_s = (TextView) v.findViewById(R.id.rec_app_summary);
			
			RecApp ra = getItem(position);
			iv.setImageResource(ra.iconResId);
			v.setId(ra.iconResId);
			tv_t.setText(ra.title);
			tv_s.setText(ra.summary);
			
			return v;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The list has no header views, so the clicked position maps directly to the adapter's
			// order.
			RecApp ra = getItem(position);
			
			// Only these two icon ids send an analytics event before the link opens; every other
			// entry opens with no event.
			if(ra.iconResId == R.drawable.rec_app_4){
				MobclickAgent.onEvent(RecAppActivity.this, "ClickRecWDJ");
			} else if(ra.iconResId == R.drawable.rec_app_2) {
				MobclickAgent.onEvent(RecAppActivity.this, "ClickRecC360");
			}
			
			// The link goes to whichever installed activity handles ACTION_VIEW for that URI. If
			// none can, startActivity throws ActivityNotFoundException.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(ra.link));
			startActivity(i);
		}
		
	}
	
	/**
	 * Plain holder for one list entry; iconResId also identifies the entry in onItemClick.
	 */
	class RecApp {
		int iconResId;
		String title;
    	String summary;
    	String link;
	}
}
