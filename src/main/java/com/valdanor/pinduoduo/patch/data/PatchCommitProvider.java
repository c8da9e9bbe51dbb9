/*
 * Finds the commit id of the installed build, caching only the value found in the manifest. It
 * first reads the KENIT_ID meta-data entry and strips its kenit_id_ prefix. If that fails, it
 * parses component/version.json from the assets with the shared Gson. One instance is shared
 * process-wide through getInstance.
 */
package com.valdanor.pinduoduo.patch.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.IoUtils;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.patch.data.model.VersionJson;

import java.io.InputStream;
import java.io.InputStreamReader;

public class PatchCommitProvider {
    private static volatile PatchCommitProvider instance = null;
    private final Context context;
    private String commitId;

    private PatchCommitProvider(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on a volatile field: only the first caller's context is kept, and
     * later contexts are ignored.
     */
    public static PatchCommitProvider getInstance(Context context) {
        if (null == instance) {
            synchronized (PatchCommitProvider.class) {
                if (null == instance) {
                    instance = new PatchCommitProvider(context);
                }
            }
        }
        return instance;
    }

    public String getCommitId() {
        // Only a manifest hit is stored here, so a commit id that came from the assets file is
        // read again on every call.
        if (null != commitId) {
            return commitId;
        }
        //get kenit meta_info first
        try {
            ApplicationInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            String metaInfo = info.metaData.getString("KENIT_ID");
            // Entries without the prefix fall through to the assets file. For example,
            // kenit_id_abc123 yields abc123.
            if (null != metaInfo && metaInfo.startsWith("kenit_id_")) {
                commitId = metaInfo.substring("kenit_id_".length());
                Logger.i("PatchData", "get commitId from metaInfo: " + commitId);
                return commitId;
            }
        } catch (Exception e) {
            // Any failure here is logged and not rethrown, so the assets lookup still runs. This
            // includes a missing package and absent meta-data, which throws inside the try.
            Logger.e("PatchData", "get kenit meta_info error: " + NullSafeOps.safeExceptionMessage(e));
        }

        InputStream is = null;
        try {
            is = context.getAssets().open("component/version.json");
            Gson gson = Foundation.getInstance().getServices().getGson(Lazies.identity()).get();
            VersionJson versionJson = gson.fromJson(new InputStreamReader(is), VersionJson.class);
            // Empty or malformed JSON throws inside the try and ends in the catch below. That
            // catch returns null.
            return versionJson.commitId;

        } catch (Exception e) {
            Logger.e("PatchData", "get kenit assets error: " + NullSafeOps.safeExceptionMessage(e));
            return null;
        } finally {
            // Runs on every path, including when open itself failed and is is still null.
            IoUtils.close(is);
        }
    }
}
