package com.valdanor.pinduoduo.basekit.app.session;

import com.melvetor.android.common.auth.session.UserSession;
import com.melvetor.android.common.prefs.SecurePrefs;
import com.melvetor.android.common.prefs.StationPrefs;

/**
 * The signed-in account as the screens read it: who is signed in (uid, token), the station's
 * business line and the user's details saved after sign-in. Every value is read from and written
 * to the session provider that AppSession holds (prefs-backed), so it stays across restarts.
 * The callers know it under several names (getUserInfo, getAccount, getCurrentUser, getConfig ...).
 */
public class AccountInfo {
    private final AppSession appSession;

    AccountInfo(AppSession appSession) {
        this.appSession = appSession;
    }

    private UserSession session() {
        return appSession.getAuthProvider();
    }

    // ---- sign-in state ----

    public boolean isLogin() {
        return session().isLogin();
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    public boolean isActive() {
        return isLogin();
    }

    /** The chat's store is named by the signed-in user (ChatDbMigrator), so it is there once one is. */
    public boolean isImReady() {
        return isLogin();
    }

    /** Signed in with a user who has not been activated (user status 0). */
    public boolean isInactive() {
        return isLogin() && getStatus() == 0;
    }

    public String getUid() {
        return session().getUserId();
    }

    public String getUserId() {
        return getUid();
    }

    /** Key of per-account caches: the uid. */
    public String getAccountKey() {
        return getUid();
    }

    public String getAccessToken() {
        return session().getAccessToken();
    }

    public String getToken() {
        return getAccessToken();
    }

    /** Signs in (or switches) to this account; an empty token signs out. */
    public void updateAccount(String token, String uid) {
        session().updateUser(token, uid);
    }

    public void setCredentials(String token, String uid) {
        updateAccount(token, uid);
    }

    // ---- the station's business line: 1 town station, 2 rural co-delivery ----

    public int getBizType() {
        return session().getBizType();
    }

    public void updateBizType(int bizType) {
        session().setBizType(bizType);
    }

    public void setBusinessTypes(int bizType) {
        updateBizType(bizType);
    }

    public int getCurrentBizType() {
        return getBizType();
    }

    public int getBusinessType() {
        return getBizType();
    }

    public int getUserLevel() {
        return getBizType();
    }

    public int getSiteType() {
        return getBizType();
    }

    public int getStationType() {
        return getBizType();
    }

    public int getBizLine() {
        return getBizType();
    }

    public int getBizLineType() {
        return getBizType();
    }

    public int getHostType() {
        return getBizType();
    }

    public int getRole() {
        return getBizType();
    }

    public int getRoleType() {
        return getBizType();
    }

    public int getEnvType() {
        return getBizType();
    }

    public int getScanMode() {
        return getBizType();
    }

    // ---- user details, saved after sign-in ----

    public void saveUserInfo(String name, String mobile, int type, String unMosaicMobile, String orgCode) {
        session().saveLoginInfo(name, mobile, type, unMosaicMobile, orgCode);
    }

    public String getName() {
        return session().getUserName();
    }

    public String getUserName() {
        return getName();
    }

    public String getMobile() {
        return session().getMobile();
    }

    public String getUnMosaicMobile() {
        return session().getUnMosaicMobile();
    }

    /** The business line again (its callers test 1 for town, 2 for rural), not getType. */
    public int getUserType() {
        return getBizType();
    }

    /** The user's type as saved with the user info. */
    public int getType() {
        return session().getUserType();
    }

    public int getStatus() {
        return session().getUserStatus();
    }

    public void setStatus(int status) {
        session().setUserStatus(status);
    }

    /** The station's organisation code, which is also its station / site code. */
    public String getOrgCode() {
        return session().getOrgCode();
    }

    public String getStationId() {
        return getOrgCode();
    }

    public String getStationCode() {
        return getOrgCode();
    }

    public String getSiteCode() {
        return getOrgCode();
    }

    /** The org name that sign-in and the rural home's org switch save (DeviceInfoStore's unique id). */
    public String getOrgName() {
        return SecurePrefs.getUniqueId();
    }

    public boolean isElderMode() {
        return session().isElderMode();
    }

    public void setElderMode(boolean elderMode) {
        session().setElderMode(elderMode);
    }

    /**
     * The user's floating-window mode (1: the floating search window shows in the app), kept with
     * the user's details. Nothing in this tree stores it yet, so it reads 0 (off) until it is saved.
     */
    public int getFloatingMode() {
        return StationPrefs.getPrefs().getInt("floating_mode", 0);
    }

    /**
     * The user's tag (the upgrade check sends it as a custom dimension), kept with the user's
     * details. Nothing in this tree stores it yet, so it reads null until it is saved.
     */
    public String getTag() {
        return StationPrefs.getPrefs().getString("tag", null);
    }
}
