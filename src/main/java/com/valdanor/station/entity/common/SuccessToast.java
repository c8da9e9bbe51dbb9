/*
 * Gson-bound success toast with text, buttons, tags, an audio list, display flags and a free-form
 * ext object. parseExtConformParams turns ext into a parameter map: each non-empty string in
 * ext.confirm_key becomes a key mapped to true, and a non-empty ext.history_click is copied under
 * "history_click".
 */
package com.valdanor.station.entity.common;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.station.entity.BannerStyleEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuccessToast {

    public String type;

    public String title;

    public List<Button> btn_list;

    public List<BannerStyleEntity> tag_list;

    public JsonElement ext;

    public String message;

    public boolean show_close_button;

    public boolean need_block;

    public int display_type;

    public List<String> audio_list;


    public static class Button {
        public String title;
        public String title_color;
        public String bg_color;
        public String border_color;
        public int event_type;
        public JsonElement history_click;
        public String schema;
        public String url;
    }

    /**
     * Returns an empty map when ext is null or not a JSON object. For example, ext
     * {"confirm_key":["a",""],"history_click":"x"} gives {a=true, history_click="x"}, and the
     * empty key is skipped.
     */
    public Map<String, Object> parseExtConformParams() {
        Map<String, Object> params = new HashMap<>();
        if (ext instanceof JsonObject) {
            JsonArray keys = JsonHelper.getJsonArray(ext, "confirm_key");
            if (keys != null) {

                for (int i = 0; i < keys.size(); i++) {
                    String key = JsonHelper.asString(keys.get(i));
                    if (!TextUtils.isEmpty(key)) {
                        NullSafeOps.safeMapPut(params, key, true);
                    }
                }
            }

            // Runs after the confirm_key loop, so a "history_click" entry from confirm_key is
            // replaced by this string when it is present.
            String history_click = JsonHelper.getString(ext, "history_click");
            if (!TextUtils.isEmpty(history_click)) {
                NullSafeOps.safeMapPut(params, "history_click", history_click);
            }
        }

        return params;
    }


}
