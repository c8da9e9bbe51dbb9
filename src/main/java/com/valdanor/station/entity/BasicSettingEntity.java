/*
 * Gson model of the station settings response. The shared error fields come from
 * StationBaseHttpEntity, and result holds four separate sections. Gson fills each field by its
 * SerializedName key, so a section the server omits leaves its reference null, and callers must
 * check before reading nested fields. Primitive int and boolean fields read 0 or false when their
 * key is missing. The boxed Integer, Boolean and Double fields stay null instead, which lets
 * callers tell a value that was not sent from an explicit zero or false.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * result has no SerializedName, so Gson matches it to the JSON key "result" by field name.
 */
public class BasicSettingEntity extends StationBaseHttpEntity {

    /**
     * 站点设置信息
     */
    public SettingResult result;

    /**
     * Holds the four sections; any of them can be null when the response leaves it out.
     */
    public static class SettingResult {
        /**
         * 灰度特征集合
         */
        @SerializedName(value = "gray_config")
        public GrayConfigDTO grayConfig;

        /**
         * 设置配置信息
         */
        @SerializedName(value = "basic_setting_result")
        public StationSettingDetailDTO basicSettingResult;
        /**
         * 设置页提醒列表信息
         */
        @SerializedName(value = "setting_reminder")
        public SettingReminderDTO settingReminder;

        /**
         * Flags and values checked before the related flow starts; the section is null when the
         * key is missing.
         */
        @SerializedName(value = "pre_check_result")
        public PreCheckResultDTO preCheckResult;
    }

    /**
     * Its boolean permissions read false when absent, so a missing key means not allowed; the
     * Integer sequenceRule stays null instead of 0.
     */
    public static class PreCheckResultDTO {
        @SerializedName(value = "allow_pre_query")
        public boolean allowPreQuery;
        /**
         * 站能够修改 自提码
         */
        @SerializedName(value = "allow_modify_pickup_code")
        public boolean canModify;
        /**
         * check_result, like the allow flags, is a primitive boolean with false as its value when
         * the server does not send it.
         */
        @SerializedName(value = "check_result")
        public boolean checkResult;

        /**
         * 是否支持修改货架号
         */
        @SerializedName(value = "allow_modify_shelf_number")
        public boolean allowModifyShelfNumber;
        /**
         * 货架号
         */
        @SerializedName(value = "shelf_number")
        public String shelfNumber;
        /**
         * 是否支持极速入库
         */
        @SerializedName(value = "allow_quickly_inbound")
        public boolean allowQuicklyInbound;
        /**
         * 顺序规则
         */
        @SerializedName(value = "sequence_rule")
        public Integer sequenceRule;
    }


    /**
     * 站点设置页面中的实体类
     */
    public static class StationSettingDetailDTO {
        //操作模式
        @SerializedName("operate_mode")
        public int operateMode;
        //语音提示
        @SerializedName("wp_audio_prompt")
        public int wpAudioPrompt;
        //补光模式
        @SerializedName("light_mode")
        public int lightMode;
        /**
         * light_zone, like the other int switches in this class, reads 0 when omitted; this class
         * defines no meaning for its values.
         */
        @SerializedName("light_zone")
        public int lightZone;
        //自动出库
        @SerializedName("auto_out")
        public int autoOut;
        //扫码出库
        @SerializedName("scan_auto_out")
        public int scanAutoOut;
        //拍照入库
        @SerializedName("camera_in")
        public int cameraIn;
        //拍照入库触发条件阈值设置
        @SerializedName("camera_in_interval")
        public Double cameraInInterval;
        //拍照出库触发条件阈值设置
        @SerializedName("camera_out_interval")
        public Double cameraOutInterval;
        //拍照出库
        @SerializedName("camera_out")
        public int cameraOut;
        //小票打印方式
        @SerializedName("printer_mode")
        public int printerMode;
        //超级搜索检索范围
        @SerializedName("super_search_type")
        public int superSearchType;
        /**
         * delivery and the next switch are plain ints and read 0 when the server omits them.
         */
        @SerializedName("delivery")
        public int delivery;
        /**
         * The field name keeps the underscore spelling of its JSON key, unlike the camel-case
         * fields around it.
         */
        @SerializedName("delivery_intelligent_call")
        public int delivery_intelligent_call;
        //转单
        @SerializedName("transfer")
        public int transfer;
        //临时号码
        @SerializedName("temporary_mobile")
        public String temporaryMobile;
        //临时号码状态
        @SerializedName("temporary_mobile_status")
        public int temporaryMobileStatus;
        //短信代理开关
        @SerializedName("sms_proxy_switch")
        public int smsProxySwitch;

        /**
         * 转单配置
         */
        @SerializedName("transfer_setting")
        public StationTransferSettingDTO transferSettingDTO;

        /**
         * 转单配置类
         */
        public static class StationTransferSettingDTO {
            /**
             * 是否支持批量转单
             */
            @SerializedName("allow_batch_transfer")
            public Boolean allow;

            /**
             * 批量转单最大件数
             */
            @SerializedName("batch_transfer_max_size")
            public Integer maxSize;

            /**
             * 是否支持顺序规则
             */
            @SerializedName("support_sequence_rule")
            public Boolean sequenceRule;

            /**
             * 顺序规则非法错误信息
             */
            @SerializedName("sequence_rule_error_msg")
            public String sequenceRuleErrorMsg;
        }

        /**
         * 台账相关配置
         */
        @SerializedName("inventory_setting")
        public StationInventorySettingDTO inventorySettingDTO;

        /**
         * 台账配置
         */
        public static class StationInventorySettingDTO {
            /**
             * 支持的台账事件类型
             */
            @SerializedName("inventory_types")
            public List<Integer> inventoryTypes;

            /**
             * 当前站点正在使用的事件类型
             */
            @SerializedName("current_inventory_type")
            public Integer currentInventoryType;
        }

    }

    /**
     * 设置页面提醒列表信息
     */
    public static class SettingReminderDTO {
        /**
         * 设置页提醒列表
         */
        @SerializedName(value = "page_reminder")
        public List<String> pageReminder;

        /**
         * 跳转页面信息
         */
        @SerializedName(value = "jump_link")
        public PageLinkDTO pageLink;

        /**
         * Route strings per action, keyed by their JSON names; each is null when the server does
         * not send it.
         */
        public static class PageLinkDTO {
            /**
             * 扫码出库路由
             */
            @SerializedName(value = "scan_out")
            public String scanOut;

            /**
             * 扫码入仓路由
             */
            @SerializedName(value = "scan_in")
            public String scanIn;
            /**
             * 拍照出库
             */
            @SerializedName(value = "photo_out")
            public String captureOut;
            /**
             * 拍照入仓
             */
            @SerializedName(value = "photo_in")
            public String captureIn;
            /**
             * 批量入库
             */
            @SerializedName(value = "batch_in")
            public String batchIn;
        }

    }

    /**
     * 灰度规则信息
     */
    public static class GrayConfigDTO {
        /**
         * 电子标签批量闪灯
         */
        @SerializedName("batch_light_flash")
        public boolean batchLightFlash;
        /**
         * 展示真实手机号后四位
         */
        @SerializedName("display_real_mobile_last_four")
        public boolean displayRealMobileLastFour;
        /**
         * If new batch sign process is open or not
         */
        @SerializedName("batch_sign_gray")
        public boolean batchSignGray;
        /**
         * Like every flag in this class, this reads false when the key is absent, so the feature
         * stays off unless the server sends true.
         */
        @SerializedName("only_mobile_scan_recognize")
        public boolean onlyMobileScanRecognize;
        
        /**
         * quickin_mobile_block has no doc comment; only its JSON key defines it here.
         */
        @SerializedName("quickin_mobile_block")
        public boolean quickinMobileBlock;

        /**
         * 批量出库展示
         */
        @SerializedName("batch_out_bound_display")
        public boolean batch_out_bound_display;
        /**
         * 客户信息脱敏优化灰度
         */
        @SerializedName("desensitize_customer_optimized")
        public boolean desensitizeCustomerOptimized;
        /**
         * Primitive boolean, so a response without this key cannot be told apart from one that
         * sends false.
         */
        @SerializedName("inbound_change_wp_name_gray")
        public boolean inboundChangeWpNameGray;

        /**
         * 问题包裹展示优化
         */
        @SerializedName("problem_pkg_refactor")
        public boolean problemRefactor;

        /**
         * 展示发送留存短信按钮
         */
        @SerializedName("show_send_retention_sms")
        public boolean showSendRetentionSms;

        /**
         * Read as false when missing, the same as the other gray flags.
         */
        @SerializedName("app_light_flash_support_turn_off_gray")
        public boolean appLightFlashSupportTurnOffGray;

        /**
         * 老年模式自动切换灰度
         */
        @SerializedName("elder_mode_auto_change_gray")
        public boolean elderModeAutoChangeGray;
        /**
         * ship_audio_every_play defaults to false when the server leaves it out.
         */
        @SerializedName("ship_audio_every_play")
        public boolean shipAudioEveryPlay;

        /**
         * 编辑时是否支持客户搜索
         */
        @SerializedName("support_customer_search_in_edit")
        public boolean supportCustomerSearchInEdit;

        @SerializedName("support_inbound_take_photo")
        public boolean supportInboundTakePhoto;

        /**
         * The value= form of SerializedName used from here on maps the key the same way as the
         * bare string form above.
         */
        @SerializedName(value = "waybill_code_search_tail")
        public boolean waybillCodeSearchTail;

        /**
         * pda_continuous_recognize reads false when absent.
         */
        @SerializedName(value = "pda_continuous_recognize")
        public boolean pdaContinuousRecognize;
        /**
         * 签收包裹支持退回
         */
        @SerializedName(value = "sign_pkg_support_return")
        public boolean signPkgSupportReturn;
        /**
         * 大屏电子标签状态保留
         */
        @SerializedName(value = "big_zone_ui_keep_status")
        public boolean bigKeepStatus;

        /**
         * The last gray flag; any new flag added here also defaults to false when the server does
         * not send it.
         */
        @SerializedName(value = "device_inbound_light_model_switch_gray")
        public boolean deviceInboundLightModelSwitchGray;
    }
}
