package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.os.SystemClock;

import com.valdanor.pinduoduo.basekit.http.dns.c_2;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.HttpDnsConfig;
import com.valdanor.station.appinit.core.QuickCallBizDelegateImpl;
import com.valdanor.station.coldstart.AppStartMonitor;

public class NetworkInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        c_2.a().b(HttpDnsConfig.class);
        // Times only the quick-call delegate setup; the DNS config registration above is not
        // counted in "var4_ct".
        long delStart = SystemClock.elapsedRealtime();
        com.valdanor.pinduoduo.arch.quickcall.c.b_2.h().i(new QuickCallBizDelegateImpl());
        AppStartMonitor.getInstance().recordStep("var4_ct", SystemClock.elapsedRealtime() - delStart);
    }
}
