/*
 * Gson model holding two string lists read from daily_activity and spring_festival; neither getter
 * returns null.
 */
package com.valdanor.pinduoduo.activity.downgrade;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DowngradeConfigModel {

    @SerializedName("daily_activity")
    private List<String> dailyActivity;

    @SerializedName("spring_festival")
    private List<String> springFestival;

    public List<String> getDailyActivity() {
        // A missing list yields a fresh empty list that is not stored, so adding to it leaves the
        // model unchanged; a present list is returned itself, and edits to it do change the model.
        if (null == dailyActivity) {
            return new ArrayList<>();
        }
        return dailyActivity;
    }

    public List<String> getSpringFestival() {
        if (null == springFestival) {
            return new ArrayList<>();
        }
        return springFestival;
    }

    public void setDailyActivity(List<String> dailyActivity) {
        this.dailyActivity = dailyActivity;
    }

    public void setSpringFestival(List<String> springFestival) {
        this.springFestival = springFestival;
    }
}
