/*
 * Implements the session with no fields of its own. Every getter and setter reads or writes one of
 * three preference stores (EncryptedPrefs, StartupPrefs or StationPrefs), so values persist across
 * instances and a new UserSessionImpl sees what another one saved. Within this class, updateUser
 * is the only path that writes the access token and user id, and when it writes them it also
 * broadcasts "message_app_info_changed" through MessageCenter2. saveLoginInfo writes the profile
 * fields in one synchronized call. getBizType can also write: it turns a stored 0 into 1.
 */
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

    /**
     * Each save*Cache helper maps one field to one store, and the matching getter must read that
     * same store. For example, the mobile is written through StationPrefs.setUserPhone and read
     * back through StationPrefs.getUserPhone.
     */
    private void saveAccessTokenCache(String value)
    {
        EncryptedPrefs.setAccessToken(value);
    }

    private void saveUserIdCache(String value)
    {
        StartupPrefs.setUid(value);
    }

    private void saveUserNameCache(String value)
    {
        EncryptedPrefs.setUserName(value);
    }

    private void saveMobileCache(String value)
    {
        StationPrefs.setUserPhone(value);
    }

    private void saveUnMosaicMobileCache(String value)
    {
        EncryptedPrefs.setUnMosaicMobile(value);
    }

    private void saveUserTypeCache(int userType)
    {
        StationPrefs.setUserType(userType);
    }

    @Override
    public String getAccessToken()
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
     * As the saves below show, s is the new access token and s1 is the new user id. A null for
     * either is stored as "".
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
        String s6 = getAccessToken();
        // s is reused here to hold the old user id, so from this point the new token lives only in
        // s4.
        s = getUserId();
        PLog.i("PDDUser", "oldUserId=%s;userId=%s", new Object[] {
            s, s5
        });
        // Nothing is saved or broadcast when account and user id are unchanged
        if(!TextUtils.equals(s6, s4) || !TextUtils.equals(s, s5) || !AbTest.isTrue("ab_fix_app_info_broadcast_23700", true))
        {
            // This block is reached when the token or the id differs, or when the AB flag reads
            // false; with the flag off, an unchanged token and id are still saved and broadcast.
            saveUserIdCache(s5);
            saveAccessTokenCache(s4);
            try
            {
                // Only the message name is set. The new token and id are already saved at this
                // point, so anything that reads the session after the message gets the new values.
                JsonMessage jsonmessage = new JsonMessage();
                jsonmessage.name = "message_app_info_changed";
                MessageCenter2.getInstance().sendMessageOptionally(jsonmessage, true);
            }
            catch(Exception exception)
            {
                // A failed send is logged and swallowed, and the values saved above stay written.
                Logger.e("PDDUser", exception);
            }
        }
    }

    @Override
    public void setBizType(int bizType)
    {
        StartupPrefs.setBizType(bizType);
    }

    @Override
    public void setMobile(String mobile)
    {
        saveMobileCache(mobile);
    }

    /**
     * The method is synchronized on this instance, so two saveLoginInfo calls on one object cannot
     * interleave their writes; the other setters are not synchronized. A null name or mobile
     * becomes "", while orgCode goes unchanged through the public setOrgCode.
     */
    @Override
    public synchronized void saveLoginInfo(String userName, String mobile, int userType, String unMosaicMobile, String orgCode)
    {
        if(userName == null)
            userName = "";
        if(mobile == null)
            mobile = "";
        saveUserNameCache(userName);
        saveMobileCache(mobile);
        // The unmasked mobile is not normalized, so null is passed through as it is.
        saveUnMosaicMobileCache(unMosaicMobile);
        saveUserTypeCache(userType);
        setOrgCode(orgCode);
    }

    @Override
    public String getUserName()
    {
        return EncryptedPrefs.getUserName();
    }

    @Override
    public String getMobile()
    {
        return StationPrefs.getUserPhone();
    }

    @Override
    public String getUnMosaicMobile()
    {
        return EncryptedPrefs.getUnMosaicMobile();
    }

    @Override
    public void setUserStatus(int status)
    {
        // The status lives under the key "user_status" in StationPrefs, and getUserStatus returns
        // 0 while it is unset.
        StationPrefs.getPrefs().putInt("user_status", status);
    }

    @Override
    public int getUserType()
    {
        return StationPrefs.getUserType();
    }

    @Override
    public int getUserStatus()
    {
        return StationPrefs.getPrefs().getInt("user_status", 0);
    }

    @Override
    public int getBizType()
    {
        // This reads the same value setBizType writes, so setBizType(0) makes this return
        // 1.
        int i = StartupPrefs.getBizType();
        // An unset value is stored and reported as 1
        if(i == 0)
        {
            // Writing 1 back means later calls find 1 stored and take the else branch.
            StartupPrefs.setBizType(1);
            return 1;
        } else
        {
            return i;
        }
    }

    @Override
    public void setOrgCode(String orgCode)
    {
        StationPrefs.setOrgCode(orgCode);
    }

    /**
     * The org name goes to EncryptedPrefs, while the org code goes to StationPrefs.
     */
    @Override
    public void setOrgName(String orgName)
    {
        EncryptedPrefs.setOrgName(orgName);
    }

    @Override
    public String getOrgCode()
    {
        return StationPrefs.getOrgCode();
    }

    @Override
    public String getOrgName()
    {
        return EncryptedPrefs.getOrgName();
    }

    @Override
    public boolean isElderMode()
    {
        return StartupPrefs.isElderMode();
    }

    @Override
    public void setElderMode(boolean elderMode)
    {
        StartupPrefs.setElderMode(elderMode);
    }
}
