// Stand-in for the Sina Weibo SDK's single sign-on (com.sina.weibo.sdk.auth.sso.SsoHandler): no
// Weibo account service can be had here. It signs in the account named by the system property
// "weibo.account" (by default this device's id, or "guest") with a fresh token, and answers the
// listener.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
    Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        values.putString("uid", System.getProperty("weibo.account", device == null ? "guest" : device));
        values.putString("access_token", UUID.randomUUID().toString());
        values.putString("expires_in", "86400");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onComplete(values);
            }
        });
    }
}
