/*
 * Fallback implementation that fetches nothing: fetchSo reports each listed library as ready at
 * once, ignoring tag and autoFetch, and loadSo hands the name straight to SoLoaderUtil.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.Iterator;
import java.util.List;

class DefaultDynamicSoImpl implements DynamicSoUtil.DynamicSoImpl {

    @Override
    public void fetchSo(List<String> libs, DynamicSoUtil.OnReadyListener readyListener, String tag, boolean autoFetch) {
        Iterator<String> iterator = NullSafeOps.safeListIterator(libs);
        while (iterator.hasNext()) {
            String name = iterator.next();
            readyListener.onReady(name);
        }
    }

    @Override
    public void loadSo(String soName) {
        SoLoaderUtil.loadSo(soName);
    }
}
