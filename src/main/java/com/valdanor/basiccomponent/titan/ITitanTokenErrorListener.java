/*
 * Callback fired with a token error code and the request's token, plus message key constants for
 * token errors and a placeholder listener.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;

public interface ITitanTokenErrorListener {
    String TAG = "ITitanTokenErrorListener";
    String MESSAGE_CENTER_KEY_FOR_TOKEN_ERROR_FROM_TITAN = "messsage_center_key_for_token_error_from_titan";
    String TITAN_TOKEN_ERROR_CODE = "titan_token_error_code";
    String ERROR_TOKEN_FROM_TITAN = "error_token_from_titan";

    ITitanTokenErrorListener PLACEHOLDER = new ITitanTokenErrorListener() {
        @Override
        public void onTitanTokenError(int tokenErrorCode, String token) {
            // The placeholder logs the error code and the token as returned by HeraNetUtils.mask,
            // not the token itself.
            Logger.i(TAG, " errorCode tokenErrorCode:%d,token:%s", tokenErrorCode, HeraNetUtils.mask(token));
        }
    };

    /**
     * @param errorCode      token error code
     * @param originalInToke token of the original request
     */
    void onTitanTokenError(int errorCode, String originalInToke);
}
