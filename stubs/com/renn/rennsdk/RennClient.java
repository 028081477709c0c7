// Stand-in for the Renren SDK (com.renn.rennsdk.RennClient): no Renren service can be had here.
// login signs in the account named by the system property "renren.account" (a number; by default
// one taken from this device's id, or from "guest") with a fresh token, and tells the login listener.
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class RennClient {
    public interface LoginListener {
        void onLoginSuccess();

        void onLoginCanceled();
    }

    static RennClient instance;
    Context context;
    LoginListener listener;
    AccessToken token;
    Long uid;

    public static synchronized RennClient getInstance(Context context) {
        if (instance == null)
            instance = new RennClient();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    public void login(Activity activity) {
        String id = System.getProperty("renren.account");
        if (id == null) {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = Long.toString(Math.abs((long) (device == null ? "guest" : device).hashCode()));
        }
        uid = Long.valueOf(id);
        token = new AccessToken();
        token.accessToken = UUID.randomUUID().toString();
        token.macKey = UUID.randomUUID().toString();
        token.expiresIn = 2592000;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onLoginSuccess();
            }
        });
    }

    public AccessToken getAccessToken() {
        return token;
    }

    public Long getUid() {
        return uid;
    }
}
