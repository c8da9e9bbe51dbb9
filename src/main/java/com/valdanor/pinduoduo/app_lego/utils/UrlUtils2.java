/*
 * Reads typed query parameters from a Uri through UriParamGuard, and prepends extra parameters to
 * a URL's query string.
 */
package com.valdanor.pinduoduo.app_lego.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;

public class UrlUtils2 {
	/**
	 * Only the exact lowercase string "true" gives true, so "TRUE" or "1" gives false, as does a
	 * missing key.
	 */
	public static boolean getQueryBoolean(Uri uri, String key) {
		if(uri == null) {
			return false;
		}
		return TextUtils.equals(UriParamGuard.getQueryParameterSafe(uri, key), "true");
	}

	public static int getQueryInt(Uri uri, String key, int defaultInt) {
		if(uri == null) {
			return defaultInt;
		}
		String value = UriParamGuard.getQueryParameterSafe(uri, key);
		try {
			if(!TextUtils.isEmpty(value)) {
				// A non-numeric value such as "abc" throws inside parseInt, is logged, and falls
				// through to defaultInt.
				return Integer.parseInt(value);
			}
		} catch(Exception e) {
			LegoLog.info("UrlUtils", "getInt error: " + key);
		}

		return defaultInt;
	}

	/**
	 * Returns params followed by the encoded query of url.
	 */
	public static String mergeQuery(String url, String params) {

		if(TextUtils.isEmpty(params)) {
			return url;
		}
		if(TextUtils.isEmpty(url)) {
			return params;
		}
		String str = Uri.parse(url).getEncodedQuery();
		if(TextUtils.isEmpty(str)) {
			return params;
		}
		return params + "&" + str;
	}
}
