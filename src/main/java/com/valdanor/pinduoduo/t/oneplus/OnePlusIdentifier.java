/*
 * Fetches an open id from a system service by binding an explicit component. The request passes
 * this app's package name and the SHA-1 of its first signing certificate in hex. init stores the
 * Context in a field before binding, because the pooled read uses that field rather than the bind
 * argument. The read caches oaidValue, saves it and sets initialized even after an exception. An
 * unbind failure is only logged and leaves the result unchanged.
 */
package com.valdanor.pinduoduo.t.oneplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import com.heytap.openid.IOpenId;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.ThreadPool;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;

import java.security.MessageDigest;

public class OnePlusIdentifier extends IdentifierBase {
    /**
     * Assigned by init before the bind; readOnePlusOaid and getAppSignatureSha1 both read it.
     */
    private Context context;

    private void bindOnePlusService(Context ctx) {
        final Intent serviceIntent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE");
        serviceIntent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
        try {
            ctx.bindService(serviceIntent, new ServiceConnection() {

                private void handleBinder(IBinder iBinder) {
                    readOnePlusOaid(iBinder);
                    // The unbind has its own try so an exception from it cannot escape the pool
                    // task after the id is already stored.
                    try {
                        ctx.unbindService(this);
                    } catch (Exception e) {
                        Logger.e("Identifier", e);
                    }
                }

                @Override
                public void onServiceConnected(ComponentName serviceComponentName, IBinder service) {
                    Logger.i("Identifier", "one-plus openid service connected");
                    // The remote read and the certificate hashing run on a pool task rather than
                    // on the main-thread callback.
                    ThreadPool.instance().computeTask("op_oaid", () -> handleBinder(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName serviceComponentName) {
                    Logger.i("Identifier", "one-plus openid service disconnected");
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e("Identifier", e);
        }
    }

    private void readOnePlusOaid(IBinder iBinder) {
        try {
            // A null hash, returned when the package info or digest is unavailable, is still
            // passed on to getOpenId.
            String appSignatureSha1 = getAppSignatureSha1(context);
            IOpenId openId = IOpenId.Stub.asInterface(iBinder);
            oaidValue = openId.getOpenId(context.getPackageName(), appSignatureSha1, "OUID");
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Exception e) {
            Logger.e("Identifier", e);
        }
        initialized = true;
    }

    /**
     * Returns the lowercase hex SHA-1 of the first signing certificate, or null when package info,
     * signatures or the digest cannot be obtained. A SHA-1 digest is 20 bytes, giving a
     * 40-character string.
     */
    private String getAppSignatureSha1(Context context) {
        String packageName = NullSafeOps.safeGetPackageName(context);
        Signature[] signs = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signs = pInfo.signatures;
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] signatureBytes;
        // Only the first certificate is hashed, and any further ones are ignored.
        if (signs != null && signs.length > 0) {
            signatureBytes = signs[0].toByteArray();

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA1");
                if (digest != null) {
                    byte[] digestBytes = digest.digest(signatureBytes);
                    StringBuilder builder = new StringBuilder();
                    int length = digestBytes.length;

                    for (int index = 0; index < length; ++index) {
                        // & 255 drops sign extension, and | 256 forces three hex digits so
                        // substring(1, 3) keeps a leading zero. For example, byte 0x0A gives 266,
                        // which is "10a" and becomes "0a". Byte -1 gives 511, which is "1ff" and
                        // becomes "ff".
                        byte digestByte = digestBytes[index];
                        // two lowercase hex digits per byte
                        String hex = Integer.toHexString(digestByte & 255 | 256).substring(1, 3);
                        builder.append(hex);
                    }

                    return builder.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when there are no signatures or the digest step threw.
        return null;
    }

    @Override
    public void init(Context ctx) {
        // Must precede the bind, since the pooled read dereferences this field.
        context = ctx;
        bindOnePlusService(ctx);
    }

    @Override
    public String getOaid() {
        return oaidValue;
    }

}
