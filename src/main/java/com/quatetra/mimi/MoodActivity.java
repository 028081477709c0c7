/*
 * Composes and posts a text "mood" with an optional photo or video. Media comes from the launching
 * intent's URI, from the photo picker, or from RecordVideoActivity; a video is paired with a .jpg
 * cover at the same path. The decoded cover or photo is held in pic and shown as the preview.
 * PostTask runs three requests in order: get a new topic id, upload any media under that id, then
 * finish the topic with the text. The first failing step stops the task; on success it broadcasts
 * "update_my_room" and closes.
 */
package com.quatetra.mimi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.video.RecordVideoActivity;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MoodActivity extends FragmentActivity implements View.OnClickListener {
    EditText edit = null;
    ImageView iv = null;
    /**
     * The current preview; it is also the photo that gets uploaded and the cover sent along with a
     * video.
     */
    Bitmap pic = null;
    static final int REQUEST_TAKE_VIDEO = 12599;
    /**
     * Non-null means the post goes out as a video; it is cleared whenever a photo is chosen or a
     * cover fails to load.
     */
    File video_file = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mood);

        View v = findViewById(R.id.title_back);
        v.setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        edit = (EditText) findViewById(R.id.text);
        iv = (ImageView) findViewById(R.id.pic);
        iv.setOnClickListener(this);

        Uri uri = getIntent().getData();
        if (uri != null) {
            String path = uri.getPath();
            File f = new File(path);
            // For a video the cover is expected beside it, e.g. /x/clip.mp4 gives /x/clip.jpg.
            if (path.endsWith("mp4")) {
                video_file = f;
                File f2 = new File(path.replace(".mp4", ".jpg"));
                usePhoto(f2);
                // In onCreate no earlier photo exists, so a null pic means the cover was missing
                // or could not be decoded.
                if (pic == null) {
                    video_file = null;
                    Toast.makeText(this, "加载视频失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                video_file = null;
                usePhoto(f);
            }
        }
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
        switch (v.getId()) {
        case R.id.title_back:
            Global.onEvent(this, "clk_plus_return");
            finish();
            break;
        case R.id.done:
            Global.onEvent(this, "clk_plus_create_dialog");
            // Empty text is rejected before any network call, even when media is attached.
            if (edit.getText().length() == 0) {
                Toast.makeText(this, "什么都还没有写哦~", Toast.LENGTH_LONG).show();
                break;
            }
            new PostTask().execute();
            break;
        case R.id.pic:
            showAddMediaDialog();
            break;
        }
    }

    void showAddMediaDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("添加");
        ab.setItems(new String[] { "照片", "视频" }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    Global.onEvent(MoodActivity.this, "clk_take_emotion_pic");
                    // 3024 is the request code that onActivityResult matches for the photo result.
                    Utils.takeOrChoosePhoto(MoodActivity.this, 3024);
                    break;
                case 1:
                    Global.onEvent(MoodActivity.this, "clk_plus_vedio");
                    startActivityForResult(new Intent(MoodActivity.this, RecordVideoActivity.class),
                            REQUEST_TAKE_VIDEO);
                    break;
                }
            }
        });
        ab.setNegativeButton(android.R.string.cancel, null);
        ab.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or recording leaves the previous selection in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 3024: // photo taken or chosen
                video_file = null;
                File f = Utils.getPhotoFromResult(this, data);
                usePhoto(f);
                break;
            case REQUEST_TAKE_VIDEO:
                String path = data.getData().getPath();
                video_file = new File(path);
                File f2 = new File(path.replace(".mp4", ".jpg"));
                usePhoto(f2);
                // with no cover file, pic still holds an earlier photo
                if (pic == null || !f2.exists()) {
                    video_file = null;
                    Toast.makeText(this, "加载视频失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * A null or missing file leaves pic and the preview unchanged.
     */
    protected void usePhoto(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        int width = options.outWidth;

        options = new BitmapFactory.Options();
        // The sample size grows by one per 800 pixels of width: 1920 gives 3, 800 gives 2, and
        // anything narrower than 800 gives 1, which decodes at full size.
        options.inSampleSize = width / 800 + 1;

        pic = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        iv.setImageBitmap(pic);
    }

    class PostTask extends AsyncTask<Void, Void, Void> {
        ProgressDialogFragment dialog = null;
        String res = null;
        /**
         * Starts true and is set false by any failing step.
         */
        boolean succ = true;

        @Override
        protected Void doInBackground(Void... params) {
            res = Utils.getUrl("http://api.example/v1/topic/newemotion?" + Global.BASIC_URL_PARAM + "&uid=" + Global.gUid);

            // A missing response, bad JSON or an absent field all leave 0, which stops the post
            // before any upload.
            long topic_id = 0;
            try {
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    topic_id = json.optLong("topic_id", 0);
                }
            } catch (JSONException e) {
            }
            if (topic_id == 0) {
                succ = false;
                return null;
            }

            // A video takes precedence over a photo, and its cover bitmap is uploaded with it.
            if (video_file != null) {
                final StringBuilder sb = new StringBuilder("http://api.example/v1/");
                sb.append("dialog/newvideodialog?");
                sb.append("tid=").append(topic_id).append('&');
                sb.append(Global.BASIC_URL_PARAM);
                sb.append("&uid=").append(Global.gUid);
                byte[] pic_data = Utils.compressBitmap2(pic);
                byte[] video_data = null;
                try {
                    FileInputStream fis = new FileInputStream(video_file);
                    video_data = new byte[(int) video_file.length()];
                    fis.read(video_data);
                    fis.close();
                } catch (Exception e) {
                    succ = false;
                    return null;
                }
                res = Utils.doPostVideo(sb.toString(), pic_data, video_data);
                // Success is judged by the reply containing "dialog_id", not by parsing it.
                if (res == null || !res.contains("dialog_id")) {
                    succ = false;
                    return null;
                }
            } else if (pic != null) {
                // Sent as "width,height", e.g. a 1080 by 1440 bitmap gives "1080,1440".
                String size = String.format("%d,%d", pic.getWidth(), pic.getHeight());
                byte[] photo = Utils.compressBitmap2(pic);
                res = Utils.doPostFile("http://api.example/v1/" +
                        "dialog/newpicdialog_v2?size=" + size + "&" + Global.BASIC_URL_PARAM + "&uid=" + Global.gUid + "&tid=" + topic_id,
                        photo, "dialog.jpg");
                if (res == null || !res.contains("dialog_id")) {
                    succ = false;
                    return null;
                }
            }

            // A text-only post comes straight here after getting its topic id; the text is
            // URI-encoded into the "topic" form field.
            res = Utils.doJSONLPost("http://api.example/v1/" +
                    "topic/finishemotion_v2?" + Global.BASIC_URL_PARAM + "&uid=" + Global.gUid + "&tid=" + topic_id,
                    "topic=" + Uri.encode(edit.getText().toString()));
            if (res == null || !res.contains("initiator_uid")) {
                succ = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts and dismissed in onPostExecute whatever the
            // outcome.
            dialog = ProgressDialogFragment.newInstance("正在发表心情");
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (succ) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MoodActivity.this);
                // Tells local listeners that the user's room has a new post.
                lbm.sendBroadcast(new Intent("update_my_room"));

                Toast.makeText(MoodActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(MoodActivity.this, "发表失败, 请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
