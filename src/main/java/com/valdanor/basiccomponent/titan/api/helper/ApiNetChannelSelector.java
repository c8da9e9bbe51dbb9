package com.valdanor.basiccomponent.titan.api.helper;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.core.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides whether an API request may go over the long link instead of HTTP. The reason for a
 * refusal is written into the caller's holder with the precheck codes TitanApiCall maps to error
 * codes: 3 invalid URL, 12 host not served by the long link, 104 API hit fast reject, 106 long
 * link not connected, 111 API answered with a body too big for the link. APIs that came back too
 * big or fast-rejected are remembered (by host or path, as reported) and go over HTTP from then on.
 */
public class ApiNetChannelSelector {
    private static final String TAG = "Titan.ApiNetChannelSelector";
    private static final ApiNetChannelSelector INSTANCE = new ApiNetChannelSelector();

    private final List<String> longLinkEnableHosts = new CopyOnWriteArrayList<>();
    private final Set<String> bigBodyApis = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> fastRejectApis = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static ApiNetChannelSelector getInstance() {
        return INSTANCE;
    }

    /** The hosts whose APIs the long link carries; null or empty leaves none. */
    public void init(List<String> enableHosts) {
        longLinkEnableHosts.clear();
        if (enableHosts != null) {
            for (String host : enableHosts) {
                if (!TextUtils.isEmpty(host)) {
                    longLinkEnableHosts.add(host);
                }
            }
        }
        Logger.i(TAG, "init longLinkEnableHosts:%s", longLinkEnableHosts);
    }

    public boolean canUseLongLink(TitanApiRequest request, AtomicInteger toast) {
        String url = request == null ? null : request.getUrl();
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        String host = uri == null ? null : uri.getHost();
        if (TextUtils.isEmpty(host)) {
            toast.set(3);
            return false;
        }
        String path = uri.getPath();
        if (!longLinkEnableHosts.contains(host)) {
            toast.set(12);
            return false;
        }
        if (bigBodyApis.contains(host) || (path != null && bigBodyApis.contains(path))) {
            toast.set(111);
            return false;
        }
        if (fastRejectApis.contains(host) || (path != null && fastRejectApis.contains(path))) {
            toast.set(104);
            return false;
        }
        if (!Titan.isConnected() && !request.isWaitLongLink()) {
            toast.set(106);
            return false;
        }
        return true;
    }

    public void putBigBodyApi(String api) {
        if (!TextUtils.isEmpty(api)) {
            bigBodyApis.add(api);
        }
    }

    public void addFastRejectApi(String api) {
        if (!TextUtils.isEmpty(api)) {
            fastRejectApis.add(api);
        }
    }
}
