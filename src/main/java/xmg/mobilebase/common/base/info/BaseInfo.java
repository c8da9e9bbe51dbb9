package xmg.mobilebase.common.base.info;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceInfo;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

/**
 * The app and device as the experiment request body describes them; the same values the
 * foundation puts in its X-INFO header (DeviceInfoImpl), read when asked.
 */
public class BaseInfo {
    private final Foundation foundation;

    BaseInfo(Foundation foundation) {
        this.foundation = foundation;
    }

    private AppTools appTools() {
        return foundation.getAppTools();
    }

    private DeviceInfo device() {
        return foundation.getSecondary();
    }

    /**
     * "prod" or "test".
     */
    public String getEnv() {
        return foundation.getEnvironment().isProd() ? "prod" : "test";
    }

    public String getDeviceId() {
        return appTools().getAppId();
    }

    public String getBuildNo() {
        return String.valueOf(appTools().getVersionCode());
    }

    public String getVersion() {
        return appTools().getVersionName();
    }

    public String getSubType() {
        return appTools().getDeviceId();
    }

    public String getInternalNo() {
        return Long.toString(appTools().getInternalNo());
    }

    public String getOperator() {
        return device().getOperator();
    }

    public String getNetwork() {
        return device().getNetworkType();
    }
}
