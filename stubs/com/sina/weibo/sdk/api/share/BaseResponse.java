// Stand-in for the Sina Weibo SDK's share answer (com.sina.weibo.sdk.api.share.BaseResponse).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String transaction;
}
