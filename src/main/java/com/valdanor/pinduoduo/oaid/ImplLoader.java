/*
 * Maps each supported interface to a newly constructed implementation, matching the requested
 * class by canonical name. AdapterImplContainer calls getRealImplInstance reflectively and caches
 * what it returns, so this class keeps no state and builds a new object on every call. An unknown
 * class and a failing constructor both produce null after an error is written to the Android log.
 */
package com.valdanor.pinduoduo.oaid;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.oaid.impl.AppBuildInfoImpl;
import com.valdanor.pinduoduo.oaid.impl.BaseApplicationImpl;
import com.valdanor.pinduoduo.oaid.impl.DateUtilsImpl;
import com.valdanor.pinduoduo.oaid.impl.DeprecatedAbImpl;
import com.valdanor.pinduoduo.oaid.impl.LoggerImpl;
import com.valdanor.pinduoduo.oaid.impl.MMKVCompatImpl;
import com.valdanor.pinduoduo.oaid.impl.MarketPresentUtilsImpl;
import com.valdanor.pinduoduo.oaid.impl.MessageCenterImpl;
import com.valdanor.pinduoduo.oaid.impl.NumberUtilsImpl;
import com.valdanor.pinduoduo.oaid.impl.RomOsUtilsImpl;
import com.valdanor.pinduoduo.oaid.impl.RuntimeInfoImpl;
import com.valdanor.pinduoduo.oaid.impl.ThreadPoolImpl;
import com.valdanor.pinduoduo.oaid.impl.TimeStampImpl;
import com.valdanor.pinduoduo.oaid.interfaces.IAppBuildInfo;
import com.valdanor.pinduoduo.oaid.interfaces.IBaseApplication;
import com.valdanor.pinduoduo.oaid.interfaces.IDateUtils;
import com.valdanor.pinduoduo.oaid.interfaces.IDeprecatedAb;
import com.valdanor.pinduoduo.oaid.interfaces.ILogger;
import com.valdanor.pinduoduo.oaid.interfaces.IMarketPresentUtils;
import com.valdanor.pinduoduo.oaid.interfaces.INumberUtils;
import com.valdanor.pinduoduo.oaid.interfaces.IRomOsUtil;
import com.valdanor.pinduoduo.oaid.interfaces.IRuntimeInfo;
import com.valdanor.pinduoduo.oaid.interfaces.IThreadPool;
import com.valdanor.pinduoduo.oaid.interfaces.ITimeStamp;
import com.valdanor.pinduoduo.oaid.interfaces.message.IMessageCenter;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKVCompat;

public class ImplLoader {
    private static final String TAG = "Oaid.ImplLoader";

    /**
     * Checks thirteen interfaces in a fixed if-else chain, and the first whose canonical name
     * equals the requested one wins; for example, passing ITimeStamp.class fails the first eight
     * tests and returns a new TimeStampImpl.
     */
    public static <T> T getRealImplInstance(Class<T> clazz) {
        try {
            // getCanonicalName is null for anonymous and local classes; TextUtils.equals never
            // matches null against a real name, so such a class falls through to the no-match
            // branch.
            String className = clazz.getCanonicalName();
            if (TextUtils.equals(ILogger.class.getCanonicalName(), className)) {
                return (T) new LoggerImpl();
            } else if (TextUtils.equals(IAppBuildInfo.class.getCanonicalName(), className)) {
                return (T) new AppBuildInfoImpl();
            } else if (TextUtils.equals(IBaseApplication.class.getCanonicalName(), className)) {
                return (T) new BaseApplicationImpl();
            } else if (TextUtils.equals(IDeprecatedAb.class.getCanonicalName(), className)) {
                return (T) new DeprecatedAbImpl();
            } else if (TextUtils.equals(INumberUtils.class.getCanonicalName(), className)) {
                return (T) new NumberUtilsImpl();
            } else if (TextUtils.equals(IRomOsUtil.class.getCanonicalName(), className)) {
                return (T) new RomOsUtilsImpl();
            } else if (TextUtils.equals(IRuntimeInfo.class.getCanonicalName(), className)) {
                return (T) new RuntimeInfoImpl();
            } else if (TextUtils.equals(IThreadPool.class.getCanonicalName(), className)) {
                return (T) new ThreadPoolImpl();
            } else if (TextUtils.equals(ITimeStamp.class.getCanonicalName(), className)) {
                return (T) new TimeStampImpl();
            } else if (TextUtils.equals(IDateUtils.class.getCanonicalName(), className)) {
                return (T) new DateUtilsImpl();
            } else if (TextUtils.equals(IMarketPresentUtils.class.getCanonicalName(), className)) {
                return (T) new MarketPresentUtilsImpl();
            } else if (TextUtils.equals(IMessageCenter.class.getCanonicalName(), className)) {
                return (T) new MessageCenterImpl();
            } else if (TextUtils.equals(IMMKVCompat.class.getCanonicalName(), className)) {
                return (T) new MMKVCompatImpl();
            } else {
                Log.e(TAG, "no match impl: " + className);
            }
        } catch (Exception e) {
            Log.e(TAG, "get real impl instance fail: " + e);
        }
        return null;
    }
}
