/*
 * Saves an OAuth access token (a Weibo SDK Oauth2AccessToken) and the openid, username, uid and
 * expires_in strings into the "com_tencent_auth" shared preferences, and loads them back.
 * keepAccessToken writes them all, readAccessToken fills the shared token object and the fields
 * from storage, and clear resets both.
 */
package com.quatetra.mimi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class TencentOauth2AccessToken {
	private static final String PREFERENCES_NAME = "com_tencent_auth";
	public String openid = null;
	public String username = null;
	public String uid = null;
	public String expires_in = null;
	
	public Oauth2AccessToken token = new Oauth2AccessToken();
	
	public TencentOauth2AccessToken() {
		
	}
    /**
     * Puts the token string, its expiry time and the four string fields into one editor, and
     * commit writes them synchronously.
     */
    public void keepAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, 
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token.getToken());
        editor.putLong("expiresTime", token.getExpiresTime());
        editor.putString("expires_in", expires_in);
        editor.putString("openid", openid);
        editor.putString("username", username);
        editor.putString("uid", uid);
        editor.commit();
    }
    
    /**
     * Swaps in a new empty token instead of changing the old one, so a caller still holding the
     * previous object keeps its values.
     */
    public void clear(Context context) {
    	token = new Oauth2AccessToken();
    	
    	SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, 
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
        
        openid = null;
        username = null;
        uid = null;
        expires_in = null;
    }
	 
	/**
	 * Fills the existing token object in place and returns that same object. With nothing stored,
	 * the token is "" with expiry 0, the three ids are "" and expires_in is "0".
	 */
	public Oauth2AccessToken readAccessToken(Context context){		
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, 
                Context.MODE_APPEND);
        
		token.setToken(pref.getString("token", ""));
		token.setExpiresTime(pref.getLong("expiresTime", 0));
		openid = pref.getString("openid", "");
		username = pref.getString("username", "");
		uid = pref.getString("uid", "");
		expires_in = pref.getString("expires_in", "0");
        return token;
	}
}
