/*
 * Holds a user's login credentials as four public strings, with a login check and a log form that
 * hides the token.
 */
package com.valdanor.basiccomponent.titan.info;

import android.text.TextUtils;

import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;

public class AuthInfo {
    public String uid;
    public String token;
    public String lat;
    public String mallId;

    public AuthInfo(String uid, String token, String lat, String mallId) {
        this.uid = uid;
        this.token = token;
        this.lat = lat;
        this.mallId = mallId;
    }

    @Override
    public String toString() {
        // Only the token passes through HeraNetUtils.mask; uid, lat and mallId print as they are.
        return "AuthInfo{" +
                "uid='" + uid + '\'' +
                ", token='" + HeraNetUtils.mask(token) + '\'' +
                ", lat='" + lat + '\'' +
                ", mallId='" + mallId + '\'' +
                '}';
    }

    /**
     * True only when uid and token are both non-null and non-empty; lat and mallId play no part.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
    }
}
