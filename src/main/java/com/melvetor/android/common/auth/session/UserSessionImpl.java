package com.melvetor.android.common.auth.session;

import android.text.TextUtils;

import com.melvetor.android.common.prefs.EncryptedPrefs;
import com.melvetor.android.common.prefs.StartupPrefs;
import com.melvetor.android.common.prefs.StationPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;

public class UserSessionImpl
    implements UserSession
{

    public UserSessionImpl()
    {
    }

    private void saveAccountCache(String s)
    {
        EncryptedPrefs.setAccessToken(s);
    }

    private void saveUserIdCache(String s)
    {
        StartupPrefs.setUid(s);
    }

    private void saveTokenCache(String s)
    {
        EncryptedPrefs.setUserName(s);
    }

    private void saveSessionCache(String s)
    {
        StationPrefs.setUserPhone(s);
    }

    private void saveNicknameCache(String s)
    {
        EncryptedPrefs.setUnMosaicMobile(s);
    }

    private void saveStatusCache(int i)
    {
        StationPrefs.setUserType(i);
    }

    @Override
    public String getAccount()
    {
        return EncryptedPrefs.getAccessToken();
    }

    @Override
    public String getUserId()
    {
        return StartupPrefs.getUid();
    }

    @Override
    public boolean isLogin()
    {
        return StartupPrefs.isLoggedIn();
    }

    /**
     * Null arguments are treated as empty strings, so null and "" count as the same value when
     * compared with the stored ones.
     */
    @Override
    public void updateUser(String s, String s1)
    {
        String s4;
        String s5;
        if(s == null)
            s4 = "";
        else
            s4 = s;
        if(s1 == null)
            s5 = "";
        else
            s5 = s1;
        String s6 = getAccount();
        // From here on, s holds the previously stored user id, not the argument.
        s = getUserId();
        PLog.i("PDDUser", "oldUserId=%s;userId=%s", new Object[] {
            s, s5
        });
        // Nothing is saved or broadcast when account and user id are unchanged
        if(!TextUtils.equals(s6, s4) || !TextUtils.equals(s, s5) || !AbTest.isTrue("ab_fix_app_info_broadcast_23700", true))
        {
            // The user id is written before the account, so a listener woken by the broadcast sees
            // both new values.
            saveUserIdCache(s5);
            saveAccountCache(s4);
            // A failed broadcast is only logged. The values saved above are kept.
            try
            {
                JsonMessage jsonmessage = new JsonMessage();
                jsonmessage.name = "message_app_info_changed";
                MessageCenter2.getInstance().sendMessageOptionally(jsonmessage, true);
            }
            catch(Exception exception)
            {
                Logger.e("PDDUser", exception);
            }
        }
    }

    @Override
    public void setAccountType(int i)
    {
        StartupPrefs.setBizType(i);
    }

    @Override
    public void setSessionId(String s)
    {
        saveSessionCache(s);
    }

    @Override
    public synchronized void saveLoginInfo(String s, String s1, int i, String s2, String s3)
    {
        if(s == null)
            s = "";
        if(s1 == null)
            s1 = "";
        saveTokenCache(s);
        saveSessionCache(s1);
        // The nickname value is not normalized, so null is passed through as it is.
        saveNicknameCache(s2);
        saveStatusCache(i);
        setNickname(s3);
    }

    @Override
    public String getPhone()
    {
        return EncryptedPrefs.getUserName();
    }

    @Override
    public String getSessionToken()
    {
        return StationPrefs.getUserPhone();
    }

    @Override
    public String getNickname()
    {
        return EncryptedPrefs.getUnMosaicMobile();
    }

    @Override
    public void setUserStatus(int i)
    {
        // Kept under the key "user_status", which getUserStatus reads. The default is 0 when the
        // key has never been written.
        StationPrefs.getPrefs().putInt("user_status", i);
    }

    @Override
    public int getAccountType()
    {
        return StationPrefs.getUserType();
    }

    @Override
    public int getUserStatus()
    {
        return StationPrefs.getPrefs().getInt("user_status", 0);
    }

    @Override
    public int getUserLevel()
    {
        // This reads the same value setAccountType writes, so setAccountType(0) makes this return
        // 1.
        int i = StartupPrefs.getBizType();
        // An unset value is stored and reported as 1
        if(i == 0)
        {
            StartupPrefs.setBizType(1);
            return 1;
        } else
        {
            return i;
        }
    }

    @Override
    public void setNickname(String s)
    {
        StationPrefs.setOrgCode(s);
    }

    @Override
    public void setAvatar(String s)
    {
        EncryptedPrefs.setOrgName(s);
    }

    @Override
    public String getDeviceToken()
    {
        return StationPrefs.getOrgCode();
    }

    @Override
    public String getRefreshToken()
    {
        return EncryptedPrefs.getOrgName();
    }

    @Override
    public boolean isPrivacyAgreed()
    {
        return StartupPrefs.isElderMode();
    }

    @Override
    public void setPrivacyAgreed(boolean flag)
    {
        StartupPrefs.setElderMode(flag);
    }
}
