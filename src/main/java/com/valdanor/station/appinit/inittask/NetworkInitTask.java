/*
 * Installs network delegates at app creation. It registers HttpDnsConfig as the DNS delegate
 * class, then sets a new QuickCallBizDelegateImpl on QuickCallBizLogic and records how long that
 * call took as startup step var4_ct.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.os.SystemClock;

import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.http.dns.DnsDelegateProvider;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.HttpDnsConfig;
import com.valdanor.station.appinit.core.QuickCallBizDelegateImpl;
import com.valdanor.station.coldstart.AppStartMonitor;

public class NetworkInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        DnsDelegateProvider.getInstance().setDelegateClass(HttpDnsConfig.class);
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the duration. Only
        // setDelegate is timed, not the DNS registration.
        long delStart = SystemClock.elapsedRealtime();
        QuickCallBizLogic.getInstance().setDelegate(new QuickCallBizDelegateImpl());
        AppStartMonitor.getInstance().recordStep("var4_ct", SystemClock.elapsedRealtime() - delStart);
    }
}
