/*
 * Serves images from bundled component resources instead of the network. The set of accepted file
 * suffixes is read once, from GlideOptimizeParams, when the singleton is created.
 * loadComponentBytes takes the path of the request URL, and getComponentResource accepts it only
 * if its lowercased extension is in that set and BusinessProxy reports the host-plus-path key as
 * available. The bytes then come from BusinessProxy.getRequestTask. The load model is tagged with
 * its source on a hit, and records a timing value whenever the early checks pass.
 */
package com.valdanor.pinduoduo.glide.component;

import android.text.TextUtils;

import com.bumptech.glide.h.e;
import com.bumptech.glide.load.b.b_2;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ComponentParser {

    /**
     * Filled only by the constructor of the single instance; entries are lowercased and never
     * empty.
     */
    private static final List<String> componentTypes = new ArrayList<>();

    /**
     * The holder class is initialized by the JVM at most once, on first access, so every call
     * returns the same object even if two threads race on the cached field.
     */
    public static ComponentParser getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }

        return instance;
    }

    private static ComponentParser instance;

    private static class SingletonHolder {
        static ComponentParser instance = new ComponentParser();
    }

    private ComponentParser() {
        loadComponentTypes();
    }

    private void loadComponentTypes() {
        try {
            String str = GlideOptimizeParams.getInstance().getComponentResourceType();
            // A config value of "webp,PNG,,gif" yields webp, png and gif, dropping the empty
            // piece. A null value throws inside the try, which leaves the list empty so no path
            // matches.
            String[] tempArray = str.split(",");

            componentTypes.clear();
            for (String type : tempArray) {
                if (!TextUtils.isEmpty(type)) {
                    componentTypes.add(type.toLowerCase());
                }
            }
        } catch (Exception e) {
            Logger.e("Image.ComponentParse", "updateConfig occur e:", e);
        }
    }

    private boolean isComponentPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        final String resPath = path.toLowerCase();

        // The last dot is used, so "/a/b.tar.png" gives the suffix "png"; a path with no dot never
        // matches.
        int pos = NullSafeOps.safeStringLastIndexOf(resPath, ".");
        if (pos == -1) {
            return false;
        }

        String suffix = SafeOperations.safeSubstring(resPath, pos + 1);
        return componentTypes.contains(suffix);
    }

    public byte[] loadComponentBytes(b_2 loadModel, long beginLoad) {
        long loadId;
        String originUrl;
        byte[] targetData = null;

        if (loadModel == null) {
            return null;
        }

        // The x and j checks below return before any timing is written to the model.
        originUrl = loadModel.z;
        loadId = loadModel.e;

        if (loadModel.x) {
            Logger.i("Image.ComponentParse", "originUrl empty, loadId:" + loadId);
            return null;
        }

        if (loadModel.j) {
            Logger.i("Image.ComponentParse", "ignore, loadId:" + loadId);
            return null;
        }

        try {
            // A malformed URL makes URI.create throw; the catch logs it and the method still
            // records timing and returns null.
            URI uri = URI.create(originUrl);
            String path = uri.getPath();

            ComponentResult cResult = getComponentResource(loadId, path, originUrl);           // 获取预置的资源
            // An empty array counts as a miss: ab is left unchanged and null is returned.
            if (cResult != null && cResult.getData() != null && cResult.getData().length != 0) {
                loadModel.ab = "component";            // 记录加载来源
                targetData = cResult.getData();
            }
        } catch (Exception e) {
            Logger.e("Image.ComponentParse", e);
        }

        // Values above 50 are logged as a warning. The stored ax is later added to aw by
        // ComponentStreamFetcher when bytes are found.
        long total = e.d(beginLoad);
        loadModel.ax = total;  // 计算解析该图片耗时多久
        if (total > 50) {
            Logger.w("Image.ComponentParse", "loadId:%d, unexpected find total:%d", loadId, total);
        }

        return targetData;
    }

    public ComponentResult getComponentResource(long loadId, String path, String url) {
        if (isComponentPath(path)) {                                       // 内置资源
            String host = UrlUtil.getHost(url);
            // The key is the host followed directly by the path, with no scheme or query: host h
            // and path /a/b.png give "h/a/b.png".
            String domainAndPath = host + path;

            if (BusinessProxy.isResourceAvailable(domainAndPath)) {
                Logger.i("Image.ComponentParse", "loadId:" + loadId + ", --->getResourceByteArray yes--->, domainAndPath:" + domainAndPath);

                ComponentResult result = BusinessProxy.getRequestTask(domainAndPath);
                // An empty result is logged but still returned, so callers must check it
                // themselves, for example with isEmptyResult.
                if (isEmptyResult(result)) {
                    Logger.w("Image.ComponentParse", "loadId:" + loadId + ", component getResourceByteArray return null, domainAndPath:" + domainAndPath);
                }
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean isEmptyResult(ComponentResult result) {
        return (result == null || result.getData() == null || result.getData().length == 0);
    }
}
