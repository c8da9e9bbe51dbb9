/*
 * Loads native libraries by name. DEFAULT loads through PddSoLoader with the app context, logs any
 * throwable, and reports whether loading has succeeded.
 */
package com.valdanor.pinduoduo.pmm.cmt;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.base.AppContextProvider;

public interface SoLoader {
    SoLoader DEFAULT = new SoLoader() {
        // One flag is shared by all library names: after any successful load, later calls return
        // true without loading, whatever libName is.
        boolean loaded = false;

        @Override
        public boolean loadSo(String libName) {
            if (loaded) {
                return true;
            }
            try {
                PddSoLoader.loadLibrary(AppContextProvider.getContext(), libName);
                loaded = true;
            } catch (Throwable e) {
                Logger.e("PddReport.ISoLoader", "load so throw " + NullSafeOps.safeThrowableMessage(e));
            }
            return loaded;
        }
    };

    boolean loadSo(String libName);
}
