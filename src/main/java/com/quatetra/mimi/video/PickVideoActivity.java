/*
 * Shows a grid of the files in the camera output folder whose path ends in mp4, each with a
 * thumbnail, and returns the tapped file's URI as the activity result. A title button turns on
 * delete mode. In that mode taps toggle per-position flags, and the delete button removes the
 * flagged files through CameraHelper and scans the folder again. isSelected runs in parallel with
 * mVideoFiles, and each scan rebuilds it with all flags false, so the two always have the same
 * length.
 */
package com.quatetra.mimi.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.mimi.R;
import com.quatetra.mimi.utils.Global;

import java.io.File;
import java.util.ArrayList;

public class PickVideoActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	GridView mGrid;
	ArrayList<File> mVideoFiles = new ArrayList<File>();
	LayoutInflater mInflater;
	MyAdapter mAdapter;
	ImageLoader mImageLoader;
	View title_delete, title_cancel, del_btn;
	
	/**
	 * One selection flag per entry of mVideoFiles, at the same index.
	 */
	boolean[] isSelected;
	
	boolean deleteMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_video);

		findViewById(R.id.title_back).setOnClickListener(this);
		title_delete = findViewById(R.id.title_delete);
		title_cancel = findViewById(R.id.title_cancel);
		
		mInflater = LayoutInflater.from(this);
		mImageLoader = ImageLoader.getInstance();
		
		// The scan must run before the adapter is attached and before any click, since getCount,
		// getView and the delete handlers index into its results.
		getAllVideoFiles();
		
		mGrid = (GridView) findViewById(R.id.grid);
		
		mAdapter = new MyAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		
		del_btn = findViewById(R.id.del_btn);
		del_btn.setOnClickListener(this);
		title_delete.setOnClickListener(this);
		title_cancel.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.title_delete:
			// Entering delete mode starts with nothing selected and swaps the delete button for
			// cancel and the delete bar.
			deleteMode = true;
			title_delete.setVisibility(View.GONE);
			title_cancel.setVisibility(View.VISIBLE);
			del_btn.setVisibility(View.VISIBLE);
			for(int i = 0; i < isSelected.length; ++i)
			{
				isSelected[i] = false;
			}
			mAdapter.notifyDataSetChanged();
			
			break;
		case R.id.title_cancel:
			// Leaving delete mode keeps the flags and only hides the marks; the next entry clears
			// them.
			deleteMode = false;
			title_delete.setVisibility(View.VISIBLE);
			title_cancel.setVisibility(View.GONE);
			del_btn.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			
			break;
		case R.id.del_btn:
			deleteVideos();
			break;
		}
	}
	
	/**
	 * Rebuilds the list from scratch. A missing or unreadable folder leaves it empty, with an
	 * isSelected of length zero.
	 */
	void getAllVideoFiles(){
		mVideoFiles.clear();
		File dir = CameraHelper.getOutputFolder();
		if(dir != null && dir.exists() && dir.isDirectory()){
			File[] fs = dir.listFiles();
			// null when the folder can't be listed
			if(fs != null) for(File f : fs){
				// The suffix test has no dot, so a name such as "clipmp4" also matches.
				if(f.isFile() && f.getAbsolutePath().endsWith("mp4")){
					mVideoFiles.add(f);
				}
			}
		}
		isSelected = new boolean[mVideoFiles.size()];
	}
	
	/**
	 * Deletes every flagged file. If none is flagged, it only shows a toast asking the user to
	 * select videos first.
	 */
	void deleteVideos(){
		boolean deleted = false;
		for(int i = 0; i < isSelected.length; ++i)
		{
			if(isSelected[i]){
				CameraHelper.deleteVideo(mVideoFiles.get(i));
				deleted = true;
			}
		}
		if(!deleted){
			Toast.makeText(this, "请先选择要删除的视频", Toast.LENGTH_SHORT).show();
		}
		else{
			// The rescan resets every flag, but delete mode stays on.
			getAllVideoFiles();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	 /**
	  * getItem returns null and getItemId returns 0, so the grid and the click handler work by
	  * position alone.
	  */
	 class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mVideoFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File f = mVideoFiles.get(position);
			String path = Uri.fromFile(f).toString().replace(".mp4", ".jpg");
			// Rows are recycled, so the sel overlay is set in every branch to avoid showing a
			// stale mark.
			View v = convertView;
			if(v == null){
				v = mInflater.inflate(R.layout.video_grid_item, parent, false);
			}
			View sel = v.findViewById(R.id.sel);
			ImageView iv = (ImageView) v.findViewById(R.id.pic);
			if(deleteMode){
				if(isSelected[position]){
					sel.setVisibility(View.VISIBLE);
				}
				else{
					sel.setVisibility(View.GONE);
				}
			}
			else{
				sel.setVisibility(View.GONE);
			}

			mImageLoader.displayImage(path, iv, Global.picImageOptions);
			return v;
		}
		 
	 }
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// In delete mode a tap toggles the flag. Otherwise the file URI is returned with RESULT_OK
		// and the activity closes.
		if(deleteMode){
			isSelected[position] = !isSelected[position];
			mAdapter.notifyDataSetChanged();
		}
		else{
			File f = mVideoFiles.get(position);
			Intent intent = new Intent();
			intent.setData(Uri.fromFile(f));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
