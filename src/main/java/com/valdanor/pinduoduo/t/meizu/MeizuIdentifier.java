/*
 * Reads the anonymous id from a vendor content provider. When the provider has no value yet, it
 * listens for the vendor's id-change broadcast so it can query again. init runs queryOaidProvider
 * synchronously on the caller's thread, and parseOaidCursor turns the first cursor row into a
 * MeizuIdResult holding value, code and expiry. A non-empty value is cached in oaidValue and
 * saved. An empty one with a code other than 1000 registers OaidChangeReceiver at most once, and
 * its onReceive re-runs the query when the broadcast targets this app and the "oaid" type.
 * initialized is set after every query, even one that threw.
 */
package com.valdanor.pinduoduo.t.meizu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.proxy.AppBuildInfo;
import com.valdanor.pinduoduo.oaid.proxy.DeprecatedAb;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;
import com.valdanor.pinduoduo.oaid2.OaidSupplier;

import java.util.List;

public class MeizuIdentifier extends IdentifierBase implements OaidSupplier {
    /**
     * Non-null once registerOaidReceiver has run. It is never cleared, so at most one receiver is
     * registered per instance.
     */
    private BroadcastReceiver oaidReceiver;

    private void queryOaidProvider(Context ctx) {
        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
        // The id type travels in the selectionArgs slot of query; projection, selection and sort
        // order are all null.
        String[] params = new String[]{"oaid"};
        // try-with-resources closes the cursor on every exit, including the throwing ones.
        try (Cursor cursor = ctx.getContentResolver().query(uri, null, null, params, null)) {
            if (cursor != null) {
                MeizuIdResult result = parseOaidCursor(cursor);
                if (!TextUtils.isEmpty(result.value)) {
                    oaidValue = result.value;
                    Logger.i("Identifier", "oaid is: %s", oaidValue);
                    saveOaid(oaidValue);
                    initialized = true;
                } else {
                    // A provider code of exactly 1000 suppresses the receiver. Any other code,
                    // including 0 when the cursor has no code column, registers it if the build is
                    // debug or the flag check passes.
                    if (result.code != 1000 &&(AppBuildInfo.instance().isDEBUG() || DeprecatedAb.instance().isFlowControl("ab_enable_meizu_oaid_receiver_5200",true))) {
                        registerOaidReceiver(ctx);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached after any outcome, including a swallowed exception, so a failed query still
        // counts as finished.
        initialized = true;
    }

    private MeizuIdResult parseOaidCursor(Cursor cursor) {
        // The defaults, null value and code 0, stand whenever a column below is missing.
        MeizuIdResult result = new MeizuIdResult(null, 0);
        if (cursor == null) {
            Logger.i("Identifier", "parseValue fail, cursor is null.");
        } else if (cursor.isClosed()) {
            Logger.i("Identifier", "parseValue fail, cursor is closed.");
        } else {
            // Only the first row is read.
            cursor.moveToFirst();

            int columnIndex;
            columnIndex = cursor.getColumnIndex("value");
            if (columnIndex >= 0) {
                result.value = cursor.getString(columnIndex);
            } else {
                Logger.i("Identifier", "parseValue fail, index < 0.");
            }

            columnIndex = cursor.getColumnIndex("code");
            if (columnIndex >= 0) {
                result.code = cursor.getInt(columnIndex);
            } else {
                Logger.i("Identifier", "parseCode fail, index < 0.");
            }

            columnIndex = cursor.getColumnIndex("expired");
            if (columnIndex >= 0) {
                result.expired = cursor.getLong(columnIndex);
            } else {
                Logger.i("Identifier", "parseExpired fail, index < 0.");
            }

        }
        return result;
    }

    private void registerOaidReceiver(Context ctx) {
        // Repeated empty results or change broadcasts reach this method again, and this check
        // keeps it to a single registration.
        if (oaidReceiver != null) {
            return;
        }
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.meizu.flyme.openid.ACTION_OPEN_ID_CHANGE");
        oaidReceiver = new OaidChangeReceiver();
        try {
            // Below API 33, or when the flag check returns false, the four-argument overload is
            // used. Otherwise the five-argument overload passes 2, the value of
            // Context.RECEIVER_EXPORTED, so broadcasts from other apps still arrive. In both cases
            // only senders holding the named permission are delivered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !DeprecatedAb.instance().isFlowControl("ab_mezu_adapt_new_reciever_65100",false)) {
                ctx.registerReceiver(oaidReceiver, intent, "com.meizu.flyme.openid.permission.OPEN_ID_CHANGE", null);
            } else {
                ctx.registerReceiver(oaidReceiver, intent, "com.meizu.flyme.openid.permission.OPEN_ID_CHANGE", null,2);
            }
        } catch (Throwable ex) {
            Logger.i("Identifier", "mezu register receiver fail: " + ex);
        }
    }

    @Override
    public void init(Context ctx) {
        queryOaidProvider(ctx);
    }

    @Override
    public String getOaid() {
        return oaidValue;
    }

    /**
     * Inner class so onReceive can call queryOaidProvider on the enclosing instance and update its
     * cached id.
     */
    private class OaidChangeReceiver extends BroadcastReceiver {
        OaidChangeReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (ctx != null && intent != null) {
                boolean shouldUpdate = false;
                // Flag 1 compares one target package with ours, and flag 2 looks for ours in a
                // package list, with a missing list meaning no update. Flag 0 targets every app,
                // and any other value is ignored.
                int notifyFlag = intent.getIntExtra("openIdNotifyFlag", 0);
                Logger.d("Identifier", "shouldUpdateId, notifyFlag : " + notifyFlag);
                if (notifyFlag == 1) {
                    shouldUpdate = TextUtils.equals(intent.getStringExtra("openIdPackage"), NullSafeOps.safeGetPackageName(ctx));
                } else if (notifyFlag == 2) {
                    List packageList = intent.getStringArrayListExtra("openIdPackageList");
                    if (packageList != null) {
                        shouldUpdate = packageList.contains(NullSafeOps.safeGetPackageName(ctx));
                    }
                } else if (notifyFlag == 0) {
                    shouldUpdate = true;
                }

                if (!shouldUpdate) {
                    return;
                }

                String openIdType = intent.getStringExtra("openIdType");
                Logger.d("Identifier", "shouldUpdateId, openIdType : " + openIdType);
                // Only the "oaid" type triggers a new query. It runs on the thread that delivers
                // onReceive, since no handler was given at registration.
                if (TextUtils.equals("oaid", openIdType)) {
                    queryOaidProvider(ctx);
                }
            }
        }
    }
}
