/*
 * Static fields hold the app context, the signed-in uid and user, a query-string prefix carrying
 * the app version, the image cache settings and the WeChat API handle; init fills all of them from
 * the application context. Preferences live in one private store and go through the typed helpers,
 * and each write is committed at once. The user record is a JSON file in private storage, named by
 * the uid and parsed with Gson. onPageStart and onPageEnd pass page names to the analytics library
 * and also set the foreground flag.
 */
package com.quatetra.mimi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quatetra.mimi.R;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.start_pages.LoginActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * App-wide state: the signed-in user, the shared image caches and options, preferences and cached
 * files. init must run before any of it is read; it loads the saved login again.
 */
public class Global {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * init sets this to the application context, not to an activity, so holding it statically does
     * not keep any screen alive.
     */
    public static Context gContext;
    public static String gUid;
    public static UserInfo gUser;
    public static String BASIC_URL_PARAM;
    public static ImageCache gImageDiscCache;
    public static DisplayImageOptions picImageOptions;
    public static IWXAPI wxapi;
    public static boolean isInForeground = false;
    /** Input mode of the dialog screen: 0 voice, 1 text. */
    public static int inputMode;

    static SharedPreferences prefs;

    /** Runs once per application; later calls return at once. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // Every screen shares the same application context, so repeat calls from any of them
        // return here.
        if (gContext == app)
            return;
        gContext = app;
        prefs = app.getSharedPreferences("mimi", Context.MODE_PRIVATE);
        String version = "";
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        // For example, version name 1.2 gives "os=android&ver=1.2"; if the lookup failed, the ver
        // value is left empty.
        BASIC_URL_PARAM = "os=android&ver=" + version;

        final File dir = new File(app.getCacheDir(), "volley_images");
        dir.mkdirs();
        gImageDiscCache = new ImageCache() {
            public Bitmap getBitmap(String url) {
                // The file name is url.hashCode() in hex, so a hash of 255 maps to the file "ff".
                // A file that is missing decodes to null, which the caller treats as a cache miss.
                return BitmapFactory.decodeFile(new File(dir, Integer.toHexString(url.hashCode())).getPath());
            }

            public void putBitmap(String url, Bitmap bitmap) {
                try {
                    FileOutputStream out = new FileOutputStream(new File(dir, Integer.toHexString(url.hashCode())));
                    // PNG is lossless, so the stored file keeps the bitmap's exact pixels.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                }
            }
        };
        picImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.drawable.pic_load)
                .showImageForEmptyUri(R.drawable.pic_load).showImageOnFail(R.drawable.pic_load)
                .imageScaleType(ImageScaleType.EXACTLY).build();
        // The universal image loader is a process-wide singleton, so it is configured only on its
        // first init.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));

        wxapi = WXAPIFactory.createWXAPI(app, WX_APP_ID);
        wxapi.registerApp(WX_APP_ID);

        inputMode = prefs.getInt("input_mode", 1);
        gUid = prefs.getString("login_uid", "");
        // The user record file is named by the saved uid; when there is no such file, getFile
        // gives null and gUser is null.
        String user = getFile(gUid);
        gUser = user == null ? null : new Gson().fromJson(user, UserInfo.class);
    }

    /** Keeps the dialog screen's input mode for the next start. */
    public static void saveStatus() {
        prefs.edit().putInt("input_mode", inputMode).commit();
    }

    /** Drops the saved login and opens the login screen in place of every open one. */
    public static void logout(Context context) {
        // Only the uid and the login status are removed; the cached user file, gUser and all other
        // preferences stay.
        prefs.edit().remove("login_uid").remove("login_status").commit();
        gUid = "";
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK removes every
        // other screen in the task, so back cannot return into the signed-in app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void onEvent(Context context, String eventId) {
        // Events are reported against gContext, not the given context, so init must already have
        // run.
        MobclickAgent.onEvent(gContext, eventId);
    }

    /** Every screen reports here while shown, so this also tells whether the app is in front. */
    public static void onPageStart(String page, int index) {
        isInForeground = true;
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        // The flag reflects the most recent call, so it reads false only between one screen's end
        // and the next screen's start.
        isInForeground = false;
        MobclickAgent.onPageEnd(page);
    }

    public static boolean getBoolPref(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public static void setBoolPref(Context context, String key, boolean value) {
        // commit writes synchronously, so a read made right after this call sees the new value.
        prefs.edit().putBoolean(key, value).commit();
    }

    public static int getIntPref(String key, int def) {
        return prefs.getInt(key, def);
    }

    public static void setIntPref(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static long getLongPref(String key, long def) {
        return prefs.getLong(key, def);
    }

    public static void setLongPref(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public static void setStringPref(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** Writes text to the app's private file of that name. */
    public static void storeFile(String name, String data) {
        try {
            FileOutputStream out = gContext.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
        }
    }

    /** The text of the app's private file of that name, or null when there is none. */
    public static String getFile(String name) {
        try {
            InputStream in = new FileInputStream(new File(gContext.getFilesDir(), name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            // Decoded as UTF-8, which matches the encoding storeFile uses.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A name that was never stored throws FileNotFoundException, which is an IOException,
            // so the result is null.
            return null;
        }
    }

    public static String getWish(Context context, int wish) {
        return arrayItem(context, R.array.wishes, wish);
    }

    public static String getEducation(Context context, int education) {
        return arrayItem(context, R.array.education, education);
    }

    public static String getRevenue(Context context, int revenue) {
        return arrayItem(context, R.array.revenue, revenue);
    }

    public static String getMarriage(int marriage) {
        // 0 or any other unknown code means unset and shows "-".
        switch (marriage) {
        case 1:
            return "单身";
        case 2:
            return "非单身";
        default:
            return "-";
        }
    }

    /** The entry at a 1-based index, or "-" when the value is unset or out of range. */
    static String arrayItem(Context context, int arrayId, int index) {
        String[] items = context.getResources().getStringArray(arrayId);
        // With a three-entry array, 1 gives the first entry, 3 the last, and 0 or 4 give "-".
        return index > 0 && index <= items.length ? items[index - 1] : "-";
    }
}
