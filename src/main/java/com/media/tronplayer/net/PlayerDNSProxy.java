package com.media.tronplayer.net;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The player's answers to the native side's DNS and host questions: the addresses of a media
 * host, whether a host is on a configured list (such as the 302 white list), the hijack state and
 * the CDN speed limit. The native side names the media under "file_name"; answers go back in the
 * same bundle.
 */
public class PlayerDNSProxy {
    private static final String TAG = "PlayerDNSProxy";
    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_IP_LIST = "ip_list";

    public static boolean isEnableIPV6() {
        return InnerPlayerGreyUtil.isAB("ab_player_enable_ipv6", false);
    }

    public static boolean isUseIPV6OnWifi() {
        return InnerPlayerGreyUtil.isAB("ab_player_use_ipv6_on_wifi", false);
    }

    public static long parseLong(String value, long defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Resolves the media's host and puts its addresses under "ip_list" (IPv6 ones only when IPv6
     * is enabled); returns how many were found.
     */
    public static int getDirectIP(Bundle args) {
        if (args == null) {
            return 0;
        }
        String host = hostOf(args.getString(KEY_FILE_NAME));
        if (TextUtils.isEmpty(host)) {
            return 0;
        }
        ArrayList<String> ips = new ArrayList<String>();
        try {
            boolean enableIPV6 = isEnableIPV6();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet6Address && !enableIPV6) {
                    continue;
                }
                ips.add(address.getHostAddress());
            }
        } catch (Exception e) {
            LogShell.getInstance().info(TAG, "getDirectIP " + host + " failed " + e);
        }
        args.putStringArrayList(KEY_IP_LIST, ips);
        return ips.size();
    }

    public static void getHijackInfo(Bundle args) {
        if (args == null) {
            return;
        }
        PlayerNetManager manager = PlayerNetManager.getInstance();
        args.putBoolean("is_hijacked", manager.isCurrentNetworkisHijacked()
                || manager.isVideo302Hijacked(args.getString(KEY_FILE_NAME)));
    }

    public static void is302WhiteHost(Bundle args) {
        if (args == null) {
            return;
        }
        args.putBoolean("is_white_host", isHostHit(hostOf(args.getString(KEY_FILE_NAME)), "hijack_302_cfg", "white_list"));
    }

    /**
     * The CDN speed limit in KB/s (0: none) from "player_net.cdn_speed_limit".
     */
    public static void getSpeedLimitInfo(Bundle args) {
        if (args == null) {
            return;
        }
        args.putLong("speed_limit", parseLong(ExpConfigShell.getInstance().getConfig("player_net.cdn_speed_limit", "0"), 0));
    }

    /**
     * True when host (or a URL's host) is listed, or is a subdomain of a host listed, in the JSON
     * array listKey of the JSON config configKey.
     */
    public static boolean isHostHit(String host, String configKey, String listKey) {
        host = hostOf(host);
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String config = ExpConfigShell.getInstance().getConfig(configKey, "");
        if (TextUtils.isEmpty(config)) {
            return false;
        }
        try {
            JSONArray list = new JSONObject(config).optJSONArray(listKey);
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.length(); i++) {
                String listed = list.optString(i);
                if (!TextUtils.isEmpty(listed) && (host.equals(listed) || host.endsWith("." + listed))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogShell.getInstance().info(TAG, "isHostHit " + configKey + " bad config " + e);
        }
        return false;
    }

    private static String hostOf(String hostOrUrl) {
        if (TextUtils.isEmpty(hostOrUrl) || !hostOrUrl.contains("://")) {
            return hostOrUrl;
        }
        return Uri.parse(hostOrUrl).getHost();
    }
}
