/*
 * Singleton that fills a NetworkOptExpModel with two experiment flags. When
 * OptNetUtils.isOptimizeHEnabled is true, the extra-common-header flag is forced on and the
 * multi-active flag comes from a LazyAbHelper, which reads it once and caches it. When it is
 * false, both flags are read from AbTest on every call, with defaults of true and false.
 */
package com.valdanor.pinduoduo.net_base.hera;

import androidx.annotation.NonNull;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;

public class NetworkExpManager {

    private final String tag = "NetworkExpManager";
    private static volatile NetworkExpManager instance;
    /**
     * Uses the same key as the direct lookup below, so both paths read the same experiment; this
     * one caches the result after its first read.
     */
    private static final LazyAbHelper webMultiActiveHelper = new LazyAbHelper("ab_gray_enable_web_multi_active_6460", false, false);

    private NetworkExpManager() {
    }

    public static NetworkExpManager getInstance() {
        if (instance == null) {
            synchronized (NetworkExpManager.class) {
                if (instance == null) {
                    instance = new NetworkExpManager();
                }
            }
        }
        return instance;
    }

    public void assembleNetworkOptExpModel(NetworkOptExpModel model, @NonNull String api, String titanBizType, String abCache) {

        boolean isWebMultiActiveAbTrue;
        // The result decides whether the header flag skips its AbTest lookup entirely.
        boolean optimizeH = OptNetUtils.isOptimizeHEnabled();

        if (optimizeH) {
            model.f_exp_sl_add_extra_common_header = true;
            isWebMultiActiveAbTrue = webMultiActiveHelper.isEnabled();
        } else {
            model.f_exp_sl_add_extra_common_header = AbTest.instance().isFlowControl("ab_extra_common_header_enable_4530", true);
            isWebMultiActiveAbTrue = AbTest.instance().isFlowControl("ab_gray_enable_web_multi_active_6460", false);
        }

        model.isWebMultiActive = isWebMultiActiveAbTrue;

        Logger.i(tag, "assembleNetworkOptExpModel:%s, isWebMultiActiveAbTrue:%s", model, isWebMultiActiveAbTrue);
    }


}
