/*
 * Sets up the key-value store factory at application creation, then registers PrefsProvider as the
 * store class. The MMKVHost passed in always allows use and loads native libraries through
 * PddSoLoader.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.kv.StoreManager;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.kv.MMKVHost;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.PrefsProvider;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.StartupUtils;

public class SoLoaderInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        // The process name, main-process flag and debug flag are passed, followed by a fixed true.
        KvStoreFactory.init(application, ProcessUtils.getProcessName(application), StartupUtils.isMainProcess(application), AppInfo.debugEnabled, true, new MMKVHost() {
            @Override
            public boolean isAllowed() {
                return true;
            }

            @Override
            public void loadLibrary(String s) {
                try {
                    // Load failures are printed and swallowed, so loadLibrary never throws back
                    // into the store factory.
                    PddSoLoader.loadLibrary(application, s);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // This runs after KvStoreFactory.init returns; keep this order.
        StoreManager.setStoreClass(PrefsProvider.class);
    }

}
