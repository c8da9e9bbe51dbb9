/*
 * Decides whether a URI names an HLS playlist by parsing it as a java.net.URL and testing whether
 * its path, which excludes any query string, ends in ".m3u8". Null, empty or unparseable input
 * gives false.
 */
package com.media.tronplayer.util;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;

import java.net.MalformedURLException;
import java.net.URL;

public class PlayerFormatUtils {
    private static final String TAG = "PlayerFormatUtils";

    public static boolean isHLS(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            try {
                URL mURL = new URL(uri);
                return mURL.getPath().endsWith(".m3u8");
            } catch (MalformedURLException e) {
                LogShell.getInstance().info(TAG, "Exception check m3u8: " + uri);
            }
        }

        return false;
    }
}
