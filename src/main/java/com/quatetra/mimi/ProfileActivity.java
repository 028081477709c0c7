/*
 * Lets the signed-in user edit their profile on top of the registration screen it extends, with
 * for_reg cleared. onCreate fills every row from Global.gUser and shows a dash where a value is
 * unset. The height, marriage, personality, education and income rows open pick lists here, and
 * each choice updates both its button and tmpUser. Other row clicks are handled only by the
 * superclass onClick, which runs before this switch. Tapping done runs checkAndSave, which checks
 * the rows in order and stops at the first missing one with a toast; otherwise it copies nickname
 * and headline into tmpUser and starts SaveDataTask.
 */
package com.quatetra.mimi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.start_pages.RegInfoActivity;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;

public class ProfileActivity extends RegInfoActivity {
    Button xinggeBtn, heightBtn, marriageBtn, eduBtn, moneyBtn;
    EditText sign_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        // Cleared after super.onCreate has run, so whatever the superclass set it to there is
        // overridden for this screen.
        for_reg = false;

        View v = findViewById(R.id.title_back);
        v.setOnClickListener(this);

        findViewById(R.id.done).setOnClickListener(this);

        // Inherited fields such as nickEdit and cityBtn are bound here to views in
        // activity_profile. checkAndSave later reads the text of cityBtn, jobfieldBtn, wishBtn and
        // nickEdit, so these must point at this layout.
        nickEdit = (EditText) findViewById(R.id.nick);
        genderBtn = (Button) findViewById(R.id.gender_btn);
        birthdayBtn = (Button) findViewById(R.id.birthday_btn);
        cityBtn = (Button) findViewById(R.id.city_btn);
        jobfieldBtn = (Button) findViewById(R.id.jobfield_btn);
        wishBtn = (Button) findViewById(R.id.wish_btn);
        xinggeBtn = (Button) findViewById(R.id.xingge_btn);
        heightBtn = (Button) findViewById(R.id.height_btn);
        marriageBtn = (Button) findViewById(R.id.marriage_btn);
        eduBtn = (Button) findViewById(R.id.edu_btn);
        moneyBtn = (Button) findViewById(R.id.money_btn);
        sign_edit = (EditText) findViewById(R.id.sign_btn);

        findViewById(R.id.birthday_row).setOnClickListener(this);
        findViewById(R.id.city_row).setOnClickListener(this);
        findViewById(R.id.jobfield_row).setOnClickListener(this);
        findViewById(R.id.wish_row).setOnClickListener(this);
        findViewById(R.id.xingge_row).setOnClickListener(this);
        findViewById(R.id.height_row).setOnClickListener(this);
        findViewById(R.id.marriage_row).setOnClickListener(this);
        findViewById(R.id.edu_row).setOnClickListener(this);
        findViewById(R.id.money_row).setOnClickListener(this);

        UserInfo user = Global.gUser;
        nickEdit.setText(user.username);
        // The watcher is added after setText, so filling in the stored name does not fire it.
        nickEdit.addTextChangedListener(this);

        // A birthday of five characters or fewer is shown as a dash; checkAndSave separately
        // rejects a tmpUser birthday shorter than five characters.
        birthdayBtn.setText(user.birthday.length() > 5 ? user.birthday : "-");
        String location = Utils.getLocationString(user.province, user.city);
        cityBtn.setText(TextUtils.isEmpty(location) ? "-" : location);
        jobfieldBtn.setText(TextUtils.isEmpty(user.industry) ? "-" : user.industry);
        xinggeBtn.setText(TextUtils.isEmpty(user.personality) ? "-" : user.personality);
        // A height of 0 means unset and shows a dash; 172, for example, shows as "172cm".
        heightBtn.setText(user.height == 0 ? "-" : user.height + "cm");
        marriageBtn.setText(Global.getMarriage(user.marriage));
        eduBtn.setText(Global.getEducation(this, user.education));
        moneyBtn.setText(Global.getRevenue(this, user.revenue));
        // the dash for an empty headline is a hint, so it is never saved as the headline
        sign_edit.setText(user.headline);
        sign_edit.setHint("-");

        String wish = Global.getWish(this, user.wish);
        // Only a wish text longer than one character gets the prefix. Otherwise the one-character
        // dash is shown, which fails the three-character check on wishBtn in checkAndSave.
        if (wish.length() > 1) {
            wishBtn.setText("我想找人" + wish);
        } else {
            wishBtn.setText("-");
        }
    }

    @Override
    public void onClick(View view) {
        // The superclass handler sees every click first; rows not matched in the switch below,
        // such as birthday, city, job field and wish, are handled only there.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.title_back:
                finish();
                break;

            case R.id.done:
                checkAndSave();
                break;

            case R.id.height_row:
                AlertDialog.Builder ab1 = new AlertDialog.Builder(this);
                ab1.setTitle("请选择身高");
                // Builds 100 entries from 120cm to 219cm. The chosen index plus 120 is the stored
                // height, so index 52 shows "172cm" and stores 172.
                final String[] heights = new String[100];
                for (int i = 0; i < 100; i++) {
                    heights[i] = Integer.toString(i + 120) + "cm";
                }
                ab1.setItems(heights, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        heightBtn.setText(heights[which]);
                        tmpUser.height = which + 120;
                    }
                });
                ab1.setNegativeButton(android.R.string.cancel, null);
                ab1.show();
                break;

            case R.id.marriage_row:
                AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
                ab2.setTitle("请选择状态");
                ab2.setItems(new CharSequence[]{"单身", "非单身"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Single is stored as 1 and not single as 2.
                                switch (which) {
                                    case 0:
                                        marriageBtn.setText("单身");
                                        tmpUser.marriage = 1;
                                        break;

                                    case 1:
                                        marriageBtn.setText("非单身");
                                        tmpUser.marriage = 2;
                                        break;
                                }
                            }
                        });
                ab2.show();
                break;

            case R.id.xingge_row:
                AlertDialog.Builder ab3 = new AlertDialog.Builder(this);
                ab3.setTitle("请选择性格");
                final String[] xingge = getResources().getStringArray(R.array.xingge);
                ab3.setItems(xingge, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        xinggeBtn.setText(xingge[which]);
                        // Personality is stored as the displayed text itself rather than an index,
                        // so onCreate can show it directly.
                        tmpUser.personality = xingge[which];
                    }
                });
                ab3.setNegativeButton(android.R.string.cancel, null);
                ab3.show();
                break;

            case R.id.edu_row:
                AlertDialog.Builder ab4 = new AlertDialog.Builder(this);
                ab4.setTitle("请选择学历");
                final String[] edus = getResources().getStringArray(R.array.education);
                ab4.setItems(edus, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eduBtn.setText(edus[which]);
                        // Stored as the array index plus one, so the first education entry is
                        // saved as 1; revenue below uses the same offset.
                        tmpUser.education = which + 1;
                    }
                });
                ab4.setNegativeButton(android.R.string.cancel, null);
                ab4.show();
                break;

            case R.id.money_row:
                AlertDialog.Builder ab5 = new AlertDialog.Builder(this);
                ab5.setTitle("请选择收入");
                final String[] reve = getResources().getStringArray(R.array.revenue);
                ab5.setItems(reve, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        moneyBtn.setText(reve[which]);
                        tmpUser.revenue = which + 1;
                    }
                });
                ab5.setNegativeButton(android.R.string.cancel, null);
                ab5.show();
                break;

        }
    }

    @Override
    protected void checkAndSave() {
        // Checks run in the order birthday, city, industry, wish, nickname. Only the first failure
        // is reported, and nothing is saved until all of them pass.
        if (tmpUser.birthday.length() < 5) {
            Toast.makeText(this, "生日未填写", Toast.LENGTH_LONG).show();
        } else if (cityBtn.getText().length() < 3) {
            Toast.makeText(this, "城市未填写", Toast.LENGTH_LONG).show();
        } else {
            // Industry is copied from the button into tmpUser before the check, so tmpUser is
            // overwritten even when saving stops here.
            tmpUser.industry = jobfieldBtn.getText().toString();
            if (tmpUser.industry.length() < 2 || tmpUser.industry.equals("未填写")) {
                Toast.makeText(this, "行业未填写", Toast.LENGTH_LONG).show();
            } else {
                if (wishBtn.getText().length() < 3) {
                    Toast.makeText(this, "愿望未填写", Toast.LENGTH_LONG).show();
                } else {
                    tmpUser.username = nickEdit.getText().toString();
                    // The nickname must be 1 to 6 Java chars: a six-character name passes and a
                    // seven-character one fails.
                    if (tmpUser.username.length() < 1) {
                        Toast.makeText(this, "昵称不能为空", Toast.LENGTH_LONG).show();
                    } else if (tmpUser.username.length() > 6) {
                        Toast.makeText(this, "昵称最长6个字符", Toast.LENGTH_LONG).show();
                    } else {
                        // The headline may be empty; the hint dash is not part of getText.
                        tmpUser.headline = sign_edit.getText().toString();
                        // Starts SaveDataTask only after every check has passed, with tmpUser
                        // filled from the screen.
                        new SaveDataTask().execute();
                    }
                }
            }
        }
    }
}
