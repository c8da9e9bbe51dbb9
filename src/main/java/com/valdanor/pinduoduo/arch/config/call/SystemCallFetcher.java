/*
 * Sends the A/B experiment request over a plain HttpURLConnection, as the alternative to
 * QuickCallFetcher. The constructor only stores the request parameters. fetch opens a POST
 * connection with common headers and writes the JSON body that buildRequestBody assembles from
 * build, device, provider and experiment-store data. It then parses a 200 response into an
 * ExpEntity. The call blocks the calling thread, and the callback runs on that thread before fetch
 * returns. The open connection is kept in a field so cancel can disconnect it.
 */
package com.valdanor.pinduoduo.arch.config.call;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.internal.util.RomInfoUtils;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.common.base.info.BaseInfo;
import xmg.mobilebase.common.base.info.BaseInfoProvider;

public class SystemCallFetcher implements PendingRequest<AbExpWorker.ExpEntity> {

    Supplier<String> appKey;
    List<String> forceUpdateKeys;
    long expVer;
    boolean ignoreCfgVer;
    long cfgVer;
    ConfigDelegate.Component component;
    /**
     * Assigned in fetch. cancel disconnects whatever connection this holds; before the first fetch
     * it is null, so cancel does nothing.
     */
    HttpURLConnection connection;

    public SystemCallFetcher(Supplier<String> appKey, List<String> forceUpdateKeys, long expVersion, boolean ignoreCfgVer, long cfgVer, ConfigDelegate.Component component) {
        this.appKey = appKey;
        this.forceUpdateKeys = forceUpdateKeys;
        this.expVer = expVersion;
        this.ignoreCfgVer = ignoreCfgVer;
        this.cfgVer = cfgVer;
        this.component = component;
    }

    /**
     * Failures while adding fields are caught and logged, and the JSON built up to that point is
     * still returned. A request can therefore go out with only part of its fields.
     */
    private String buildRequestBody() {
        // version sys brand model appid network arch exp_ver extra
        JSONObject requestBody = new JSONObject();
        try {
            BaseInfo yibaseInfo = BaseInfoProvider.get();
            requestBody.put("version", AppBuildConfig.getVersionCode())
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("platform", "Android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("os_version_code", String.valueOf(Build.VERSION.SDK_INT))
                    .put("appid", PddActivityThread.currentApplication().getApplicationContext().getPackageName())
                    .put("device_id", yibaseInfo.getDeviceId())
                    .put("build_no", yibaseInfo.getBuildNo())
                    .put("version", yibaseInfo.getVersion())
                    .put("sub_type", yibaseInfo.getSubType())
                    .put("internal_no", yibaseInfo.getInternalNo())
                    .put("operator", yibaseInfo.getOperator())
                    .put("network", yibaseInfo.getNetwork())
                    .put("app_key", appKey.get())
                    .put("exp_ver", expVer)
                    .put("support_encrypt", true)
                    .put("apk_arch", RemoteConfig.getProvider().getSessionId())
                    .put("runtime_arch", RemoteConfig.getProvider().getSessionId())
                    .put("channel", RemoteConfig.getProvider().getHeader().channel);
            // A cfgVer of 0 is treated as unknown and omitted. Any value is also omitted when
            // ignoreCfgVer is true.
            if (!ignoreCfgVer && this.cfgVer != 0) {
                requestBody.put("cfg_ver", this.cfgVer);
            }

            String digest = "";
            // 未设置 ab_exp_update_flag 且开关打开时才带上 digest，否则不带 digest
            boolean shouldAppendDigest = !ConfigInitializer.getInstance().getBoolean("ab_exp_update_flag", false) &&
                    component.getAbExpStore().hasDataFile();
            // The digest field is present in both branches. It is empty when ab_exp_update_flag is
            // true or the experiment store has no data file; otherwise it is the stored
            // exp_ab_digest, which itself defaults to empty.
            if (!shouldAppendDigest) {
                requestBody.put("digest", digest);
            } else {
                digest = ConfigInitializer.getInstance().getString("exp_ab_digest",  "");
            requestBody.put("digest", digest);
            }
            Logger.i("PinRC.AbExpSystemCall", "ABExpWorker newBuildCall. exp_ver: %s; digest: %s",  expVer, digest);

            /*
             * 存在强制更新 key 时带上
             */
            if (forceUpdateKeys != null && forceUpdateKeys.size() > 0) {
                // Sent only for a non-null, non-empty list, as a JSON array in list order.
                JSONArray forceKeys = new JSONArray();
                for (String key : forceUpdateKeys) {
                    forceKeys.put(key);
                }
                requestBody.put("force_update_keys", forceKeys);
            }
            // Device config entries and then provider header entries are merged as top-level
            // fields after the fixed ones. A key that matches an earlier field replaces its value,
            // so the last writer wins.
            for (Map.Entry<String, String> entry : RomInfoUtils.getDeviceConfigMap().entrySet()) {
                if (entry == null) {
                    continue;
                }
                requestBody.put(entry.getKey(), entry.getValue());
            }
            Map<String, String> extraInfo = RemoteConfig.getProvider().getHeaders();
            if (extraInfo != null && !extraInfo.isEmpty()) {
                Logger.i("PinRC.AbExpSystemCall", "setExtraInfo mapInfo: %s", extraInfo);
                for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                    String key = entry.getKey();
                    // Null or empty keys are skipped; values are put as given.
                    if (!TextUtils.isEmpty(key)) {
                        requestBody.put(key, entry.getValue());
                    }
                }
            }

        } catch (Exception e) {
            Logger.e("PinRC.AbExpSystemCall", "generate api body error!", e);
        }
        return requestBody.toString();
    }


    @Override
    public void fetch(ResponseCallback<AbExpWorker.ExpEntity> callback) {
        OutputStream outputStream = null;
        try {
            URL url = new URL("https://meta.appserver.example/api/app/v2/experiment");
            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setRequestMethod("POST");
            // Connecting and reading each wait at most 5 s; a timeout exception ends in onFailure.
            this.connection.setConnectTimeout(5000);
            this.connection.setReadTimeout(5000);
            this.connection.setDoOutput(true);
            this.connection.setDoInput(true);
            this.connection.setUseCaches(false);
            this.connection.setInstanceFollowRedirects(true);
            this.connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Provider cache entries become request headers; an entry with a null key or value is
            // skipped.
            Map<String, String> headers = RemoteConfig.getProvider().getCache();
            if (headers != null && !headers.isEmpty()) {
                Iterator<Map.Entry<String, String>> ite = headers.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<String, String> entry = ite.next();
                    if (entry.getKey() != null && entry.getValue() != null) {
                        this.connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                Logger.i("PinRC.AbExpSystemCall", "add common header size: %s", headers.size());
            }
            this.connection.connect();
            outputStream = connection.getOutputStream();
            // The body is built only after connect succeeds, so a connect failure never calls
            // buildRequestBody.
            outputStream.write(buildRequestBody().getBytes());
            // Completes the request and blocks until the status line arrives or the read timeout
            // hits.
            int respCode = connection.getResponseCode();
            Logger.i("PinRC.AbExpSystemCall", "response code %s", respCode);
            // Only exactly 200 parses a body. Every other status, including other 2xx codes, is
            // reported as an IOException naming the code.
            if (respCode == 200) { //成功
                byte[] bytes = ConfigUtils.getBytesByInputStream(this.connection.getInputStream());
                if (bytes == null) {
                    callback.onFailure(new IOException("response code is 200, but responseBody is null"));
                    return;
                }
                String rsp = new String(bytes);
                AbExpWorker.ExpEntity expEntity = GsonUtil2.fromJsonClass(rsp, AbExpWorker.ExpEntity.class);
                // Success carries the raw response text as the message and a null error body.
                Response<AbExpWorker.ExpEntity> response = new Response<AbExpWorker.ExpEntity>(expEntity, true, rsp, null);
                callback.onSuccess(response);
            } else {
                callback.onFailure(new IOException("response code is " + respCode));
            }
        } catch (Exception e) {
            Logger.e("PinRC.AbExpSystemCall", "exception", e);
            callback.onFailure(new IOException(e.getMessage()));
        } finally {
            // Cleanup runs on every path: flush and close, then disconnect. Errors here are logged
            // and not passed to the callback.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                if (this.connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Logger.e("PinRC.AbExpSystemCall", "close stream error!", e);
            }
        }
    }

    @Override
    public void cancel() {
        // Acts only once fetch has assigned a connection; after fetch finishes, it disconnects an
        // already disconnected connection again.
        if (connection != null) {
            connection.disconnect();
            Logger.i("PinRC.AbExpSystemCall", "cancel connect");
        }

    }



}
