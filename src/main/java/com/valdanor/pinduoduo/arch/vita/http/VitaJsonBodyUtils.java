/*
 * Picks which request-body builder to hand out. When the delegate's removeFoundation flag is set,
 * it returns a pre-filled VitaHttpJsonBody builder; otherwise it returns the Foundation service's
 * RequestBuilder. The return type is Object because the two builders share no type, so callers
 * must cast. Each path logs the milliseconds it took.
 */
package com.valdanor.pinduoduo.arch.vita.http;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class VitaJsonBodyUtils {

    private static final String TAG = "Vita.JsonBodyUtils";
    public static Object generateJsonBodyBuilder() {
        Logger.info(TAG, "generate http json body");
        long start = System.currentTimeMillis();
        if (VitaContext.getDelegate().removeFoundation()) {
            VitaHttpJsonBody.JsonBodyBuilder bodyBuilder = VitaHttpJsonBody.Builder.newJsonBuilder();
            Logger.info(TAG, "new builder cost %s", System.currentTimeMillis() - start);
            return bodyBuilder;
        } else {
            ServiceProvider.RequestBuilder bodyBuilder = Foundation.getInstance().getServices().getRequestBuilder();
            Logger.info(TAG, "foundation builder cost %s", System.currentTimeMillis() - start);
            return bodyBuilder;
        }
    }
}
