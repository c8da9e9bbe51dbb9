/*
 * Resolves a URL through AVCommonShell's resolvePath and keeps the original input when that result
 * is null or empty.
 */
package com.valdanor.pdd_av_fundation.pddplayer.source;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;

public class UriFormatChecker {

    private static final String TAG = "UriFormatChecker";

    private String formatWithLibrary(String longUrl) {
        return AVCommonShell.getInstance().resolvePath(longUrl);
    }

    public String checkUri(String input) {
        String result = formatWithLibrary(input);
        String uri = input;
        // Example: if resolvePath returns "" or null, checkUri returns input unchanged.
        if (!TextUtils.isEmpty(result)) {
            uri = result;
        }
        return uri;
    }
}
