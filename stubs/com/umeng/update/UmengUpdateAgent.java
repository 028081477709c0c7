// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): no update service can be
// had here. The newest version is the system property "mimi.update.version" (a version code); the
// check answers 0 (newer version), 1 (up to date) or 2 (wifi only, no wifi) against the app's own
// version code.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    static boolean autoPopup = true;
    static boolean onlyWifi = true;
    static UmengUpdateListener listener;

    public static void setUpdateAutoPopup(boolean b) {
        autoPopup = b;
    }

    public static void setUpdateListener(UmengUpdateListener l) {
        listener = l;
    }

    public static void setUpdateOnlyWifi(boolean b) {
        onlyWifi = b;
    }

    public static void forceUpdate(final Context context) {
        final UpdateResponse response = new UpdateResponse();
        int status;
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (onlyWifi && (net == null || net.getType() != ConnectivityManager.TYPE_WIFI)) {
            status = 2;
        } else {
            int current;
            try {
                current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                current = 0;
            }
            int newest = Integer.getInteger("mimi.update.version", current);
            response.hasUpdate = newest > current;
            response.version = Integer.toString(newest);
            status = response.hasUpdate ? 0 : 1;
        }
        final int result = status;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onUpdateReturned(result, response);
                if (autoPopup && result == 0)
                    showUpdateDialog(context, response);
            }
        });
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context).setTitle("发现新版本")
                .setMessage("新版本: " + response.version)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
