// Stand-in for the Sina Weibo SDK's share entry (com.sina.weibo.sdk.api.share.WeiboShareSDK): no
// Weibo client can be had here. The stand-in plays an installed client: it takes the message,
// keeps it in "sent", and answers ERR_OK back to the sharing activity through onNewIntent, as the
// client does.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.constant.WBConstants;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {
    public static final List<SendMultiMessageToWeiboRequest> sent = new ArrayList<SendMultiMessageToWeiboRequest>();

    public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
        return new IWeiboShareAPI() {
            public boolean isWeiboAppInstalled() {
                return true;
            }

            public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
            }

            public boolean checkEnvironment(boolean showDownloadDialog) {
                return true;
            }

            public boolean registerApp() {
                return true;
            }

            public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
                sent.add(request);
                Intent answer = new Intent(context, context.getClass());
                answer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                answer.putExtra("_weibo_resp_errcode", WBConstants.ErrorCode.ERR_OK);
                answer.putExtra("_weibo_transaction", request.transaction);
                ((Activity) context).startActivity(answer);
                return true;
            }

            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (!intent.hasExtra("_weibo_resp_errcode"))
                    return false;
                BaseResponse resp = new BaseResponse();
                resp.errCode = intent.getIntExtra("_weibo_resp_errcode", WBConstants.ErrorCode.ERR_FAIL);
                resp.transaction = intent.getStringExtra("_weibo_transaction");
                handler.onResponse(resp);
                return true;
            }
        };
    }
}
