package meco.statistic.idkey;

/**
 * Report IDs and the values counted under them; each nested interface groups one ID with its VAL_
 * codes.
 */
public interface IDKeyReportConstants {

    interface WebViewImplType {

        /**
         * VAL_INIT and VAL_MECO are counted under this ID.
         */
        int ID = 90634;

        int VAL_INIT = 100;

        int VAL_MECO = 101;
    }

    /**
     * 上报当前 SDK 版本
     */
    interface MecoSDKVersion {

        /**
         * SdkVersionCoverageReport sends the SDK version number itself as the value under this ID.
         */
        int ID = 90635;

    }

    /**
     * 上报当前 Chromium 版本
     */
    interface MecoChromiumVersion {

        /**
         * ChromiumVersionCoverageReport repeats this number as a literal rather than referencing
         * the constant, so a change here must be made there too.
         */
        int ID = 90636;
    }


    interface MecoDowngrade {

        /**
         * DowngradeReport sends the first two values with report and values 3 to 8 with
         * reportDaily.
         */
        int ID = 90637;

        /**
         * 组件不存在
         */
        int VAL_COMP_NOT_EXIST = 1;

        /**
         * 组件无效
         */
        int VAL_COMP_INVALID = 2;

        /**
         * 品牌黑名单
         */
        int VAL_BRAND_BLACK_LIST = 3;

        /**
         * 型号黑名单
         */
        int VAL_MODEL_BLACK_LIST = 4;

        /**
         * SDK 版本不支持
         */
        int VAL_ANDROID_SDK_NOT_SUPPORT = 5;

        /**
         * 配置文件不存在，说明需要降级
         */
        int VAL_MECO_CONFIG_NOT_EXIST = 6;

        /**
         * 当前 kernel 版本不支持
         */
        int VAL_MECO_CORE_VERSION_NOT_SUPPORT = 7;

        /**
         * 当前 kernel 在黑名单不支持
         */
        int VAL_MECO_CORE_VERSION_BLACK_LIST_NOT_SUPPORT = 8;
    }


    interface CompUpdate {

        /**
         * Values 1 to 7 are sent by ComponentUpdateReport through report, one per call.
         */
        int ID = 90638;

        /**
         * 接收到更新通知
         */
        int VAL_NOTIFY_UPDATE = 1;
        /**
         * 获取锁失败
         */
        int VAL_LOCK_FAILED = 2;
        /**
         * 目标文件不存在或读取错误
         */
        int VAL_IO_FAILED = 3;

        /**
         * 校验失败
         */
        int VAL_VERIFY_FAILED = 4;

        /**
         * 新版本号小于历史更新版本号
         */
        int VAL_VERSION_LESS_THAN_CUR = 5;

        /**
         * 文件改名失败
         */
        int VAL_RENAME_FAILED = 6;

        int VAL_DEX2OAT_NOT_COMPLETE = 7;

    }

    interface CompVerify {

        /**
         * These values are not sent as counters; ComponentVerifyReport puts them as a decimal
         * string in the "type" tag of a PMM report, for example 8 becomes "8".
         */
        int ID = 90217;

        /**
         * 读取配置文件失败
         */
        int VAL_CONFIG_FAILED = 1;
        /**
         * 判断兼容 api level 失败
         */
        int VAL_API_LEVEL_FAILED = 2;
        /**
         * 部分组件 size 校验失败
         */
        int VAL_APK_SIZE_FAILED = 3;
        /**
         * so 文件 md5 校验失败
         */
        int VAL_SO_MD5_FAILED = 4;
        /**
         * apk 文件 md5 校验失败
         */
        int VAL_APK_MD5_FAILED = 5;
        /**
         * meco 版本号低于支持的最低版本号
         */
        int VAL_VERSION_BELOW_SUPPORT = 6;
        /**
         * 部分大组件文件 md5 校验失败
         */
        int VAL_FULL_MD5_FAILED = 7;
        /**
         * 签名校验失败
         */
        int VAL_SIGN_FAILED = 8;
        /**
         * Meco 与 SDK 版本不兼容
         */
        int VAL_INCOMPATIBLE = 9;

        /**
         * 退化回软连接
         */
        int VAL_FALLBACK_SOFT_LINK = 10;

    }

    /**
     * 初始化链路
     */
    interface MecoInitLink {

        /**
         * The events under this ID are told apart by the "type" tag that MecoInitReport sets.
         */
        int ID = 11038;

    }

    /**
     * Meco 核心版本升级
     */
    interface MecoCoreUpdate {

        /**
         * MecoCompUpdateReport tells its events apart by the "type" tag.
         */
        int ID = 11040;

    }

    /**
     * Meco Dex2oat
     */
    interface MecoDex2oat {

        /**
         * MecoDex2oatReport sends start, success and fail events under this ID, told apart by the
         * "type" tag.
         */
        int ID = 90330;

    }
}
