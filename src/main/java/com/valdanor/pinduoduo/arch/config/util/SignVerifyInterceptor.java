package com.valdanor.pinduoduo.arch.config.util;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.exception.RetryStrategy;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Reads the whole body, checks its signature, then returns a copy since the original body can be
 * consumed only once.
 */
public class SignVerifyInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Response resp = chain.proceed(chain.request());

        if (!resp.isSuccessful()) {
            return resp;
        }
        byte[] bytes = resp.body().bytes();

        // Failures surface as FrozenUpgradeException; the interceptor declares only IOException,
        // so this relies on that type being an IOException.
        verify(Pair.create(resp, bytes));

        return MUtils.copy(resp, bytes);
    }

    public static void verify(Pair<Response, byte[]> resp) throws FrozenUpgradeException {
        Response httpResp = resp.first;
        byte[] content = resp.second;
        String sign = httpResp.header("x-cos-meta-config-ms");
        // A missing signature header uses the SLEEP retry strategy, while a signature that fails
        // to match uses NO_MORE.
        if (TextUtils.isEmpty(sign)) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), "empty x-cos-meta-config-ms");
        }

        // The signature covers the raw body bytes exactly as received.
        if (!MUtils.verifySign(content, sign,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB")) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure, RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE), "sign verify fails");
        }
    }
}
