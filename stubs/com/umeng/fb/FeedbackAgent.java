// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): no feedback service can be
// had here. It keeps the user info for the process and logs the opening of the feedback screen.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    static UserInfo userInfo;
    Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    public void startFeedbackActivity() {
        Log.d("FeedbackAgent", "feedback from " + (userInfo == null ? null : userInfo.getContact()));
    }
}
