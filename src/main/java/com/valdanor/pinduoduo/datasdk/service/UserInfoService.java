/*
 * Gets user info for a list of ids, either returned directly or delivered through a callback once
 * fetched.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.model.UserInfo;

import java.util.List;

public interface UserInfoService {
    List<UserInfo> getUserInfos(List<String> userIds);

    void fetchUserInfos(List<String> userIds, RequestCallback<List<UserInfo>> callback);
}
