/*
 * Decides, for each upload retry, whether the next attempt should switch to a replacement IP. It
 * uses a gap/offset rule read once as JSON from the upload config. The holder class creates the
 * single instance lazily on the first getInstance call.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;

/**
 *@Description: ip控制器
 */
public class IpControl {
    private static class IpControlHolder {
        private static final IpControl INSTANCE = new IpControl();
    }

    public static IpControl getInstance() {
        return IpControlHolder.INSTANCE;
    }

    /**
     * The JSON keys ipRetryGap and ipRetryOffset fill these fields, and a missing key leaves its
     * field at 0.
     */
    private static final class IpRetryConfig {
        @SerializedName("ipRetryGap")
        int retryGap;

        @SerializedName("ipRetryOffset")
        int retryOffset;
    }

    // 默认为2
    private int currentGap = 2;
    // 默认为1
    private int currentOffset = 1;

    private IpControl() {
        String ipRetryConfig = GalerieUploadConfig.getInstance().getIpStrategyConfig();
        if (!TextUtils.isEmpty(ipRetryConfig)) {
            IpRetryConfig config = JSONFormatUtils.fromJson(ipRetryConfig, IpRetryConfig.class);
            // If the config string is empty or cannot be parsed, the defaults of gap 2 and offset
            // 1 stay in place.
            if (config != null) {
                this.currentGap = config.retryGap;
                this.currentOffset = config.retryOffset;
                Logger.d("Galerie.Upload.IpControl", "get ipRetryGap:%d, ipRetryOffset:%d", currentGap, currentOffset);
            }
        }
    }

    public boolean isReplaceIpAvailable(int currentRetryCount) {
        boolean replaceFlag = false;
        try {
            if (currentRetryCount > 0) {
                // With gap 2 and offset 1, retries 1, 3 and 5 switch IP while 2 and 4 do not. An
                // offset not below the gap never matches. A gap of 0 throws ArithmeticException,
                // which is caught below, so the result is false.
                replaceFlag = currentRetryCount % currentGap == currentOffset;
            }
        } catch (Exception e) {
            Logger.e("Galerie.Upload.IpControl", "isReplaceIpAvailable exception:%s", e.toString());
        }
        return replaceFlag;
    }
}
