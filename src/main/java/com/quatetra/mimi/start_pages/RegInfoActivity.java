/*
 * Collects a user's profile (nickname, gender, birthday, city, industry, wish, avatar) and shows a
 * check mark beside each row once it holds a value. onCreate fills the widgets from Global.gUser
 * and makes an independent working copy in tmpUser, which the dialog callbacks edit together with
 * the button labels. Finish runs checkAndSave, which validates mostly by label length and then
 * starts SaveDataTask. In registration mode that task uploads the avatar before posting tmpUser,
 * and a successful reply replaces Global.gUser. The avatar arrives in two onActivityResult steps:
 * photo pick or capture, then crop.
 */
package com.quatetra.mimi.start_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quatetra.mimi.GirlRightsActivity;
import com.quatetra.mimi.MainActivity;
import com.quatetra.mimi.R;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.CityDialogBuilder;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegInfoActivity extends Activity implements View.OnClickListener, TextWatcher, DatePickerDialog.OnDateSetListener, CityDialogBuilder.CityDialogOnSetListener {
    static final int DIALOG_DATEPICKER = 1;
    /**
     * Row indicators are set VISIBLE when the row holds a value and INVISIBLE otherwise, so the
     * layout keeps their space.
     */
    View check_nick;
    View check_gender;
	View check_birthday;
	View check_city;
	View check_jobfield;
	View check_wish;
	/**
	 * Set only by the crop result in onActivityResult; while it is null, checkAndSave refuses to
	 * save.
	 */
	Bitmap avatar;
	/**
	 * Counts rejected no-face uploads; once it reaches 1, a later no-face reply no longer stops
	 * the save.
	 */
	int retry_photo_time = 0;
	public EditText nickEdit;
	public Button genderBtn;
	public Button birthdayBtn;
	public Button cityBtn;
	public Button jobfieldBtn;
	public Button wishBtn;
	ImageView avatarView;
	Button finishButton;
    /**
     * Working copy that receives all edits; Global.gUser changes only after the server accepts the
     * update.
     */
    public UserInfo tmpUser = null;
    /**
     * When true, the avatar is uploaded, the finish label depends on gender, and success opens the
     * next screen; when false, success only reports back and closes.
     */
    public boolean for_reg = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reginfo);

		check_nick = findViewById(R.id.check_nick);
		check_gender = findViewById(R.id.check_gender);
		check_birthday = findViewById(R.id.check_birthday);
		check_city = findViewById(R.id.check_city);
		check_jobfield = findViewById(R.id.check_jobfield);
		check_wish  = findViewById(R.id.check_wish );
		nickEdit = (EditText)findViewById(R.id.nick);
		genderBtn = (Button)findViewById(R.id.gender_btn);
		birthdayBtn = (Button)findViewById(R.id.birthday_btn);
		cityBtn = (Button)findViewById(R.id.city_btn);
		jobfieldBtn = (Button)findViewById(R.id.jobfield_btn);
		wishBtn = (Button)findViewById(R.id.wish_btn);
		avatarView = (ImageView)findViewById(R.id.avatar);

        View v;
        v = findViewById(R.id.gender_row);
        v.setOnClickListener(this);
        v = findViewById(R.id.birthday_row);
        v.setOnClickListener(this);
        v = findViewById(R.id.city_row);
        v.setOnClickListener(this);
        v = findViewById(R.id.jobfield_row);
        v.setOnClickListener(this);
        v = findViewById(R.id.wish_row);
        v.setOnClickListener(this);
        v = findViewById(R.id.avatar_cover);
        v.setOnClickListener(this);
		finishButton = (Button)findViewById(R.id.finish);
        finishButton.setOnClickListener(this);

		UserInfo user = Global.gUser;

        nickEdit.setText(user.username);
        // The nickname is trimmed first, so a name made only of spaces leaves the check mark
        // hidden.
        check_nick.setVisibility(nickEdit.getText().toString().trim().length()>0?View.VISIBLE:View.INVISIBLE);
        nickEdit.addTextChangedListener(this);
        // Only "F" (any case) shows female; every other value shows male.
        genderBtn.setText(user.gender.equalsIgnoreCase("F")?"女":"男");
        // A birthday longer than 5 characters counts as set; for example "1990-01-01" has 10
        // characters, while a shorter value shows "-".
        birthdayBtn.setText(user.birthday.length()>5?user.birthday:"-");
        check_birthday.setVisibility(user.birthday.length()>5?View.VISIBLE:View.INVISIBLE);

		String location = Utils.getLocationString(user.province, user.city);
		cityBtn.setText(TextUtils.isEmpty(location)? "-" : location);

        jobfieldBtn.setText(TextUtils.isEmpty(user.industry)? "-" : user.industry);
        String wish = Global.getWish(this, user.wish);
        // Wish text longer than 2 characters counts as a chosen wish.
        if ( wish.length()>2 ) {
            wishBtn.setText("我想找人" + wish);
            check_wish.setVisibility(View.VISIBLE);
        }
        else {
            wishBtn.setText("-");
            check_wish.setVisibility(View.INVISIBLE);
        }

        // 保存一份副本，编辑中的资料存放在{@code tmpUser}中
        Gson gson = new Gson();
        // A Gson round trip through JSON builds a new UserInfo object, so changing tmpUser leaves
        // Global.gUser untouched.
        String tmp = gson.toJson(Global.gUser);
        tmpUser = gson.fromJson(tmp, UserInfo.class);
        // Must run after tmpUser is assigned, because updateButton reads tmpUser.gender.
        updateButton();
	}

    /**
     * Relabels the finish button from tmpUser.gender: female gets the "next step" label, matching
     * the extra screen that onPostExecute opens for her, and other genders get the enter-app
     * label; outside registration it leaves the label as it is.
     */
    void updateButton() {
        if ( !for_reg )
            return;
        if ( finishButton!=null ) {
            if (tmpUser.gender.equalsIgnoreCase("F")) { // 女生
                finishButton.setText("下一步");
            }
            else {
                finishButton.setText("进入觅觅");
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Starts page tracking in Global and in the Umeng agent; onPause ends both, so the calls
		// stay paired.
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
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.finish:
                checkAndSave();
                break;
		    case R.id.birthday_row:
		    	// The date is read back from the button label; with no date set, the picker opens
		    	// at 1990-01-01, since Calendar months start at 0.
		    	String bd = birthdayBtn.getText().toString();
		    	int year = 1990, monthOfYear = 0, dayOfMonth = 1;
		    	if ( bd.length()>5 ) {
		    		Date d = Utils.parseBirthday(bd);
		    		Calendar c = Calendar.getInstance();
		    		c.setTime(d);
		    		year = c.get(Calendar.YEAR);
		    		monthOfYear = c.get(Calendar.MONTH);
		    		dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		    	}

		        DatePickerDialog dpd = new DatePickerDialog(this, 
		        		this, year, monthOfYear, dayOfMonth);
		        dpd.show();
		    	break;
                case R.id.city_row:
                    // The label is split on a single space, the "province city" format that
                    // onCitySet writes; for example "广东 深圳" gives province "广东" and city "深圳",
                    // while "-" leaves both null, so the dialog opens with nothing selected.
                    String location = cityBtn.getText().toString();
                    String province = null, city = null;
                    if (!TextUtils.isEmpty(location)) {
                        String[] cityData = location.split(" ");
                        if (cityData != null && cityData.length == 2) {
                            province = cityData[0];
                            city = cityData[1];
                        }
                    }
                    (new CityDialogBuilder(this, province, city, this)).show();
		    		break;
                case R.id.wish_row:
		    		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		    		ab.setTitle("请选择交友愿望");
		    		final String[] wishes = getResources().getStringArray(R.array.wishes);
		    		ab.setItems(wishes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// `which` counts from 0 and the stored wish counts from 1, so the
							// first list item is saved as 1.
							tmpUser.wish = which+1;
                            wishBtn.setText("我想找人"+wishes[which]);
                            if ( check_wish!=null )
                                check_wish.setVisibility(View.VISIBLE);
						}});
		    		ab.setNegativeButton(android.R.string.cancel,null);
		    		ab.show();
                    break;
                case R.id.jobfield_row:
		    		AlertDialog.Builder ab1 = new AlertDialog.Builder(this);
		    		ab1.setTitle("请选择行业");
		    		final String[] industries = getResources().getStringArray(R.array.industry);
		    		ab1.setItems(industries, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the label changes here; checkAndSave later copies this label
							// into tmpUser.industry.
							jobfieldBtn.setText(industries[which]);
                            if ( check_jobfield!=null )
                                check_jobfield.setVisibility(View.VISIBLE);
						}});
		    		ab1.setNegativeButton(android.R.string.cancel,null);
		    		ab1.show();
                    break;
		    	case R.id.avatar_cover:
                    // Request code 3024 is handled in onActivityResult, which passes the photo on
                    // to the crop step.
                    Utils.takeOrChoosePhoto(this, 3024);
		    		break;
                case R.id.gender_row:
                    AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
                    ab2.setTitle("请选择性别");
                    ab2.setItems(new CharSequence[]{"男", "女"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // List order is 男 then 女, so index 0 stores "M" and index 1 stores
                            // "F"; updateButton then relabels the finish button.
                            switch (which) {
                                case 0: {
                                    genderBtn.setText("男");
                                    tmpUser.gender = "M";
                                    break;
                                }
                                case 1: {
                                    genderBtn.setText("女");
                                    tmpUser.gender = "F";
                                    break;
                                }
                            }
                            updateButton();
                        }
                    });
                    ab2.show();
                    break;
		    }
	}

    @Override
    public void afterTextChanged(Editable editable) {
        // Repeats the onCreate check, so the nickname mark follows every edit.
        check_nick.setVisibility(nickEdit.getText().toString().trim().length()>0?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

     @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months start at 0, so 1 is added; for example (1990, 0, 5) becomes
        // "1990-01-05", which Utils.parseBirthday reads back when the picker reopens.
        String date = String.format("%d-%02d-%02d", year, monthOfYear+1, dayOfMonth);
        birthdayBtn.setText(date);
        tmpUser.birthday = date;
    	if ( check_birthday!=null )
    		check_birthday.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCitySet(String province, String city) {
        tmpUser.city = city;
        tmpUser.province = province;
		// The space-separated format here is what the city_row click splits apart again.
		cityBtn.setText(province + " " + city);
    	if ( check_city!=null )
    		check_city.setVisibility(View.VISIBLE);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results of either photo step are ignored, and the current avatar
		// stays.
		if ( resultCode!=Activity.RESULT_OK )
			return;
		switch ( requestCode ) {
        case 3021:
            // This request code delivers the cropped bitmap; a null result leaves avatar unchanged
            // and shows a toast.
            Bitmap bmp = Utils.getCropedImage();
            if ( bmp==null ) {
                Toast.makeText(this, "无法正确获得照片", Toast.LENGTH_LONG).show();
                return;
            }
            avatar = bmp;
            avatarView.setImageBitmap(avatar);
            break;
        case 3024: {
            // The picked or captured file goes to the crop step, whose result comes back later as
            // a separate onActivityResult call.
            File f = Utils.getPhotoFromResult(this, data);
            Utils.doCropPhoto(this, f);
            break;
        }
		}
	}

    /**
     * doInBackground sets error on the worker thread, and onPostExecute reads it on the UI thread;
     * 0 means success.
     */
    public class SaveDataTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog = null;
        int error = 0; // 0-success, 1-avatar_upload_error 2-no_face 3-post_error

        @Override
        protected Void doInBackground(Void... params) {
            if (for_reg) {
                byte[] data = Utils.compressBitmap2(avatar);
                String res = Utils.doPostFile("https://api.example/v1/upload/avatar?"+Global.BASIC_URL_PARAM+"&uid="+Global.gUid, data, Global.gUid+".jpg");
                // The reply must contain the thumbnail key; a null reply or one without the key
                // sets error 1 and stops before the profile is posted.
                if (res==null || !res.contains("thumbnail_avatar_url")) {
                    error = 1;
                    return null;
                }

                try {
                    JSONObject json = new JSONObject(res);
                    // The first reply with has_face false stops the save with error 2. After one
                    // such retry, a no-face reply is accepted, and a reply that fails to parse is
                    // ignored and the save goes on.
                    if (!json.getBoolean("has_face") && retry_photo_time<1) {
                        retry_photo_time++;
                        error = 2;
                        return null;
                    }
                } catch (JSONException e) {
                }
            }
            Gson gson = new Gson();
            // tmpUser is serialized to JSON and URI-encoded as the user_info form value.
            String tmp = gson.toJson(tmpUser);
            String res = Utils.doJSONLPost("https://api.example/v1/user/update?"+Global.BASIC_URL_PARAM+"&uid="+Global.gUid, "user_info="+Uri.encode(tmp));
            // Success is judged only by "thumbnail_avatar" appearing in the reply; the reply is
            // then cached in a file named by uid and parsed into the new global user.
            if ( !res.contains("thumbnail_avatar") ) {
                error = 3;
            }
            else {
            	Global.storeFile(Global.gUid, res);
            	Global.gUser = gson.fromJson(res, UserInfo.class);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the background work starts, and
            // onPostExecute dismisses it.
            dialog = new ProgressDialog(RegInfoActivity.this);
            dialog.setMessage("正在保存资料");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any exception from dismiss is swallowed, so the result handling below still runs.
            try {
                dialog.dismiss();
            } catch (Exception ignore) {
            }
            String msg = null;
            // error 0 matches no case, so msg stays null and the success branch runs.
            switch (error) {
                case 1: msg = "上传头像失败，请稍后再试"; break;
                case 2: msg = "头像照片中未能识别到人脸，请重试"; break;
                case 3: msg = "上传资料失败，请稍后再试"; break;
            }
            if ( msg!=null )
                Toast.makeText(RegInfoActivity.this, msg, Toast.LENGTH_LONG).show();
            else {
                if ( for_reg ) {
                    // Stores login_status as 2 before leaving the registration flow.
                    Global.setIntPref("login_status", 2); 
                    // Female users go to GirlRightsActivity with the reg extra set to true;
                    // everyone else goes straight to MainActivity.
                    if ( tmpUser.gender.equalsIgnoreCase("F") ) {
                        Intent intent = new Intent(RegInfoActivity.this, GirlRightsActivity.class);
                        intent.putExtra("reg", true);
                        RegInfoActivity.this.startActivity(intent);
                    }
                    else {
                        RegInfoActivity.this.startActivity(new Intent(RegInfoActivity.this, MainActivity.class));
                    }
                    Global.onEvent(RegInfoActivity.this, "clk_finish_room");
                }
                else {
                    // In edit mode the caller gets RESULT_OK, and a local "update_my_room"
                    // broadcast tells registered receivers to refresh.
                    RegInfoActivity.this.setResult(Activity.RESULT_OK);
                	LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RegInfoActivity.this);
                	lbm.sendBroadcast(new Intent("update_my_room"));
                    Toast.makeText(RegInfoActivity.this, "保存资料成功", Toast.LENGTH_LONG).show();
                }
                // The activity closes only on success; after an error it stays open so the user
                // can retry.
                RegInfoActivity.this.finish();
            }
        }
    }

	/**
	 * Checks run in a fixed order, and the first failure shows a toast and returns. Most checks
	 * use label lengths: the "-" placeholder has 1 character, so it fails every "< 3" test, and a
	 * chosen wish label ("我想找人" plus the wish) always passes. The industry label must be at least
	 * 5 characters long.
	 */
	protected void checkAndSave() {
		if ( avatar==null ) {
			Toast.makeText(this, "还未设置头像", Toast.LENGTH_LONG).show();
			return;
		}
		if ( tmpUser.birthday.length()<5 ) {
			Toast.makeText(this, "生日未填写", Toast.LENGTH_LONG).show();
			return;
		}
        if ( cityBtn.getText().length()<3 ) {
            Toast.makeText(this, "城市未填写", Toast.LENGTH_LONG).show();
            return;
        }
		tmpUser.industry = jobfieldBtn.getText().toString();
        if ( tmpUser.industry.length()<5 ) {
            Toast.makeText(this, "行业未填写", Toast.LENGTH_LONG).show();
            return;
        }
		if ( wishBtn.getText().length()<3 ) {
			Toast.makeText(this, "愿望未填写", Toast.LENGTH_LONG).show();
			return;
		}
		// The nickname is taken untrimmed and must be 1 to 6 characters; for example, 7 characters
		// are rejected.
		tmpUser.username = nickEdit.getText().toString();
		if ( tmpUser.username.length()<1 ) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if ( tmpUser.username.length()>6 ) {
			Toast.makeText(this, "昵称最长6个字符", Toast.LENGTH_LONG).show();
			return;
		}
        // 确认对话框
        if ( for_reg ) {
            // Registration asks for confirmation first, because the dialog warns that gender
            // cannot be changed afterwards; only OK starts the save.
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle("提示");
            ab.setMessage("性别确认后不能再次修改，是否继续？");
            ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    (new SaveDataTask()).execute();
                }
            });
            ab.setNegativeButton(android.R.string.cancel, null);
            ab.show();
        } else {
            (new SaveDataTask()).execute();
        }
	}
}
