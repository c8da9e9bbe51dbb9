/*
 * Supplies a TitanDowngradeConfig on request; the placeholder logs the call and returns null, so
 * callers must handle a missing config.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.core.log.Logger;

public interface ITitanDowngradeConfigListener {
    String TAG = "ITitanDowngradeConfigListener";
    ITitanDowngradeConfigListener PLACEHOLDER_LISTENER = new ITitanDowngradeConfigListener() {
        @Override
        public TitanDowngradeConfig getTitanDowngradeConfig() {
            Logger.i(TAG, "getTitanDowngradeConfig emtpy impl");
            return null;
        }
    };

    TitanDowngradeConfig getTitanDowngradeConfig();
}
