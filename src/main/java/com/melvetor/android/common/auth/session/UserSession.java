package com.melvetor.android.common.auth.session;

/**
 * Contract for reading and writing the signed-in user's session data. The implementation keeps no
 * fields, so every call reads or writes preferences directly.
 */
public interface UserSession
{

    String getAccount();

    String getUserId();

    boolean isLogin();

    void updateUser(String s, String s1);

    void setAccountType(int i);

    void setSessionId(String s);

    /**
     * The first two strings become empty when null. The other strings are stored as given.
     */
    void saveLoginInfo(String s, String s1, int i, String s2, String s3);

    String getPhone();

    String getSessionToken();

    String getNickname();

    void setUserStatus(int i);

    int getAccountType();

    int getUserStatus();

    int getUserLevel();

    void setNickname(String s);

    void setAvatar(String s);

    String getDeviceToken();

    String getRefreshToken();

    boolean isPrivacyAgreed();

    void setPrivacyAgreed(boolean flag);
}
