/*
 * Reads the device identifier from a vendor system service that is bound by explicit component.
 * init binds the service. The connection callback then hands the binder to a pooled task, which
 * calls getDeviceId, caches the result in oaidValue, saves it and unbinds. initialized is set once
 * that read ends, failure included, so getOaid returns null before then.
 */
package com.valdanor.pinduoduo.t.lenovo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.deviceid.zui.IDeviceidInterface;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.ThreadPool;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;

public class LenovoIdentifier extends IdentifierBase {


    private void bindLenovoService(Context ctx) {
        final Intent hmsIntent = new Intent();
        // An explicit package and class targets exactly one component. If that component is not
        // installed, the callbacks never fire and nothing is read.
        hmsIntent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        try {
            ctx.bindService(hmsIntent, new ServiceConnection() {

                private void handleBinder(IBinder binder) {
                    readLenovoOaid(binder);
                    // Unbinding right after the single read keeps the service from staying bound.
                    ctx.unbindService(this);
                }

                @Override
                public void onServiceConnected(ComponentName scn, IBinder ib) {
                    Logger.i("Identifier", "lenovo openid service connected");
                    // The remote call runs on a pool task instead of the main-thread callback.
                    ThreadPool.instance().computeTask("lv_oaid", () -> handleBinder(ib));
                }

                @Override
                public void onServiceDisconnected(ComponentName scn) {
                    Logger.i("Identifier", "lenovo openid service disconnected");
                }

            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e("Identifier", e);
        }
    }

    private void readLenovoOaid(IBinder ib) {
        try {
            IDeviceidInterface openId = IDeviceidInterface.Stub.asInterface(ib);
            oaidValue = openId.getDeviceId();
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Exception e) {
            Logger.e("Identifier", e);
        }
        initialized = true;
    }

    @Override
    public void init(Context ctx) {
        bindLenovoService(ctx);
    }

    @Override
    public String getOaid() {
        return oaidValue;
    }
}
