/*
 * Gson model of the rural station config result; @SerializedName maps each snake_case JSON key
 * onto a camelCase field, while temp_mobile_setting and TempMobileSetting's fields bind by their
 * own names. RuralBaseSettingManager reads its flags from this object and treats a missing object
 * as all flags off.
 */
package com.valdanor.station.biztools.baseSetting;

import com.google.gson.annotations.SerializedName;

public class RuralBaseSettingResult {

    public class TempMobileSetting {
        public boolean used;
        public String temp_mobile;
    }

    @SerializedName("support_customer_search_in_edit")
    public boolean supportCustomerSearchInEdit;

    @SerializedName("aries_ocr_extra_position_gray")
    public boolean ariesOcrExtraPositionGray;

    @SerializedName("complete_phone_match")
    public boolean completePhoneMatch;

    @SerializedName("light_config_result")
    public boolean lightConfigResult;

    @SerializedName("light_mode")
    public boolean lightMode;

    @SerializedName("batch_flash_gray")
    public boolean batchFlashGray;

    /**
     * An int rather than a boolean; RuralBaseSettingManager enables the light zone only when it
     * equals 1.
     */
    @SerializedName("light_zone")
    public int lightZone;

    @SerializedName("sign_img_gray_setting")
    public SignImgGraySetting signImgGraySetting;

    /**
     * Without an annotation, Gson matches the JSON key by the field name itself.
     */
    public TempMobileSetting temp_mobile_setting;

    /**
     * 是否展示姓名查询入口
     */
    @SerializedName("show_name_search_entrance")
    public boolean showNameSearchEntrance;

    @SerializedName("desensitize_customer_optimized")
    public boolean desensitizeCustomerOptimized;

    @SerializedName("light_heavy_package_mode_gray")
    public boolean lightHeavyPackageModeGray;

    @SerializedName("batch_flash_turn_off_gray")
    public boolean batchFlashTurnOffGray;

    /**
     * Returned as-is by RuralBaseSettingManager.getSignImgGraySetting; any field missing from the
     * JSON keeps its Java default.
     */
    public class SignImgGraySetting {
        @SerializedName("show_entrance")
        public boolean showEntrance;
        @SerializedName("link_url")
        public String linkUrl;
        @SerializedName("sign_img_setting")
        public SignImgSetting signImgSetting;
    }

    public class SignImgSetting {
        @SerializedName("take_photo_mode")
        public int takePhotoMode;
        @SerializedName("auto_take_photo_way")
        public int autoTakePhotoWay;
    }
}
