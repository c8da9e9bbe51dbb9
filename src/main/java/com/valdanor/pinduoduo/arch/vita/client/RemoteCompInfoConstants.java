/*
 * Holds fixed codes for remote component info: integer codes for operations and release status,
 * and string names for component environments, each grouped in its own nested holder class.
 */
package com.valdanor.pinduoduo.arch.vita.client;

public class RemoteCompInfoConstants {

    public static class Operation {
        // 更新
        public static final int UPGRADE = 1;
        // 废弃
        public static final int DEPRECATE = 2;
    }

    public static class ReleaseStatus {
        // 灰度
        public static final int GRAY = 1;
        // 全量
        public static final int RELEASE = 2;
    }

    public static class CompEnv {
        // 生产env
        public static final String PROD = "PROD";
        // 测试env
        public static final String TEST = "TEST";
        // 研发环境
        public static final String DEVTEST = "DEVTEST";
        // 发布生产
        public static final String DEVPROD = "DEVPROD";
    }
}
