/*
 * Gson-mapped result of parsing a receiver's details, carrying mobile, name, tags, digit-match
 * confidence and whether the temporary-mobile and SMS-proxy settings should be opened. Fields
 * marked transient hold client-side editing state that Gson neither reads nor writes, while status
 * and index are plain fields and take part in serialization. The helper methods classify the
 * receiver from customerType, receiverType, status and newCustomer, and equality rests on the
 * mobile number alone.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.common.SuccessToast;

import java.util.List;

public class OcrParseEntity {
    /**
     * These values are also compared against status in isRecommend, not only against
     * confidenceType.
     */
    public static final int MATCH = 0;
    public static final int DIGIT_NOT_MATCH = 1;
    public static final int DIGIT_NOT_CONFIDENCE = 2;

    /**
     * Value of a setting switch sent to the setting update (temporary_mobile_status,
     * sms_proxy_switch); on is 1, as the temporary-mobile save sends it.
     */
    public enum SwitchStatus {
        /**
         * ON is the only constant, with value 1; callers send getValue rather than the enum
         * itself.
         */
        ON(1);

        private final int value;

        SwitchStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A value of 0 combined with customerType 1 makes needCommunicate true.
     */
    @SerializedName("receiver_type")
    public int receiverType;

    @SerializedName("receiver_desc")
    public String receiverDesc;

    @SerializedName("tip")
    public String tip;

    /**
     * Read by the helpers below: 1 marks a special customer and 5, together with a MATCH status, a
     * recommended mobile.
     */
    @SerializedName("customer_type")
    public int customerType;

    @SerializedName("new_customer")
    public boolean newCustomer;
    /**
     * 临时用户标记
     */
    @SerializedName("temp_customer")
    @Deprecated
    public boolean tempCustomer;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("mobile_last_four")
    public String mobileLastFour;

    @SerializedName("customer_name")
    public String customerName;

    @SerializedName("customer_site_code")
    public String customerSiteCode;

    @SerializedName("new_customer_tag")
    public BannerStyleEntity newCustomerTag;

    @SerializedName("customer_tags")
    public List<BannerStyleEntity> customerTags;

    /**
     * Unlike the other fields, the Java name keeps the JSON snake_case spelling.
     */
    @SerializedName("pickup_code")
    public String pickup_code;

    @SerializedName("confidence_type")
    public int confidenceType;      // 取值见 MATCH、DIGIT_NOT_MATCH、DIGIT_NOT_CONFIDENCE

    @SerializedName("mark_positions")
    public List<Integer> markPositions;     // 不匹配的字符索引

    @SerializedName("customer_address")
    public String customerAddress;

    @SerializedName("customer_extend_info")
    public String customerExtendInfo;

    @SerializedName("mobile_type")
    public String mobileType;

    @SerializedName("mobile_desc")
    public String mobileDesc;

    @SerializedName("name_source")
    public int nameSource;

    @SerializedName("desensitization")
    public boolean desensitization;

    @SerializedName("light_toast")
    public SuccessToast lightToast;

    @SerializedName("fixed_length")
    public int fixedLength;

    /**
     * 手机号是否可以删除
     */
    @SerializedName("allow_del")
    public boolean allowDel;

    /**
     * 是否需要提示收件人二次校验手机号
     */
    @SerializedName("remind_check_mobile")
    public boolean remindCheckMobile;

    /**
     * 浮层提示文案
     */
    @SerializedName("floating_layer_tip")
    public String floatingLayerTip;

    /**
     * Whether the temporary-mobile setting must be opened for this receiver; see TempMobileOpenType.
     */
    @SerializedName("need_open_temp_mobile")
    public Integer needOpenTempMobile;

    /**
     * Whether SMS proxy (sending the pickup SMS for the receiver) is forced or recommended; see
     * SmsProxyOpenType.
     */
    @SerializedName("need_open_sms_proxy")
    public Integer needOpenSmsProxy;

    @SerializedName("open_sms_proxy_tips")
    public String openSmsProxyTips;

    /**
     * The operator's choice on the SMS proxy switch; null while untouched.
     */
    public transient Boolean smsProxyChecked;

    /**
     * No lookup from int is defined, so a received number is matched by comparing it with getValue
     * of each constant.
     */
    public enum TempMobileOpenType {
        NOT_OPEN(0), RECOMMEND_OPEN(1), FORCE_OPEN(2);

        private final int value;

        TempMobileOpenType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SmsProxyOpenType {
        NOT_OPEN(0), RECOMMEND_OPEN(1), FORCE_OPEN(2);

        private final int value;

        SmsProxyOpenType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ==========   以下字段传递端上临时信息使用   ===========
    public transient boolean isSelected;
    public transient boolean isEditing;
    public transient String curText;
    public transient String action;
    /**
     * Both start at -1 until assigned; with status at -1 isRecommend is false, since -1 never
     * equals MATCH.
     */
    public int status = -1;
    public int index = -1;


    /**
     * Only mobile is compared: two entities with the same mobile but different names are equal,
     * two with null mobiles are equal, and a null against a non-null mobile is not.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OcrParseEntity)) {
            return false;
        } else {
            return ((OcrParseEntity) o).mobile == null && this.mobile == null || ((OcrParseEntity) o).mobile != null && this.mobile != null && SafeCalls.stringEquals(((OcrParseEntity) o).mobile, this.mobile);
        }
    }

    public boolean isNewCustomer(){
        return newCustomer;
    }

    /**
     * 是否为系统推荐的手机号
     */
    public boolean isRecommend() {
        // True only for status 0 and customerType 5; status 0 with customerType 1 gives false.
        return status == MATCH && customerType == 5;
    }

    /**
     * 是否为配置的特殊人群
     */
    public boolean isSpecialCustomer(){
        return customerType == 1;
    }

    /**
     * 是否为需要告诉收件人的手机号
     */
    public boolean needCommunicate() {
        // newCustomer alone suffices; otherwise both customerType 1 and receiverType 0 are
        // required, so customerType 1 with receiverType 2 gives false.
        return newCustomer || (customerType == 1 && receiverType == 0);
    }

    @Override
    public String toString() {
        // customerExtendInfo is printed under the label mobileSourceType, and several fields, such
        // as mobileType, are left out.
        return "OcrParseEntity{" +
                "customerType=" + customerType +
                ", receiverType=" + receiverType +
                ", receiverDesc='" + receiverDesc + '\'' +
                ", tip='" + tip + '\'' +
                ", newCustomer=" + newCustomer +
                ", mobile='" + mobile + '\'' +
                ", customerName='" + customerName + '\'' +
                ", newCustomerTag=" + newCustomerTag +
                ", pickup_code='" + pickup_code + '\'' +
                ", confidenceType=" + confidenceType +
                ", markPositions=" + markPositions +
                ", customerAddress=" + customerAddress +
                ", mobileSourceType=" + customerExtendInfo +
                '}';
    }

}
