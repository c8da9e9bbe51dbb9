/*
 * String constants for the scan debugger: switch keys read through ConfigTransProto when
 * DebuggerManager loads, module names used in logs and toasts, and the proto values
 * DebuggerManager dispatches on.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

public class ConfigConstants {
    public static class ScanDebugger {
        private ScanDebugger() {
        }

        public static final String CONFIG_SWITCH = "config_scan_debugger_switch";
        public static final String AB_SWITCH = "ab_scan_debugger_switch";
        public static final String MONIKA_SWITCH = "monika_scan_debugger_switch";
    }

    public static class ScanDebuggerName {
        private ScanDebuggerName() {
        }

        public static final String CONFIG_NAME = "配置";
        /**
         * AbstractDebugger.onScanResult compares the module name against this value, so changing
         * it changes how ab scan fields are read.
         */
        public static final String AB_NAME = "ab";
        public static final String MONIKA_NAME = "实验";
    }

    public static class ScanDebuggerProto {
        private ScanDebuggerProto() {
        }

        public static final String CONFIG_PROTO = "config_v2";
        public static final String AB_PROTO = "abtest";
        public static final String MONICA_PROTO = "experiment";
    }
}
