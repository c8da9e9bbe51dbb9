/*
 * Defines what the host app must supply to the config module: app identifiers, uid, architecture
 * strings, a key-value store factory and a control center. Optional hooks for reporting,
 * debugging, hosts, version codes, auto-tracking and long-link messages have defaults. These
 * defaults do nothing or return empty strings, false, zero or all-off switches, so an implementer
 * overrides only the parts it needs. The nested value types are plain holders passed back through
 * these methods.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTagInfo;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.HashMap;
import java.util.Map;

public interface RcProvider {

    /**
     * Holds three independent debugger flags; provideDebugSwitchInfo's default returns an instance
     * with all three off.
     */
    class DebugSwitchInfo {
        public boolean abDebuggerSwitch = false;
        public boolean configDebuggerSwitch = false;
        public boolean monikaDebuggerSwitch = false;

        public DebugSwitchInfo(boolean abDebuggerSwitch, boolean configDebuggerSwitch, boolean monikaDebuggerSwitch) {
            this.abDebuggerSwitch = abDebuggerSwitch;
            this.configDebuggerSwitch = configDebuggerSwitch;
            this.monikaDebuggerSwitch = monikaDebuggerSwitch;
        }
    }

    /**
     * Holds three app identifiers set once by the constructor; the fields stay public and can be
     * reassigned later.
     */
    class MetaInfo {

        public String remoteConfigAppNumber;
        public String mangoConfigAppNumber;
        public String abtestAppKey;

        public MetaInfo(String remoteConfigAppNumber, String mangoConfigAppNumber, String abtestAppKey) {
            this.remoteConfigAppNumber = remoteConfigAppNumber;
            this.mangoConfigAppNumber = mangoConfigAppNumber;
            this.abtestAppKey = abtestAppKey;
        }
    }


    /**
     * Supplies the server hosts; the default from getHost answers every method with an empty
     * string.
     */
    interface HostProvider {
        String configCheckHost();

        String configCdnHost();

        String abHost();

        /**
         * The boolean picks between overseas and domestic hosts; the default implementation
         * ignores it.
         */
        String expHost(boolean overSea);
    }

    /**
     * @return 获取 appNumber
     */
    MetaInfo provideMetaInfo();

    /**
     * @return APP架构
     */
    String getAppArch();

    /**
     * @return RunTime架构
     */
    String getRunTimeArch();

    /**
     *   CMT/PMM 上报，默认不处理
     */
    default void cmtReport(long id, Map<String, String> tags, Map<String, String> extras, Map<String, Long> longMap) {

    }

    /**
     * Takes the same arguments as cmtReport and is likewise a no-op unless overridden.
     */
    default void pmmReport(long id, Map<String, String> tags, Map<String, String> extras, Map<String, Long> longMap) {

    }

    /**
     * @return uid
     */
    String provideUid();


    default Map<String, String> getRequestExtraInfo() {
        // Builds a new map on each call, so a caller may add entries without changing what later
        // calls return.
        return new HashMap<>();
    }

    /**
     * 【可选】获取配置所需的 Debug 信息
     */
    default DebugSwitchInfo provideDebugSwitchInfo() {
        return new DebugSwitchInfo(false, false, false);
    }

    /**
     * 【可选】获取配置所需的 Host 信息
     */
    default HostProvider getHost() {
        // A new anonymous provider is built on every getHost call rather than shared.
        return new HostProvider() {
            @Override
            public String configCheckHost() {
                return "";
            }

            @Override
            public String configCdnHost() {
                return "";
            }

            @Override
            public String abHost() {
                return "";
            }

            @Override
            public String expHost(boolean os) {
                return "";
            }
        };
    }

    /**
     * Required; returning a Supplier lets the store be created only when get is called, per space
     * id and lock setting.
     */
    Supplier<IMangoMmkv> createKv(String spaceId, boolean enableMainProcessLock);

    /**
     * 【可选】触发 CMT 事件上报
     */
    default void autoTriggerTrack(Map<String, String> customInfo) {

    }

    default long getSupportBottomVersionCode() {
        // Zero unless the host overrides it.
        return 0;
    }

    default long getLastVersionCode() {
        // Zero unless the host overrides it.
        return 0;
    }

    /**
     * 【可选】是否允许触发上报
     */
    default boolean isAllowTriggerAutoTrackWithKey(String key, final ABExpTagInfo tagInfo) {
        // With this default every key is refused, so auto-tracking stays off until the host
        // overrides it.
        return false;
    }

    /**
     * 长链消息监听
     */
    interface OnLongLinkMsgListener {
        boolean handleMessage(String msg);
    }

    /**
     * 【可选】注册长链消息监听
     */
    default void registerLongLinkMsgListener(OnLongLinkMsgListener onLongLinkMsgListener) {

    }

    /**
     * Required, with no default.
     */
    IControlCenter getControlCenter();

    /**
     * 是否上报到CMT
     */
    default boolean reportMangoConfigToCmt() {
        // Off unless the host overrides it.
        return false;
    }

    /**
     * AB结果是否上报CMT
     */
    default boolean reportAbToCmt() {
        // Off unless the host overrides it.
        return false;
    }
}
