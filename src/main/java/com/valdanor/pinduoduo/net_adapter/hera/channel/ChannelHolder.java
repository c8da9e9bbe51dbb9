/*
 * Defines ChannelType, an enum that pairs each of four network channels with a numeric-string code
 * and a two-letter label, which getCode and getLabel return unchanged.
 */
package com.valdanor.pinduoduo.net_adapter.hera.channel;

public class ChannelHolder {
    private final static Object syncLock = new Object();
    private final static Object stateLock = new Object();

    public enum ChannelType {
        titan("1", "TI"), pnet("2", "PN"),
        okhttp("3", "OK"), enhanceNet("4", "EN");

        // 枚举的code
        private final String code;
        // 枚举的label
        private final String label;

        /**
         * Each constant fixes its pair once, when the enum class loads; for example okhttp always
         * reports code "3" and label "OK".
         */
        ChannelType(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
