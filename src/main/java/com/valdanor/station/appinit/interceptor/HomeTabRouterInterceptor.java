/*
 * Redirects scheme-less home-tab route names such as "package", "personal", "send_package" or
 * "home" to the station or rural main activity. That activity receives a boolean flag and a JSON
 * payload that select the tab. The constructor fills two lookup tables, one for city names and one
 * for rural names, and maps each name to a pair of bundle keys: index 0 is the flag key and index
 * 1 is the payload key. intercept checks the user's role from AppSession against the table the
 * name came from, blocks names that belong to the other role, and otherwise launches the main
 * activity. It returns true when it blocked or launched, and false when the route is not one of
 * these names.
 */
package com.valdanor.station.appinit.interceptor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeTabRouterInterceptor implements RouteInterceptor {
    private static final String TAG = "GlobalRouterInterceptor";

    /**
     * City-side route names; the same key pair can appear in both tables, as it does for
     * "send_package".
     */
    private final Map<String, String[]> mHomeTypeMap = new HashMap<>();
    private final Map<String, String[]> mRuralType = new HashMap<>();

    public HomeTabRouterInterceptor() {
        NullSafeOps.safeMapPut(mHomeTypeMap, "package", new String[]{"msg_go_package_tab", "msg_go_package_tab_data"});
        NullSafeOps.safeMapPut(mHomeTypeMap, "personal", new String[]{"go_personal_tab", "go_personal_tab_data"});
        NullSafeOps.safeMapPut(mHomeTypeMap, "send_package", new String[]{"go_send_tab", "go_send_tab_data"});
        NullSafeOps.safeMapPut(mHomeTypeMap, "home", new String[]{"login_go_home_tab", "login_go_home_tab_data"});

        NullSafeOps.safeMapPut(mRuralType, "xn_home", new String[]{"login_go_home_tab", "login_go_home_tab_data"});
        NullSafeOps.safeMapPut(mRuralType, "xn_personal", new String[]{"go_personal_tab", "go_personal_tab_data"});
        NullSafeOps.safeMapPut(mRuralType, "send_package", new String[]{"go_send_tab", "go_send_tab_data"});
    }


    @Override
    public boolean intercept(Object o, RouteRequest routeRequest) {
        String routerProtocol = routeRequest.getUri().toString();
        if (TextUtils.isEmpty(routerProtocol)) {
            return false;
        }
        Context context = null;
        if (o instanceof  Context) {
            context = (Context) o;
        }
        Bundle b = new Bundle();
        Uri uri = Uri.parse(routerProtocol);
        String[] value = NullSafeOps.safeMapGet(mHomeTypeMap, routerProtocol);
        // Only strings without a scheme can match, so "personal" is handled while any URL that has
        // a scheme falls through to false.
        if (TextUtils.isEmpty(uri.getScheme())){
            // Names present in both tables, here only "send_package", skip the role check. A
            // city-only name is refused for role 2 and a rural-only name for role 1: for example,
            // "xn_home" with role 1 logs and returns true without navigating.
            if (!(mHomeTypeMap.containsKey(routerProtocol) && mRuralType.containsKey(routerProtocol))) {
                if (value != null) {
                    if (AppSession.getInstance().getUserInfo().getRoleType() == 2){
                        Logger.e(TAG, "rural cannot open city " + routerProtocol);
                        return true;
                    }
                } else {
                    value = NullSafeOps.safeMapGet(mRuralType, routerProtocol);
                    if (value != null && AppSession.getInstance().getUserInfo().getRoleType() == 1){
                        Logger.e(TAG, "city cannot open rural " + routerProtocol);
                        return true;
                    }
                }
            }
            if (value != null) {
                Logger.i(TAG, "hit home type: " + routerProtocol);
                b.putBoolean(value[0], true);

                // Every String extra except raw_uri is appended as a query parameter;
                // Bundle.getString gives null for non-String values, so those are dropped. For
                // "personal" with extra id=7, the payload becomes {"scheme":"personal?id=7"}.
                Uri.Builder builder = uri.buildUpon();
                Bundle bundle = routeRequest.getExtras();
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    for (String key : keys) {
                        if (NullSafeOps.safeStringEquals("raw_uri", key)) {
                            continue;
                        }
                        String val = bundle.getString(key);
                        if (val != null) {
                            builder.appendQueryParameter(key, val);
                        }
                    }
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("scheme", builder.build().toString());
                } catch (JSONException e) {
                    Logger.i(TAG, e);
                }
                b.putString(value[1], jsonObject.toString());

                String target;
                if (AppSession.getInstance().getUserInfo().getRoleType() == 2) {
                    target = "rural_main_activity";
                } else {
                    target = "station_main_activity";
                }
                // CLEAR_TOP with SINGLE_TOP brings an existing main activity instance forward and
                // clears the activities above it, instead of stacking a new one.
                Router.build(target)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .with(b).go(context);
                return true;
            }
        }
        return false;
    }
}
