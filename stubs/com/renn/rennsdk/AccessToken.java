// Stand-in for the Renren SDK's token (com.renn.rennsdk.AccessToken).
package com.renn.rennsdk;

public class AccessToken {
    public String accessToken;
    public String macKey;
    public long expiresIn;
}
