/*
 * Obtains the device's anonymous advertising id on one of two routes chosen in init, caches it in
 * oaidValue and passes it to saveOaid. In release builds where the flag check returns false, it
 * binds a system identifier service, reads the id through the AIDL stub on a pooled thread and
 * then unbinds. Otherwise it calls the HMS ads identifier client on a pooled thread. Both routes
 * set initialized after the attempt whether or not a value was read, so getOaid returns null until
 * a background task finishes and may stay null afterwards.
 */
package com.valdanor.pinduoduo.t.hms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.proxy.AppBuildInfo;
import com.valdanor.pinduoduo.oaid.proxy.DeprecatedAb;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.ThreadPool;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;
import com.valdanor.pinduoduo.oaid2.OaidSupplier;
import com.deviceid.oaid.IOpenDeviceIdentifierService;

public class HmsIdentifier extends IdentifierBase implements OaidSupplier {
    private void bindHmsService(Context ctx) {
        // Pinning the intent to one package means only that package's service can answer the bind.
        final Intent hmsIntent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
        hmsIntent.setPackage("com.huawei.hwid");

        try {
            ctx.bindService(hmsIntent, new ServiceConnection() {

                private void handleBinder(IBinder binder) {
                    readHmsOaid(binder);
                    // Unbinding in the same task releases the connection right after the single
                    // read.
                    ctx.unbindService(this);
                }

                @Override
                public void onServiceConnected(ComponentName scn, IBinder ib) {
                    Logger.i("Identifier", "hms channel service connected");

                    // The binder call runs as a pool task rather than on the main thread, which is
                    // where onServiceConnected is delivered.
                    ThreadPool.instance().computeTask("hw_oaid", () -> handleBinder(ib));

                }

                @Override
                public void onServiceDisconnected(ComponentName scn) {
                    Logger.i("Identifier", "hms channel service disconnected");
                }

            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // A failed bind is only logged, and no read is attempted.
            Logger.e("Identifier", e);
        }
    }

    private void readHmsOaid(IBinder ib) {
        try {
            IOpenDeviceIdentifierService is = IOpenDeviceIdentifierService.Stub.asInterface(ib);
            oaidValue = is.getOaid();
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Throwable e) {
            Logger.e("Identifier", NullSafeOps.safeThrowableMessage(e));
        }
        initialized = true;
    }

    private void fetchAdvertisingId(Context ctx) {
        try {
            // This method is only reached through the pool task in init, so the blocking client
            // call stays off the caller's thread.
            oaidValue = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Throwable e) {
            Logger.e("Identifier", e);
        }
        initialized = true;
    }

    private void fetchAdvertisingIdInBackground(final Context ctx) {
        fetchAdvertisingId(ctx);
    }

    @Override
    public void init(Context ctx) {
        boolean allow = DeprecatedAb.instance().isFlowControl("ab_hw_oaid_new_method_5150",true);
        // Debug builds always take the client route. Release builds bind the service only when the
        // flag check returns false.
        if (!AppBuildInfo.instance().isDEBUG() && !allow) {
            bindHmsService(ctx);
        } else {
            // Query the id through the HMS ads SDK off the calling thread
            final Context initContext = ctx;
            ThreadPool.instance().computeTask("hw_oaid", () -> fetchAdvertisingIdInBackground(initContext));
        }
    }

    @Override
    public String getOaid() {
        return oaidValue;
    }

}
