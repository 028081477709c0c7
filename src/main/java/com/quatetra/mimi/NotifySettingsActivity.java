/*
 * Lets the user switch message notifications, their sound and vibration, and a night mode on or
 * off, keeping each as a boolean preference through Global. Each switch shows its state as the
 * view's selected flag. onCreate loads that flag from the preferences, and onClick flips it and
 * writes the new value back. The message switch also decides whether the sound and vibration rows
 * are shown.
 */
package com.quatetra.mimi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quatetra.mimi.utils.Global;
import com.umeng.analytics.MobclickAgent;

public class NotifySettingsActivity extends Activity implements View.OnClickListener {
    View msg_row;
    View msg_switch;
    View sound_row;
    View sound_switch;
    View vibrate_row;
    View vibrate_switch;
    View night_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_setting);

        findViewById(R.id.title_back).setOnClickListener(this);

        msg_row = findViewById(R.id.msg_row);
        sound_row = findViewById(R.id.sound_row);
        vibrate_row = findViewById(R.id.vibrate_row);

        msg_switch = findViewById(R.id.msg_switch);
        sound_switch = findViewById(R.id.sound_switch);
        vibrate_switch = findViewById(R.id.vibrate_switch);
        night_switch = findViewById(R.id.night_switch);

        msg_switch.setOnClickListener(this);
        sound_switch.setOnClickListener(this);
        vibrate_switch.setOnClickListener(this);
        night_switch.setOnClickListener(this);

        // When a preference was never saved, notify, sound and vibrate start on and night mode
        // starts off.
        msg_switch.setSelected(Global.getBoolPref("enable_msg_notify", true));
        sound_switch.setSelected(Global.getBoolPref("enable_msg_sound", true));
        vibrate_switch.setSelected(Global.getBoolPref("enable_msg_vibrate", true));
        night_switch.setSelected(Global.getBoolPref("enabel_msg_night_mode", false));

        // Runs after msg_switch has its saved state, because updateMsgRows reads it.
        updateMsgRows();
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

    /**
     * With notifications off, the sound and vibration rows are hidden and msg_row gets the info_bg
     * background; with them on, both rows show and msg_row uses info_top_bg. Hiding the rows does
     * not change their saved preferences.
     */
    void updateMsgRows() {
        if (msg_switch.isSelected()) {
            msg_row.setBackgroundResource(R.drawable.info_top_bg);
            sound_row.setVisibility(View.VISIBLE);
            vibrate_row.setVisibility(View.VISIBLE);
        } else {
            msg_row.setBackgroundResource(R.drawable.info_bg);
            sound_row.setVisibility(View.GONE);
            vibrate_row.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        case R.id.msg_switch:
            // The view is toggled first and its new state is the value saved, so the preference
            // matches what the switch now shows; updateMsgRows then shows or hides the dependent
            // rows.
            v.setSelected(!v.isSelected());
            Global.setBoolPref(this, "enable_msg_notify", v.isSelected());
            updateMsgRows();
            break;
        case R.id.sound_switch:
            v.setSelected(!v.isSelected());
            Global.setBoolPref(this, "enable_msg_sound", v.isSelected());
            break;
        case R.id.vibrate_switch:
            v.setSelected(!v.isSelected());
            Global.setBoolPref(this, "enable_msg_vibrate", v.isSelected());
            break;
        case R.id.night_switch:
            v.setSelected(!v.isSelected());
            Global.setBoolPref(this, "enabel_msg_night_mode", v.isSelected());
            break;
        }
    }

}
