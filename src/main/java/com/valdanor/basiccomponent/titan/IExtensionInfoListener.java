/*
 * Callback for extension info delivered with an integer type, plus string key constants tied to
 * that info and a placeholder listener.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.Logger;

public interface IExtensionInfoListener {
    String TAG = "IExtensionInfoListener";
    String EXTENSION_INFO_COFING_JSON_FROM_TITAN = "extension_info_config_json_from_titan";
    String MESSAGE_CENTER_KEY_FOR_EXTENSION_INFO_CONFIG_FROM_TITAN = "messsage_center_key_for_extension_info_config_from_titan";
    String MESSAGE_CENTER_KEY_FOR_EXTENSION_INFO_CONFIG_FROM_TITAN_FOR_CLIENT_INFO = "messsage_center_key_for_extension_info_config_from_titan_for_clientinfo";

    /**
     * Fallback for callers without a real listener; it only logs the type and info and keeps
     * nothing.
     */
    IExtensionInfoListener PLACEHOLDER_EXTENSION_INFO_LISTENER = new IExtensionInfoListener() {
        @Override
        public void OnExtensionInfoListener(int type, String info) {
            Logger.i(TAG, "type:%d,OnScheduleInfoChange:%s", type, info );
        }
    };

    void OnExtensionInfoListener(int type, String info);
}
