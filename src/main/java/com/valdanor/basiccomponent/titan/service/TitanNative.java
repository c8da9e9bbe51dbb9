/*
 * Process-wide singleton that brings the native Titan core up once and tears it down. create loads
 * the native library and builds the ServiceStub around a Titan logic thread handler. It then
 * points native callbacks at that stub, starts the logic layer and forwards connectivity changes
 * to it. A non-null context marks the core as started. create and destroy2 both lock the instance
 * and key off that field, so repeated calls do nothing until the state flips.
 */
package com.valdanor.basiccomponent.titan.service;

import android.content.Context;
import android.os.Handler;

import com.valdanor.basiccomponent.titan.client.LocalTitanServiceProxy;
import com.valdanor.basiccomponent.titan.connectivity.ConnectionReceiver;
import com.valdanor.basiccomponent.titan.jni.C2Java;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;

public class TitanNative {
    private static final String TAG = "TitanNative";
    /**
     * Set only at the end of a successful create and cleared by destroy2; it also serves as the
     * started flag.
     */
    private Context context;
    private ServiceStub stub;
    private boolean connectionReceiverRegistered = false;
    private static boolean invokeAppEventFlag = true;
    private ConnectionReceiver.NetworkStateListener connectionListener;

    private static class InstanceHolder {
        private static final TitanNative instance = new TitanNative();
    }

    public static TitanNative getInstance() {
        return InstanceHolder.instance;
    }

    private TitanNative() {
    }

    public static boolean isInvokeAppEventOnSession() {
        return invokeAppEventFlag;
    }

    /**
     * Stops the logic layer and the local proxy, then unregisters the network listener. Clearing
     * context last lets a later create run the full setup again.
     */
    public synchronized void destroy2() {
        if (context == null) {
            Logger.i(TAG, "onDestroy has already called, ignore");
            return;
        }
        TitanLogic.stop();
        LocalTitanServiceProxy.getInstance().destroy();
        if (connectionReceiverRegistered) {
            try {
                ConnectionReceiver.getsIntance().unregister(connectionListener);
            } catch (Throwable e) {
                Logger.e(TAG, "registerReceiver exception:%s", e.toString());
            }
        }
        context = null;
        Logger.i(TAG, "titan native destroyed");
    }

    /**
     * Returns true at once if the core is already started. A null context or a failed library load
     * returns false without setting context, so a caller such as the service's onBind can try
     * again. The stub becomes the C2Java callback target before TitanLogic.init runs.
     */
    public synchronized boolean create(Context passedContext) {
        if (context != null) {
            Logger.i(TAG, "onCreate but conext not null, task as onCreate succ");
            return true;
        }
        if (passedContext == null) {
            Logger.e(TAG, "onCreate but context is null");
            return false;
        }
        if (TitanSoManager.loadLibrary(passedContext) == false) {
            return false;
        }
        Handler titanLogicHandler = ThreadRegistry.attachHandler(0);
        stub = new ServiceStub(passedContext, titanLogicHandler);
        TitanLogic.registerNativeXlog("libmarsxlog.so", TitanUtil.isDebugBuild(passedContext) ? 0 : 2);
        C2Java.setCallBack(stub);
        TitanLogic.init(passedContext, titanLogicHandler);
        try {
            connectionListener = new ConnectionReceiver.NetworkStateListener() {
                @Override
                public void onNetworkChanged(boolean connected) {
                    TitanLogic.onNetWorkChanged(connected);
                }
            };
            // If registering the listener fails, the failure is only logged and create still
            // succeeds. The core then gets no network-change calls from this listener.
            ConnectionReceiver.getsIntance().register(passedContext, connectionListener);
            connectionReceiverRegistered = true;
        } catch (Throwable e) {
            Logger.e(TAG, "registerReceiver exception:%s", e.toString());
        }
        context = passedContext;
        Logger.i(TAG, "onCreate succ");
        TitanLogic.loadAbAndConfigKeys();
        return true;
    }

    public synchronized Context getContext() {
        return context;
    }

    public ServiceStub getStub() {
        return stub;
    }
}
