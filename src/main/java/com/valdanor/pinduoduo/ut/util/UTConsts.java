package com.valdanor.pinduoduo.ut.util;

/**
 * The event codes are grouped by range: 0x01 and up for lifecycle, 0x65 for network, 0xC9 and up
 * for permissions, and 0x12D and up for push tokens.
 */
public class UTConsts {
    /**
     * UT Flow 触发事件类型
     */
    public enum UTEventType {
        /* 应用启动事件 */
        APP_START(0x01),
        /* ADS 上报了最新的 token */
        ADS_TOKEN(0x02),
        /* 用户第一次登录事件 */
        LOGIN(0x03),
        /* 用户注销事件(解绑事件) */
        LOGOUT(0x04),
        /* pddid 发生改变 */
        PDDID_CHANGE(0x05),
        /* 重试事件 */
        PPS_RETRY(0x06),
        /* 第一次 open 时触发 */
        FIRST_OPEN(0x07),
        /* 这几个ID发生改变 */
        ID_CHANGE(0x08),
        /* 网络变化 */
        NET_CHANGE(0x65),
        /* 存储权限发生变化 */
        PERM_CHANGE_STG(0xC9),
        /* 通讯录权限发生变化 */
        PERM_CHANGE_CT(0xCA),
        /* 地理位置权限发生变化 */
        PERM_CHANGE_LOC(0xCB),
        /* 华为deviceToken变化*/
        TOKEN_CHANGE_HW(0x12D),
        /* OPPO deviceToken变化*/
        TOKEN_CHANGE_OPPO(0x12E),
        /* VIVO deviceToken变化*/
        TOKEN_CHANGE_VIVO(0x12F),
        /* 小米 deviceToken变化*/
        TOKEN_CHANGE_XM(0x130),
        /* 魅族 deviceToken变化*/
        TOKEN_CHANGE_MZ(0x131),
        /* ADS */
        REFRESH_DEVICE_TOKEN(0x2BD),
        /* 通知权限发生变化 */
        NOTIFICATION_PERMISSION_CHANGE(0x1F5);

        /**
         * The field is not final, so a code can be reassigned at runtime.
         */
        public int code;

        UTEventType(int code) {
            this.code = code;
        }
    }

    public @interface DeviceTag {
    }
}
