/*
 * Lets the user edit a stored setting made of an on/off switch, a text title and an optional
 * recorded voice clip, and saves it to a server. An intent extra picks between a registration mode
 * and an edit mode. In edit mode, GetOldRightsTask loads the saved values into the views. In
 * registration mode, a random title is picked from a string array instead. The title can be
 * replaced by the result of SmartTopicActivity, and recordings arrive through sendAudio. SaveTask
 * then sends the status, title and audio in that order, and each request runs only if the one
 * before it succeeded.
 */
package com.quatetra.mimi;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.AudioButton;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.quatetra.mimi.widget.RecordBaseActivity;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GirlRightsActivity extends RecordBaseActivity implements View.OnClickListener {
    
    /**
     * Request code that onActivityResult matches to take the edited title back from
     * SmartTopicActivity.
     */
    public static final int REQUEST_TOPIC = 1011;
    /**
     * Intent extra key. When true, the back button and switch row are hidden, skip and banner stay
     * visible, and the main screen opens after a successful save.
     */
    public static final String EXTRA_REG="reg";
    
    AudioButton playAudioBtn;
    Button textBtn;
    Button finishBtn;
    /**
     * Holds the last recording accepted by sendAudio. It stays null until one arrives, and
     * SaveTask uploads audio only when it is non-null.
     */
    byte[] audioData;
    int audioTime;
    TextView recBtnText;
    View contentView;
    View switchBtn;
    
    boolean for_reg = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_girl_rights);

        // Defaults to false, meaning edit mode, when the extra is absent.
        for_reg = getIntent().getBooleanExtra(EXTRA_REG,false);
        
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.title_skip).setOnClickListener(this);
        switchBtn = findViewById(R.id.switch_btn);
        contentView = findViewById(R.id.content_panel);
        finishBtn = (Button)findViewById(R.id.finish);
        finishBtn.setOnClickListener(this);
        
        textBtn = (Button)findViewById(R.id.text);
        textBtn.setOnClickListener(this);
        playAudioBtn = (AudioButton)findViewById(R.id.play_audio);
        recBtnText = (TextView)findViewById(R.id.record_button_text);
        // Assigns the recordView field, which is inherited from the base class because this class
        // does not declare it.
        recordView = findViewById(R.id.record_view);

        if( for_reg ){
            findViewById(R.id.switch_row).setVisibility(View.GONE);
            findViewById(R.id.title_back).setVisibility(View.GONE);
            finishBtn.setText("进入觅觅");
        }
        else {
            findViewById(R.id.title_skip).setVisibility(View.GONE);
            findViewById(R.id.banner).setVisibility(View.GONE);
        }

        // Passing this as a touch listener compiles only because RecordBaseActivity supplies
        // OnTouchListener; this class itself implements only OnClickListener.
        findViewById(R.id.topic_voice).setOnTouchListener(this);
        // The switch starts selected, matching status 1, until saved values are loaded.
        switchBtn.setSelected(true);
        switchBtn.setOnClickListener(this);
        updateSwitch();
        // Edit mode fetches the stored values first. Registration mode has nothing stored, so it
        // picks a random title right away.
        if( !for_reg )
            new GetOldRightsTask().execute();
        else
            initRandomText();
    }
    
    /**
     * In registration mode the content panel is never hidden, since the switch row is gone there.
     */
    void updateSwitch(){
        if( !for_reg )
            contentView.setVisibility(switchBtn.isSelected()?View.VISIBLE:View.GONE);
    }
    
    void initRandomText(){
        // Builds a resource name from the user's wish, for example wish 3 gives "w3".
        // getIdentifier returns 0 when no such array exists, so the default array is used.
        int array_id = getResources().getIdentifier(
                "w"+Global.gUser.wish, "array", getPackageName());
        if( array_id == 0 )
            array_id = R.array.default_wish;
        String[] arr = getResources().getStringArray(array_id);
        Random r = new Random();
        // The chosen array must have at least one entry, because nextInt(0) throws.
        int pos = r.nextInt(arr.length);
        textBtn.setText(arr[pos]);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.title_back:
            finish();
            break;
        case R.id.title_skip:
            // Skip opens the main screen without saving anything.
            startActivity(new Intent(this, MainActivity.class));
            Global.onEvent(this, "clk_skip");
            finish();
            break;
        case R.id.switch_btn: {
            // Toggling only changes the local view state. Nothing reaches the server until finish
            // is pressed.
            switchBtn.setSelected(!switchBtn.isSelected());
            updateSwitch();
            break;
        }
        case R.id.text: {
            Intent intent = new Intent(this, SmartTopicActivity.class);
            intent.putExtra("text", textBtn.getText().toString());
            startActivityForResult(intent, REQUEST_TOPIC);
            break;
        }
        case R.id.finish: {
            new SaveTask().execute();
            break;
        }
        default:
            break;
        }
    }
    

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode==REQUEST_TOPIC && resultCode==RESULT_OK ){
            // Only an OK result replaces the title, so a cancelled topic screen leaves the current
            // text unchanged.
            String text = data.getStringExtra("text");
            textBtn.setText(text);
        }
    }
    
    @Override
    protected void sendAudio(byte[] data,int time){
        super.sendAudio(data, time);
        // Clips shorter than 1 are rejected with a toast, and any earlier accepted clip stays in
        // place.
        if( time<1 )
            Toast.makeText(this, "语音时长过短, 请重新录制", Toast.LENGTH_SHORT).show();
        else {
            audioData = data;
            audioTime = time;
            playAudioBtn.setVisibility(View.VISIBLE);
            recBtnText.setText("按住重录");
            // The new clip is given to the player as raw bytes, whereas loaded settings give it a
            // URL.
            playAudioBtn.setData(audioData, audioTime);
        }
    }
    
    /**
     * Saves the current screen state with up to three sequential requests, recording the first
     * failure in succ.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {
        ProgressDialogFragment dialog = null;
        boolean succ = true;
        
        @Override
        protected Void doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder("http://server.example/v1/");
            sb.append("privilege/updatestatus?");
            sb.append(Global.BASIC_URL_PARAM);
            sb.append("&uid=");
            sb.append(Global.gUid);
            sb.append("&status=");
            // Status is 1 when the switch is selected and 2 otherwise. GetOldRightsTask reads
            // status 1 back as selected.
            sb.append(switchBtn.isSelected()?1:2);
            
            // update switch status first
            String res = Utils.getUrl(sb.toString());
            // A response counts as success only if it is non-null and contains the "request
            // success" text.
            if( res==null || !res.contains("request success") )
                succ = false;
            
            // update title
            if( succ ){
                res = Utils.doJSONLPost("http://server.example/v1/" + "privilege/updatetitle?" + Global.BASIC_URL_PARAM + "&uid=" + Global.gUid,
                        "title=" + Uri.encode(textBtn.getText().toString()));
                if( res==null || !res.contains("request success") )
                    succ = false;
            }
            
            // upload audio
            if( succ && audioData!=null && audioTime>0 ){

                // The clip length travels as the time query parameter, and the bytes are posted
                // under the file name dialog.speex.
                res = Utils.doPostFile("http://server.example/v1/"+"privilege/uploadaudio?"+Global.BASIC_URL_PARAM+"&uid="+Global.gUid+"&time="+audioTime,
                        audioData, "dialog.speex");
                if( res==null || !res.contains("request success") )
                    succ = false;
            }

            return null;
        }
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog = ProgressDialogFragment.newInstance("正在保存");
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if( succ ){
                Toast.makeText(GirlRightsActivity.this, "保存女生特权成功", Toast.LENGTH_SHORT).show();
                // In registration mode the main screen is started after this activity finishes, so
                // the flow continues there.
                finish();
                if(for_reg)
                    startActivity(new Intent(GirlRightsActivity.this, MainActivity.class));
            }
            else{
                Toast.makeText(GirlRightsActivity.this, "保存失败, 请稍后重试", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Fetches the saved setting and fills the switch, title and audio player with it.
     */
    class GetOldRightsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialogFragment dialog = null;
        String res = null;
        
        @Override
        protected Void doInBackground(Void... params) {
            res = Utils.getUrl("http://server.example/v1/" + 
                    "privilege/get?"+Global.BASIC_URL_PARAM+"&uid="+Global.gUid);
            return null;
        }
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog = ProgressDialogFragment.newInstance("正在更新");
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // A response is parsed only if it contains the text "audio_url". Otherwise a failure
            // toast is shown and the views are left as they are.
            if( res!=null && res.contains("audio_url") ){
                try{
                    JSONObject json = new JSONObject(res);
                    // A missing status defaults to 1, which selects the switch.
                    int status = json.optInt("status", 1);
                    switchBtn.setSelected( status==1 );
                    updateSwitch();
                    
                    String title = json.optString("title", "");
                    textBtn.setText(title);
                    
                    String audio_url = json.optString("audio_url", "");
                    int time = json.optInt("time", 0);
                    // The player is shown only when both a non-empty URL and a positive duration
                    // were returned.
                    if( !TextUtils.isEmpty(audio_url) && time>0 ){
                        playAudioBtn.setVisibility(View.VISIBLE);
                        recBtnText.setText("按住重录");
                        playAudioBtn.setData(audio_url, time);
                    }
                } 
                catch(JSONException e){
                    
                }
               
            }
            else{
                Toast.makeText(GirlRightsActivity.this, "获取旧设置失败", Toast.LENGTH_LONG).show();
            }
            
            // Falls back to a random title whenever no title ended up in the button, whether from
            // a failed request, a parse error or an empty stored title.
            if( textBtn.getText().length()==0 )
                initRandomText();
        }
            
    }
    
}
