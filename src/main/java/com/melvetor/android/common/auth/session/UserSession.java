/*
 * Defines the signed-in user's session: access token and user id, login state, and profile values
 * such as name, masked and unmasked mobile, user type and status, organization code and name,
 * business type, and an elder-mode flag.
 */
package com.melvetor.android.common.auth.session;

public interface UserSession
{

    String getAccessToken();

    String getUserId();

    boolean isLogin();

    void updateUser(String s, String s1);

    void setBizType(int bizType);

    void setMobile(String mobile);

    void saveLoginInfo(String userName, String mobile, int userType, String unMosaicMobile, String orgCode);

    String getUserName();

    String getMobile();

    String getUnMosaicMobile();

    void setUserStatus(int status);

    int getUserType();

    int getUserStatus();

    int getBizType();

    void setOrgCode(String orgCode);

    void setOrgName(String orgName);

    String getOrgCode();

    String getOrgName();

    boolean isElderMode();

    void setElderMode(boolean elderMode);
}
