/*
 * Android service that exposes the Titan network core's binder: onCreate starts the shared
 * TitanNative instance and takes its ServiceStub, and onBind hands that stub to binding clients.
 * Creation problems are sent as error reports under one module number. Error code 1 marks a failed
 * onCreate, 2 a failed retry in onBind, and 3 a retry that succeeded.
 */
package com.valdanor.basiccomponent.titan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.client.LocalTitanServiceProxy;
import com.valdanor.basiccomponent.titan.client.TitanServiceRemoteProxy;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.appinit.inittask.TitanInitTask;

public class ServiceNative extends Service {
    /**
     * Module number attached to every error report this service sends.
     */
    private static final int TITAN_SERVICE_ERROR_MODULE = 100222;

    private ServiceStub stub;
    private static final String TAG = "Titan.ServiceNative";
    /**
     * Flow-control key that lets onBind retry native creation when it is on; the lookup defaults
     * to off.
     */
    private static final String AB_TITAN_NATIVE_CREATE_RETRY_ENABLE = "ab_titan_native_create_retry_enable_6270";

    /**
     * Returns the stub as is when onCreate succeeded. When the stub is still null and the flag is
     * on, create runs again; TitanNative records only success, so a failed attempt can be
     * repeated. With the flag off, a null stub is returned and clients get no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        long start = System.currentTimeMillis();
        Logger.i(TAG, "titan service onBind, stub:%s", stub);
        if (stub == null && AbTest.instance().isFlowControl(AB_TITAN_NATIVE_CREATE_RETRY_ENABLE, false)) {
            if (TitanNative.getInstance().create(getApplicationContext())) {
                stub = TitanNative.getInstance().getStub();
            } else {
                Logger.w(TAG, "TitanNative onCreate retry error");
            }

            // Sent after every retry, whether it succeeded or not.
            ErrorReport report = new ErrorReport.ErrorReportBuilder()
                    .withModule(TITAN_SERVICE_ERROR_MODULE)
                    .withErrorCode(stub == null ? 2 : 3)
                    .build();
            ITracker.PMMReport().reportError(report);

            Logger.i(TAG, "titan service create retry, cost:%d, stub:%s", (System.currentTimeMillis() - start), stub);
        }
        return stub;
    }

    @Override
    public void onCreate() {
        long start = System.currentTimeMillis();
        super.onCreate();
        if (TitanNative.getInstance().create(getApplicationContext())) {
            stub = TitanNative.getInstance().getStub();
            // The ":titan" process's own start configures the link (Titan.init there takes the local
            // proxy, with the config that start builds as it begins, now). Where the host runs this
            // service in the process that binds it through the remote proxy (which then holds a
            // config), that start never runs: configure the link here as it would.
            // That start's Titan.init also takes the main link's host (type 1) from the config.
            if (TitanServiceRemoteProxy.getInstance().getNetworkConfig() != null) {
                TitanNetworkConfig config = TitanInitTask.titanProcessNetworkConfig();
                // If several type 1 entries are present, the last non-null one sets the host.
                for (HostNetConfig hostNetConfig : config.hostNetConfigs) {
                    if (hostNetConfig != null && hostNetConfig.type == 1) {
                        TitanLogic.MAIN_LONG_LINK_HOST = hostNetConfig.originHost;
                    }
                }
                LocalTitanServiceProxy.getInstance().init(getApplicationContext(), config, null,
                        ProcessUtils.currentProcessName());
            }
        } else {
            Logger.w(TAG, "TitanNative onCreate error");
            // The failure report is sent ten seconds later from the network thread pool, not
            // inside onCreate.
            ThreadPool.getInstance().delayTask(ThreadBiz.Network, "ServiceNative#onCreateReport", new Runnable() {
                @Override
                public void run() {
                    Logger.w(TAG, "TitanNative onCreate error delay report");
                    ErrorReport report = new ErrorReport.ErrorReportBuilder()
                            .withModule(TITAN_SERVICE_ERROR_MODULE)
                            .withErrorCode(1)
                            .build();
                    ITracker.PMMReport().reportError(report);
                }
            }, 10 * 1000L);
        }

        Logger.i(TAG, "titan service created, cost:%d", (System.currentTimeMillis() - start));
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "titan service destroyed");
        super.onDestroy();
    }
}
