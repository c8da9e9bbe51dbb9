/*
 * Reads the "lego.new_tracker_config" configuration string and parses it as JSON. It never returns
 * null: an empty value or a parse failure gives an empty object.
 */
package com.valdanor.pinduoduo.app_lego.config;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import org.json.JSONObject;

public class TrackerConfigLoader {

	public static JSONObject getNewTrackerConfig() {
		String newTrackerConfig = Configuration.getInstance().getConfiguration("lego.new_tracker_config", "");
		if(!TextUtils.isEmpty(newTrackerConfig)) {
			try {
				return new JSONObject(newTrackerConfig);
			} catch(Exception e) {
				// On a parse failure execution falls through, so the "empty" message below is
				// logged as well.
				LegoLog.debug("LegoApolloConfig", "new_tracker_config to json error");
			}
		}
		LegoLog.debug("LegoApolloConfig", "empty new_tracker_config");
		return new JSONObject();
	}

}
