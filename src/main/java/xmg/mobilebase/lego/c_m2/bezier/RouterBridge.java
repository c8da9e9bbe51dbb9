/*
 * Exposes the current routing URL to scripts: one function returns its parsed parameters as a map,
 * the other replaces the location.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.text.TextUtils;

import com.valdanor.pinduoduo.m2.m2function.RouterUrl;

import java.util.Map;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class RouterBridge {
    public static VMTValue getRouterParams(VMState thiz, VMTValue[] arguments) {
        // Without a routerUrl property this returns undefined; otherwise each parsed entry becomes
        // a string value in a pooled map.
        String url = (String) thiz.getContext().getProperty("routerUrl");
        if (url == null) {
            return VMTValue.undefined(thiz);
        }
        Map target = thiz.getObjectPool().obtainMap();
        for (Map.Entry<String, String> entry : RouterUrl.parseRouterUrl(url).entrySet()) {
            target.put((String) entry.getKey(), VMTValue.fromString(thiz, entry.getValue()));
        }
        return VMTValue.fromMap(thiz, target);
    }

    public static VMTValue openRouter(VMState thiz, VMTValue[] arguments) {
        String url = arguments[0].toString();
        if (!TextUtils.isEmpty(url)) {
            thiz.getContext().onLocationReplace(url);
        }
        return VMTValue.undefined(thiz);
    }
}
