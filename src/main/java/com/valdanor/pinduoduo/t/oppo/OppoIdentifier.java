/*
 * Obtains an anonymous id by one of three routes chosen from the ROM's major version. init saves
 * the Context for later reads. It then calls initOppoHighOaid when isAboveColorOsV5 reports a
 * major version above 5, and initOppoLowOaid otherwise. The high route invokes a platform class
 * through reflection on the caller's thread, and falls back to initOppoSOaid when that throws or
 * returns null. The low and fallback routes bind a system service and read the id on a pooled
 * thread, identifying the app by package name and SHA-1 certificate hash. initialized is set only
 * when a route reaches its read or the reflection succeeds, so a route that never binds or is
 * skipped by its flag leaves it untouched.
 */
package com.valdanor.pinduoduo.t.oppo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.heytap.openid.IOpenId;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.proxy.DeprecatedAb;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.NumberUtils;
import com.valdanor.pinduoduo.oaid.proxy.RomOsUtil;
import com.valdanor.pinduoduo.oaid.proxy.ThreadPool;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;
import com.valdanor.pinduoduo.oaid2.OaidSupplier;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class OppoIdentifier extends IdentifierBase implements OaidSupplier {

    /**
     * Assigned in init before either route runs. The pooled read methods and the hash helper use
     * it.
     */
    private Context context;
    /**
     * Takes the digits of the part before the first dot. For example, "V11.1" becomes "V11", then
     * "11", which gives true, while "5.2" gives 5 and false. An empty version string counts as
     * above 5, and so does a first part with no digits, because 6 is the starting value and the
     * parse fallback.
     */
    private boolean isAboveColorOsV5() {
        String rom = RomOsUtil.instance()
                .getVersion();
        Logger.i("Identifier", "version: " + rom);
        if (TextUtils.isEmpty(rom)) {
            return true;
        }
        // The pattern escapes the dot so the split is on a literal period rather than any
        // character.
        String[] arr = NullSafeOps.safeStringSplit(rom, "\\.");
        int romVersion = 6;
        if (arr != null && arr.length > 0) {
            String version = arr[0].replaceAll("[^0-9]", "");
            if (!TextUtils.isEmpty(version)) {
                romVersion = NumberUtils.instance().parseInt(version,6);
            }
        }
        return romVersion > 5;
    }

    private void initOppoHighOaid(Context ctx) {
        Logger.i("Identifier", "init oppo supplier for above coloros V5");
        try {
            // system id provider, reached by reflection
            Class clz = Class.forName("com.android.id.impl.IdProviderImpl");
            Object idInstance = clz.newInstance();
            // API 29 and later call getOUID, and earlier levels call getOAID; both take a Context.
            Method method = clz.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "getOUID" : "getOAID", Context.class);
            oaidValue = (String) method.invoke(idInstance, ctx);
            // A null result moves to the bound-service fallback. The return skips setting
            // initialized here because the fallback's read sets it.
            if (oaidValue == null) {
                Logger.i("Identifier", "oppo high get oaid fail, try other way");
                initOppoSOaid(ctx);
                return;
            }
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Throwable ex) {
            Logger.e("Identifier", "get oaid fail for high: " + ex);
            initOppoSOaid(ctx);
            return;
        }
        initialized = true;
    }

    private void initOppoLowOaid(Context ctx) {
        Logger.i("Identifier", "init oppo supplier for below coloros V5");
        // Action plus explicit component pins the bind to one service in one package.
        final Intent intent = new Intent("action.com.oplus.stdid.ID_SERVICE");
        intent.setComponent(new ComponentName("com.coloros.mcs", "com.oplus.stdid.IdentifyService"));
        try {
            ctx.bindService(intent, new ServiceConnection() {

                private void handleBinder(IBinder binder) {
                    readOppoLowOaid(binder);
                    // The connection is released right after the single read.
                    ctx.unbindService(this);
                }

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Logger.i("Identifier", "oppo low identify service connected");
                    // The IPC read and the certificate hashing run on a pool task instead of the
                    // main-thread callback.
                    ThreadPool.instance().computeTask("op_oaid", () -> handleBinder(iBinder));
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Logger.i("Identifier", "oppo low identify service disconnected");
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e("Identifier", "oppo low bind service exception: " + e);
        }
    }

    private void readOppoLowOaid(IBinder iBinder) {
        try {
            IOpenId idService = IOpenId.Stub.asInterface(iBinder);
            // A null service leaves oaidValue as it was, and that value is still logged and saved
            // below.
            if (idService != null) {
                oaidValue = idService.getOpenId(context.getPackageName(), getAppSignatureSha1(context), "OUID");
            } else {
                Logger.i("Identifier", "oppo low not get service");
            }
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Exception e) {
            Logger.e("Identifier", "oppo low get oaid exception: " + e);
        }
        // Marked finished even when the read threw.
        initialized = true;
    }

    private void initOppoSOaid(Context ctx) {
        Logger.i("Identifier", "init oppo supplier for oppo s");
        // When the flag check returns false, nothing is bound and initialized is not set by this
        // route.
        if (!DeprecatedAb.instance().isFlowControl("ab_identifier_oppo_s_new_get_oaid_5970",true)) {
            Logger.i("Identifier", "not hit oppo s new ab");
            return;
        }
        // This is the same action and component that OnePlusIdentifier binds.
        final Intent intent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE");
        intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
        try {
            ctx.bindService(intent, new ServiceConnection() {
                private void handleBinder(IBinder binder) {
                    readOppoSOaid(binder);
                    // Unbinding here ends the connection once the fallback read has finished.
                    ctx.unbindService(this);
                }

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Logger.i("Identifier", "oppo s identify service connected");
                    ThreadPool.instance().computeTask("op_oaid", () -> handleBinder(iBinder));
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Logger.i("Identifier", "oppo s identify service disconnected");
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e("Identifier", "oppo s bind service exception: " + e);
        }
    }

    private void readOppoSOaid(IBinder iBinder) {
        try {
            IOpenId service = IOpenId.Stub.asInterface(iBinder);
            if (service != null) {
                // The arguments are the same as in readOppoLowOaid: package name, certificate hash
                // (possibly null) and the "OUID" type string.
                oaidValue = service.getOpenId(context.getPackageName(), getAppSignatureSha1(context), "OUID");
            } else {
                Logger.i("Identifier", "oppo s not get service");
            }
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Exception e) {
            Logger.e("Identifier", "oppo s get oaid exception: " + e);
        }
        // The fallback always marks the attempt finished once its read ends, whether it succeeded
        // or not.
        initialized = true;
    }

    /**
     * Computes the same value as OnePlusIdentifier's helper: 40 lowercase hex characters for the
     * first certificate's SHA-1, or null on any failure.
     */
    private String getAppSignatureSha1(Context ctx) {
        String packageName = NullSafeOps.safeGetPackageName(ctx);
        Signature[] nullSafeSignatureArray = null;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            nullSafeSignatureArray = pInfo.signatures;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (nullSafeSignatureArray == null || nullSafeSignatureArray.length <= 0) {
            return null;
        } else {
            // Only the first signing certificate contributes to the hash.
            byte[] signatureBytes = nullSafeSignatureArray[0].toByteArray();

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA1");
                if (digest != null) {
                    byte[] digestBytes = digest.digest(signatureBytes);
                    StringBuilder builder = new StringBuilder();
                    int length = digestBytes.length;

                    for (int index = 0; index < length; ++index) {
                        // For example, byte 0x0A becomes (10 | 256) = 266, which is "10a" and
                        // trims to "0a". Byte -1 becomes 511, which is "1ff" and trims to "ff".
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

            // Reached when the digest step throws.
            return null;
        }
    }

    @Override
    public void init(Context ctx) {
        context = ctx;
        // The choice is made once per init call, and only the high route can fall through to the
        // fallback.
        if (isAboveColorOsV5()) {
            initOppoHighOaid(ctx);
        } else {
            initOppoLowOaid(ctx);
        }
    }

    @Override
    public String getOaid() {
        return oaidValue;
    }
}
