/*
 * Contract the host app implements to give the config module its key-value storage, secret keys,
 * control-center settings, app identifiers, user id, hosts and reporting hooks. The abstract
 * methods must be supplied. The defaults make the optional features inert: empty host strings, all
 * debug switches off, no AB auto-tracking or cmt reporting, reporting hooks that do nothing, and
 * zero for both version codes. MetaInfo, DebugSwitchInfo and HostProvider are holders or contracts
 * returned through these methods.
 */
package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTagInfo;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.HashMap;
import java.util.Map;

public interface RcProvider {
    /**
     * Returns a supplier rather than the store itself, so the store for this id and process mode
     * can be obtained when the caller needs it.
     */
    Supplier<MyMMKV> createKv(String id, boolean multiProcess);

    String getSecretKey(int id);

    IControlCenter getControlCenter();

    MetaInfo provideMetaInfo();

    /**
     * @return 接入方自定义请求参数
     */
    default Map<String, String> getRequestExtraInfo() {
        // Returns a new mutable map on each call, so callers may add entries without affecting
        // later calls.
        return new HashMap<>();
    }

    /**
     * @return uid
     */
    String provideUid();

    default HostProvider getHost() {
        // The default provider returns an empty string for every endpoint, including expHost
        // whether isBak is true or false.
        return new HostProvider() {
            @Override
            public String expHost(boolean isBak) {
                return "";
            }

            @Override
            public String abHost() {
                return "";
            }

            @Override
            public String configCheckHost() {
                return "";
            }

            @Override
            public String configCdnHost() {
                return "";
            }
        };
    }

    default DebugSwitchInfo provideDebugSwitchInfo() {
        // All three debugger switches default to off.
        return new DebugSwitchInfo(
                false,
                false,
                false
        );
    }

    /**
     * By default, AB state is not reported to cmt.
     */
    default boolean reportAbToCmt() {
        return false;
    }

    /**
     * 是否上报某个ab的状态到埋点分析
     */
    default boolean isAllowTriggerAutoTrackWithKey(String flexKey,
                                                   ABExpTagInfo abExpTagInfo) {
        // Returning false by default means no AB key is chosen for auto-tracking.
        return false;
    }

    /**
     * 当ab中有用于埋点分析的配置时，通过此消息上报
     */
    default void autoTriggerTrack(Map<String, String> abConfig) {
    }

    /**
     * cmt接口
     */
    default void cmtReport(long errorCode, Map<String, String> tags,
                           Map<String, String> extraInfo, Map<String, Long> objects) {

    }

    /**
     * pmm接口
     */
    default void pmmReport(long errorCode, Map<String, String> tags,
                           Map<String, String> extraInfo, Map<String, Long> objects) {

    }

    /**
     * 获取架构 比如64
     */
    String getAppArch();

    /**
     * 获取运行时架构 32 或64
     */
    String getRunTimeArch();

    /**
     * 注册长连接消息监听
     */
    default void registerLongLinkMsgListener(OnLongLinkMsgListener onLongLinkMsgListener) {

    }

    /**
     * 获取上次运行版本号
     */
    default long getLastVersionCode() {
        // Zero unless overridden; the same holds for the supported bottom version code below.
        return 0;
    }

    /**
     * 获取支持的底包版本号
     */
    default long getSupportBottomVersionCode() {
        return 0;
    }

    /**
     * 长连接消息监听接口
     */
    interface OnLongLinkMsgListener {
        /**
         * @param data 长连接返回数据
         *
         * @return true 表示该消息处理成功 false 表示失败
         */
        boolean handleMessage(String data);
    }

    /**
     * Holds the app identifiers for remote config, config and AB test; the fields are public and
     * mutable.
     */
    class MetaInfo {
        public String remoteConfigAppNumber;
        public String configAppNumber;
        public String abtestAppKey;

        public MetaInfo(String remoteConfigAppNumber, String configAppNumber,
                        String abtestAppKey) {
            this.remoteConfigAppNumber = remoteConfigAppNumber;
            this.configAppNumber = configAppNumber;
            this.abtestAppKey = abtestAppKey;
        }
    }

    /**
     * The only constructor overwrites the false initializers, so each instance takes its values
     * from the arguments.
     */
    class DebugSwitchInfo {
        public boolean abDebuggerSwitch = false;
        public boolean configDebuggerSwitch = false;
        public boolean monikaDebuggerSwitch = false;

        public DebugSwitchInfo(boolean abDebuggerSwitch, boolean configDebuggerSwitch,
                               boolean monikaDebuggerSwitch) {
            this.abDebuggerSwitch = abDebuggerSwitch;
            this.configDebuggerSwitch = configDebuggerSwitch;
            this.monikaDebuggerSwitch = monikaDebuggerSwitch;
        }
    }

    /**
     * Each method returns one endpoint host; the default implementation in getHost returns empty
     * strings.
     */
    interface HostProvider {
        String expHost(boolean isBak);

        String abHost();

        String configCheckHost();

        String configCdnHost();
    }
}
