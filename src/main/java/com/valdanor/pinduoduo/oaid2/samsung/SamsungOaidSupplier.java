/*
 * Obtains the OAID by binding to a vendor device-ID service and reading it through the
 * IDeviceIdService binder interface. init only starts the bind. The read happens later: the
 * connection callback hands the binder to a ThreadPool task, which reads, logs and saves the id,
 * sets initialized and then unbinds. Until that task runs, getOaid returns whatever oaidValue
 * already holds.
 */
package com.valdanor.pinduoduo.oaid2.samsung;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.deviceid.samsung.IDeviceIdService;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.ThreadPool;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;

public class SamsungOaidSupplier extends IdentifierBase {

    private void bindSamsungService(Context context) {
        final Intent intent = new Intent();
        intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");

        try {
            // Flag 1 is Context.BIND_AUTO_CREATE. If no connection is ever made, no callback runs,
            // so nothing in this class sets initialized.
            context.bindService(intent, new ServiceConnection() {
                // This lives inside the connection so that unbindService gets this same
                // ServiceConnection instance, which the platform matches to undo the bind. The id
                // is read first, while the binder is still bound.
                private void onBinderReady(IBinder service) {
                    handleBinder(service);
                    context.unbindService(this);
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Logger.i("Identifier", "samsung openid service connected");
                    // Read the id off the binder thread
                    ThreadPool.instance().computeTask("sm_oaid", () -> onBinderReady(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.i("Identifier", "samsung openid service disconnected");
                }
            }, 1);
        } catch (Exception e) {
            Logger.e("Identifier", e);
        }
    }

    private void handleBinder(IBinder service) {
        try {
            // getDeviceId is a remote call, so a RemoteException or a dead binder ends in the
            // catch. initialized is set whether or not the read worked.
            oaidValue = IDeviceIdService.Stub.asInterface(service).getDeviceId();
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Exception e) {
            Logger.e("Identifier", e);
        }

        initialized = true;
    }

    @Override
    public void init(Context context) {
        bindSamsungService(context);
    }

    @Override
    public String getOaid() {
        return oaidValue;
    }
}
