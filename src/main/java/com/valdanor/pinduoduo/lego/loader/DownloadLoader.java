package com.valdanor.pinduoduo.lego.loader;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The last step of the chain: fetches the bundle over HTTP (its url, or the host plus its path)
 * and keeps it in the cache for the next load.
 */
class DownloadLoader extends BundleLoader {

    DownloadLoader(Context context) {
        super(context, null);
    }

    @Override
    public int getLoadType() {
        return 3;
    }

    @Override
    public void load(String bundleName, JsLoader.LoadListener listener) {
        long begin = System.currentTimeMillis();
        String url = toUrl(bundleName);
        try {
            String script = fetch(url);
            int cost = (int) (System.currentTimeMillis() - begin);
            if (!isValidScript(bundleName, script)) {
                throw new IOException("empty bundle: " + url);
            }
            writeFile(bundleName, script);
            if (listener != null) {
                listener.onSuccess(script, bundleName, getLoadType(), cost);
            }
        } catch (Exception e) {
            LegoLog.error("LegoV8.Loader", "download " + url + " failed", e);
            if (listener != null) {
                listener.onError(url, getLoadType(), (int) (System.currentTimeMillis() - begin), e);
            }
        }
    }

    private String toUrl(String bundleName) {
        if (bundleName != null && (bundleName.startsWith("http://") || bundleName.startsWith("https://"))) {
            return bundleName;
        }
        if (TextUtils.isEmpty(host)) {
            return bundleName;
        }
        if (host.endsWith("/") && bundleName != null && bundleName.startsWith("/")) {
            return host + bundleName.substring(1);
        }
        return host + bundleName;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("http " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
