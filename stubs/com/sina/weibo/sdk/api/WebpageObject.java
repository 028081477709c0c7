// Stand-in for the Sina Weibo SDK's web page message (com.sina.weibo.sdk.api.WebpageObject).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public Bitmap thumb;

    public void setThumbImage(Bitmap bmp) {
        thumb = bmp;
    }
}
