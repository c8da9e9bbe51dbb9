/*
 * Decides how the send tab's lego fragment, tagged station_send_lego_fragment, appears in an
 * activity: handleSendTab creates it through StationLegoFragmentUtil when it is absent, or shows
 * and refreshes it when present. Its config, read from raw JSON by parseSendLegoConfig, holds the
 * lego URL and a force-reset version. The instance keeps the last version it saw, and a different
 * one removes the existing fragment at once so the following lookup creates a fresh one. Container
 * data is parsed into JSON, with the query parameters of an embedded scheme merged in.
 */
package com.valdanor.station.biztools.lego;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.UrlParser;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class StationLegoSendTabHelper {

    /**
     * Parsed config; both fields are empty strings rather than null when the raw value is missing
     * or unreadable.
     */
    public static class LegoConfig {
        public String url = "";
        public String forceResetVersion = "";
    }

    /**
     * The last force-reset version handleSendTab acted on. It starts empty, so a first config with
     * an empty version removes nothing.
     */
    private String forceResetVersion = "";

    public static String getSendLegoUrl() {
        return AbTest.getStringValue("send_lego_url", "");
    }

    public static LegoConfig parseSendLegoConfig(String raw) {
        PLog.i("StationLegoSendTabHelper", "parseSendLegoConfig, raw: %s", raw);
        LegoConfig config = new LegoConfig();
        // Empty input and JSON that fails to parse both yield the empty config. optString returns
        // "" for absent keys, so {"url":"u"} gives url "u" and an empty version.
        if (TextUtils.isEmpty(raw)) {
            return config;
        }
        try {
            JSONObject json = new JSONObject(raw);
            config.url = json.optString("url");
            config.forceResetVersion = json.optString("lego_forcereset_version");
        } catch (Exception e) {
            PLog.e("StationLegoSendTabHelper", e);
        }
        return config;
    }

    public static boolean hasSendLegoFragment(BaseStationActivity activity) {
        Fragment fragment = null;
        // The fragment manager is null-checked here only. The other helpers call it directly and
        // assume it is non-null.
        if (activity.getSupportFragmentManager() != null) {
            fragment = activity.getSupportFragmentManager().findFragmentByTag("station_send_lego_fragment");
        }
        // A fragment that is found but not added counts as absent.
        return fragment != null && fragment.isAdded();
    }

    public static void removeFragmentByTag(BaseStationActivity activity, String fromTag) {
        if (!TextUtils.isEmpty(fromTag)) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(fromTag);
            if (fragment != null) {
                // The trailing executePendingTransactions runs the removal at once, so the fragment
                // is gone before a new one is added under another tag.
                activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                activity.getSupportFragmentManager().executePendingTransactions();
                PLog.i("StationLegoSendTabHelper", "remove fragment by tag: " + fromTag);
            }
        }
    }

    public static JSONObject parseContainerData(String msgData) {
        if (TextUtils.isEmpty(msgData)) {
            return new JSONObject();
        } else {
            // The literal "from_setting" is not JSON and becomes {"is_from_setting":true}.
            if (TextUtils.equals(msgData, "from_setting")) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("is_from_setting", true);
                    return result;
                } catch (Exception e) {
                    PLog.e("StationLegoSendTabHelper", e);
                }
            }
            try {
                JSONObject containerData = new JSONObject(msgData);
                // Each scheme parameter overwrites the same key in the container. For example,
                // {"a":1,"scheme":s}, where s yields params a=2 and b=3, becomes a "2" and b "3",
                // with scheme kept; merged values are strings.
                if (containerData.has("scheme")) {
                    JSONObject schemeData = parseSchemeData(containerData.optString("scheme"));
                    Iterator<String> keyIterators = schemeData.keys();
                    while (keyIterators.hasNext()) {
                        String key = keyIterators.next();
                        containerData.put(key, schemeData.get(key));
                    }
                }
                return containerData;
            } catch (Exception e2) {
                PLog.w("StationLegoSendTabHelper", "parseContainerData not json, containerData: " + msgData);
                return new JSONObject();
            }
        }
    }

    public static JSONObject parseSchemeData(String base64Scheme) {
        JSONObject schemeJson = new JSONObject();
        if (TextUtils.isEmpty(base64Scheme)) {
            return schemeJson;
        }
        // Only the params map of UrlParser's result is used. A null or empty map leaves the object
        // empty, and a failed put keeps the entries added so far.
        UrlParser.ParsedUrl parsedUrl = UrlParser.parseUrl(base64Scheme);
        Map<String, String> params = parsedUrl.params;
        if (params != null && !params.isEmpty()) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    schemeJson.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                PLog.w("StationLegoSendTabHelper", e);
            }
        }
        return schemeJson;
    }

    private void refreshRouteParams(Fragment legoFragment, Object newParams) {
        // Only fragments implementing LegoActionHandler receive the new data, through the
        // route_refresh_func action; others are left as they are.
        if (legoFragment instanceof LegoActionHandler) {
            ((LegoActionHandler) legoFragment).onActionResult("route_refresh_func", newParams);
        }
    }

    public Fragment handleSendTab(BaseStationActivity context, String containerData, int tabIndex, String fromTag, LegoConfig config) {
        String legoUrl = config.url;
        String newForceResetVersion = config.forceResetVersion;
        // An empty URL means no lego fragment, and the null return tells the caller so.
        if (TextUtils.isEmpty(legoUrl)) {
            PLog.e("StationLegoSendTabHelper", "handleSendTab url empty, should not go lego");
            return null;
        }
        // The new version is recorded even when no added fragment existed to remove.
        if (!TextUtils.equals(newForceResetVersion, this.forceResetVersion)) {
            PLog.i("StationLegoSendTabHelper", "lego forcereset version changed: " + this.forceResetVersion + " -> " + newForceResetVersion);
            removeSendLegoFragment(context);
            this.forceResetVersion = newForceResetVersion;
        }
        Fragment legoFragment = context.getSupportFragmentManager().findFragmentByTag("station_send_lego_fragment");
        // Creation path: the previous tab's fragment under fromTag is removed first, and a null
        // result from the factory is passed back as null.
        if (legoFragment == null) {
            removeFragmentByTag(context, fromTag);
            PLog.i("StationLegoSendTabHelper", "create lego send fragment, legoUrl: " + legoUrl + ", data: " + containerData);
            legoFragment = StationLegoFragmentUtil.createLegoFragment(context, legoUrl, parseContainerData(containerData), tabIndex, "station_send_lego_fragment");
            if (legoFragment == null) {
                PLog.e("StationLegoSendTabHelper", "create lego send fragment fail");
                return null;
            }
        } else {
            // Reuse path: the fragment under fromTag is left in place, and the lego fragment gets
            // freshly parsed container data instead of being rebuilt.
            PLog.i("StationLegoSendTabHelper", "show lego send fragment and refresh route params");
            context.getSupportFragmentManager().beginTransaction().show(legoFragment).commitAllowingStateLoss();
            refreshRouteParams(legoFragment, parseContainerData(containerData));
        }
        return legoFragment;
    }

    public void hideSendLegoFragment(BaseStationActivity context) {
        Fragment legoFragment = context.getSupportFragmentManager().findFragmentByTag("station_send_lego_fragment");
        // Hides only an added fragment; state loss is allowed, so this can run after the activity
        // has saved its state.
        if (legoFragment != null && legoFragment.isAdded()) {
            context.getSupportFragmentManager().beginTransaction().hide(legoFragment).commitAllowingStateLoss();
        }
    }

    public void removeSendLegoFragment(BaseStationActivity context) {
        Fragment legoFragment = context.getSupportFragmentManager().findFragmentByTag("station_send_lego_fragment");
        if (legoFragment != null && legoFragment.isAdded()) {
            // commitNowAllowingStateLoss differs from the commitAllowingStateLoss used elsewhere,
            // so the removal applies before the lookup that follows in handleSendTab.
            context.getSupportFragmentManager().beginTransaction().remove(legoFragment).commitNowAllowingStateLoss();
            PLog.i("StationLegoSendTabHelper", "remove lego send fragment");
        }
    }
}
