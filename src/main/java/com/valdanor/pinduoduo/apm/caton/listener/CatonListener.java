package com.valdanor.pinduoduo.apm.caton.listener;

import com.valdanor.pinduoduo.apm.caton.CatonRecord;
import com.valdanor.pinduoduo.apm.common.api.ExceptionExtrasProvider;

/**
 * Hears of each main-thread lag (caton) found, and adds its own data to the lag's report.
 */
public interface CatonListener extends ExceptionExtrasProvider {

    default void onCatonInfo(CatonRecord record) {
    }
}
