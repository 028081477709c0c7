package com.quatetra.mimi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;

import com.quatetra.mimi.R;
import com.quatetra.mimi.data.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * HTTP calls to the app server, photo picking and cropping, and text and image helpers. The HTTP
 * calls block, so they run off the UI thread; each gives the response body, or null on failure.
 */
public class Utils {
    static final String BOUNDARY = "----MimiFormBoundary";

    public static String getUrl(String url) {
        return text(request(url, null, null));
    }

    /** Posts a form body such as "text=..."; gives "" rather than null on failure. */
    public static String doJSONLPost(String url, String body) {
        String res = text(request(url, "application/x-www-form-urlencoded", body.getBytes()));
        return res == null ? "" : res;
    }

    /** Uploads the bytes as the multipart file field "file". */
    public static String doPostFile(String url, byte[] data, String fileName) {
        return postParts(url, new String[]{"file"}, new String[]{fileName}, new byte[][]{data});
    }

    /** Uploads a video with its JPEG cover as the multipart fields "pic" and "video". */
    public static String doPostVideo(String url, byte[] coverJpeg, byte[] video) {
        return postParts(url, new String[]{"pic", "video"}, new String[]{"cover.jpg", "video.mp4"},
                new byte[][]{coverJpeg, video});
    }

    static String postParts(String url, String[] fields, String[] fileNames, byte[][] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < fields.length; i++) {
                if (data[i] == null)
                    continue;
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                        + "\"; filename=\"" + fileNames[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
                body.write(data[i]);
                body.write("\r\n".getBytes());
            }
            body.write(("--" + BOUNDARY + "--\r\n").getBytes());
        } catch (IOException e) {
            return null;
        }
        return text(request(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray()));
    }

    static String text(byte[] body) {
        try {
            return body == null ? null : new String(body, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** GET when body is null, else POST; gives the response bytes, or null on any failure. */
    static byte[] request(String url, String contentType, byte[] body) {
        try {
            URL u = new URL(url);
            // the setting that sends every request to this address instead of the URL's host
            String server = System.getProperty("mimi.server");
            if (server != null)
                u = new URL(server + u.getFile());
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                res.write(buf, 0, n);
            in.close();
            return res.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] compressBitmap2(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** The bitmap cut to the circle inside its square. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bmp) {
        int size = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, new Rect(0, 0, size, size), new Rect(0, 0, size, size), paint);
        return out;
    }

    static File photoFile(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "mimi");
        dir.mkdirs();
        return new File(dir, name);
    }

    public static void takeOrChoosePhoto(Activity activity, int requestCode) {
        takeOrChoosePhoto(activity, null, requestCode);
    }

    public static void takeOrChoosePhoto(Fragment fragment, int requestCode) {
        takeOrChoosePhoto(fragment.getActivity(), fragment, requestCode);
    }

    /** Offers the camera or the gallery; the result reaches the fragment if given, else the activity. */
    static void takeOrChoosePhoto(final Activity activity, final Fragment fragment, final int requestCode) {
        new AlertDialog.Builder(activity).setItems(R.array.take_photo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                if (which == 0) {
                    File f = photoFile("camera.jpg");
                    f.delete();
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.quatetra.mimi.files", f));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                }
                if (fragment != null)
                    fragment.startActivityForResult(intent, requestCode);
                else
                    activity.startActivityForResult(intent, requestCode);
            }
        }).show();
    }

    /** The photo a camera or gallery result points to, copied to a file if need be; null if none. */
    public static File getPhotoFromResult(Context context, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            File f = photoFile("camera.jpg");
            return f.exists() ? f : null;
        }
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath());
        try {
            File f = photoFile("chosen.jpg");
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            out.close();
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** Asks the system crop screen for a square avatar of the photo, answered with request 3021. */
    public static void doCropPhoto(Activity activity, File photo) {
        if (photo == null)
            return;
        File out = photoFile("avatar.jpg");
        out.delete();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(photo), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        activity.startActivityForResult(intent, 3021);
    }

    /** The avatar the last crop wrote, or null. */
    public static Bitmap getCropedImage() {
        return BitmapFactory.decodeFile(photoFile("avatar.jpg").getPath());
    }

    /** Parses "yyyy-MM-dd"; null for null, empty or other text. */
    public static Date parseBirthday(String birthday) {
        if (TextUtils.isEmpty(birthday))
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(birthday);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole years from the date to today; 0 without a date. */
    public static int getAge(Date birthday) {
        if (birthday == null)
            return 0;
        Calendar now = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.MONTH) * 100 + born.get(Calendar.DAY_OF_MONTH))
            age--;
        return age;
    }

    /** "province city", or "" when neither is set. */
    public static String getLocationString(String province, String city) {
        if (TextUtils.isEmpty(province) && TextUtils.isEmpty(city))
            return "";
        return (province == null ? "" : province) + " " + (city == null ? "" : city);
    }

    /** One line under a user's name: age and place, as far as known. */
    public static String getDisplayUserInfo(UserInfo user) {
        Date bd = parseBirthday(user.birthday);
        String place = getLocationString(user.province, user.city);
        return bd == null ? place.trim() : getAge(bd) + "岁 " + place.trim();
    }

    /** A time label: the clock time for today, else month, day and time; "" for no time. */
    public static String fixTime(long millis) {
        if (millis == 0)
            return "";
        return new SimpleDateFormat(DateUtils.isToday(millis) ? "HH:mm" : "MM-dd HH:mm").format(new Date(millis));
    }

    /** The text with each emoji label (R.array.emoji_labels) shown as its zemoji image. */
    public static SpannableString addEmojiSpan(Context context, String text) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (text == null)
            return span;
        String[] labels = context.getResources().getStringArray(R.array.emoji_labels);
        for (int i = 0; i < labels.length; i++) {
            for (int at = text.indexOf(labels[i]); at >= 0; at = text.indexOf(labels[i], at + labels[i].length())) {
                span.setSpan(new ImageSpan(context, R.drawable.zemoji_e001 + i), at, at + labels[i].length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** The distribution channel from the manifest's UMENG_CHANNEL meta-data; "" if none. */
    public static String getChannel(Context context) {
        try {
            String channel = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
            return channel == null ? "" : channel;
        } catch (Exception e) {
            return "";
        }
    }
}
