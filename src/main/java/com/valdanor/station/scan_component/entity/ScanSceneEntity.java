/*
 * Gson model for scene recognition: result names the scene and its numeric type, returns the OCR
 * text, and holds a HandleResult with a scheme link plus string extras.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.Map;

/**
 * 场景识别数据实体类
 */

public class ScanSceneEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("handle_result")
        public HandleResult handleResult;
        // 场景名称
        @SerializedName("scene")
        public String scene;

        /**
         * Kept as a raw JsonObject so scene-specific fields can be read without a fixed class.
         */
        @SerializedName("ext_data_map")
        public JsonObject extData;
        // OCR结果
        @SerializedName("ocr_content")
        public String content;

        // 场景类型
        @SerializedName("scene_type")
        public int sceneType;
    }

    public static class HandleResult {
        // 跳转的链接scheme
        @SerializedName("scheme")
        public String scheme;
        /**
         * String-to-string extras that accompany the scheme.
         */
        @SerializedName("ext_info")
        public Map<String, String > extInfo;
    }
}
