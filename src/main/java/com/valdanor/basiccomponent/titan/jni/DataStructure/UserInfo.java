/*
 * Holds a user's id and token strings as public fields and tells whether they amount to a
 * logged-in user.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.text.TextUtils;

public class UserInfo {
    public String uid;//用户uid
    public String access_token;//用户访问token
    public String last_access_token;//上次用户访问token
    public String x_pdd_queries;//追踪
    public String mall_id;
    public UserInfo(String uid,String access_token,String last_access_token,String x_pdd_queries,String mall_id){
        this.uid = uid;
        this.access_token = access_token;
        this.last_access_token = last_access_token;
        this.x_pdd_queries = x_pdd_queries;
        this.mall_id = mall_id;
    }

    /**
     * True only when uid and access_token are both non-null and non-empty; the other three fields
     * play no part.
     */
    public boolean isLogin() {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(access_token))  {
            return false;
        } else {
            return true;
        }
    }
}
