// Stand-in for the Tencent QQ SDK (com.tencent.tauth.Tencent): no QQ service can be had here.
// login signs in the account named by the system property "qq.account" (by default this device's
// id, or "guest") with a fresh token; shareToQQ takes the share, keeps it in "shared" and reports
// success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tencent {
    public static final List<Bundle> shared = new ArrayList<Bundle>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(final Activity activity, String scope, final IUiListener listener) {
        final JSONObject json = new JSONObject();
        try {
            String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            json.put("openid", System.getProperty("qq.account", device == null ? "guest" : device));
            json.put("access_token", UUID.randomUUID().toString());
            json.put("expires_in", "7776000");
        } catch (JSONException e) {
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onComplete(json);
            }
        });
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        shared.add(params);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onComplete(new JSONObject());
            }
        });
    }
}
