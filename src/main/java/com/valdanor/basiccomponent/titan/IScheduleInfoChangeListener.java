/*
 * Callback receiving schedule info as a string, with related key constants and a placeholder
 * listener.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.Logger;

public interface IScheduleInfoChangeListener {

    String TAG = "IScheduleInfoChangeListener";
    String SCHEDULE_IP_COFING_JSON_FROM_TITAN = "schedule_ip_config_json_from_titan";
    String MESSAGE_CENTER_KEY_FOR_SCHEDULE_IP_CONFIG_FROM_TITAN = "messsage_center_key_for_schedule_ip_config_from_titan";

    /**
     * Fallback that logs the info and does nothing else.
     */
    IScheduleInfoChangeListener PLACEHOLDER_SCHEDULEINFO_CHANGE = new IScheduleInfoChangeListener() {
        @Override
        public void OnScheduleInfoChange(String info) {
            Logger.i(TAG, "OnScheduleInfoChange:" + info);
        }
    };

    void OnScheduleInfoChange(String info);

}
