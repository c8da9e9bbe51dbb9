/*
 * Loads the native c++_shared and titan libraries, either through the application's so loader or
 * through the Nova delegate. One static flag records whether the last attempt that did not throw
 * loaded both. isSoLoaded reads that flag, so it stays false until a load call succeeds.
 */
package com.valdanor.basiccomponent.titan.internal;

import android.content.Context;
import android.util.Log;

import com.valdanor.basiccomponent.nova.NovaDelegate;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.core.log.Logger;

public class TitanSoManager {
    private static final String TAG = "TitanSoManager";

    /**
     * Volatile so a load on one thread is seen by isSoLoaded callers on others.
     */
    private static volatile boolean soLoadSucc = false;

    public static boolean isSoLoaded() {
        return soLoadSucc;
    }

    public static boolean loadLibrary(Context context) {
        try {
            // Both loads run even when the first fails, because they are separate statements; the
            // flag is true only if both succeed, so true and false gives false.
            boolean  loadResult = Titan.getAppDelegate().getSoLoader().load(context, "c++_shared");
            boolean  titanResult = Titan.getAppDelegate().getSoLoader().load(context, "titan");
            soLoadSucc = loadResult && titanResult;
            com.valdanor.core.log.Logger.info(TAG, "loadLibrary :%s ,soLoadSucc:%s", loadResult && titanResult, soLoadSucc);
            return soLoadSucc;
        } catch (Throwable e) {
            String errStr = Log.getStackTraceString(e);
            Log.e(TAG, "load lib exception:" + errStr);
            com.valdanor.core.log.Logger.error(TAG, "load lib exception:%s", errStr);
            return false;
        }
    }

    /**
     * 从Nova中载入SO，先加载c++_shared，再加载titan
     *
     * @return 两个库是否都加载成功
     */
    public static boolean loadLibraryForNova() {
        try {
            boolean loadResult = false;
            boolean titanResult = false;
            NovaDelegate delegate = NovaWrapper.getDelegate();
            if (delegate != null) {
                loadResult = delegate.loadSo("c++_shared");
                titanResult = delegate.loadSo("titan");
            } else {
                Logger.error(TAG, "loadLibraryForNova must be After setNovaDelegateImpCls");
            }

            soLoadSucc = loadResult && titanResult;
            com.valdanor.core.log.Logger.info(TAG, "loadLibraryForNova :%s ,soLoadSucc:%s", loadResult && titanResult, soLoadSucc);
            return soLoadSucc;
        } catch (Throwable e) {
            Log.e(TAG, "load lib exception:" + Log.getStackTraceString(e));
            com.valdanor.core.log.Logger.error(TAG, "load lib exception:%s", Log.getStackTraceString(e));
            return false;
        }
    }
}
