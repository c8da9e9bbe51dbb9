package com.valdanor.pinduoduo.arch.config.security;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.exception.ConfigException;
import com.valdanor.pinduoduo.arch.config.exception.ErrorReason;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.call.FetchResponse;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SignVerifyInterceptor implements Interceptor {
    public static void verifyResponseSign(Pair<Response, byte[]> result) throws ConfigException {
        Response response = result.first;
        byte[] responseBytes = result.second;
        String metaSign = response.header("x-cos-meta-config-ms");
        if (TextUtils.isEmpty(metaSign)) {
            throw ConfigException.create(
                    FailureType.SignVerifyFailure,
                    ErrorReason.of(ErrorReason.ReasonType.SLEEP),
                    "empty x-cos-meta-config-ms");
        }
        // This public key must be kept the same as the one in verifyConfigSign, because both check
        // the same signature header.
        String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB";
        boolean checkSign = ConfigUtils.verifySignature(responseBytes, metaSign, publicKey);
        if (!checkSign) {
            throw ConfigException.create(
                    FailureType.SignVerifyFailure,
                    ErrorReason.of(ErrorReason.ReasonType.NO_MORE),
                    "sign verify fails");
        }
    }


    /**
     * Does the same checks as verifyResponseSign, but reads the body and signature from a
     * FetchResponse, and its failure message still names the header.
     */
    public static void verifyConfigSign(FetchResponse response) throws ConfigException {
        byte[] responseBytes = response.getData();
        String metaSign = response.getSignature();
        if (TextUtils.isEmpty(metaSign)) {
            throw ConfigException.create(
                    FailureType.SignVerifyFailure,
                    ErrorReason.of(ErrorReason.ReasonType.SLEEP),
                    "empty x-cos-meta-config-ms");
        }
        String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB";
        boolean checkSign = ConfigUtils.verifySignature(responseBytes, metaSign, publicKey);
        if (!checkSign) {
            throw ConfigException.create(
                    FailureType.SignVerifyFailure,
                    ErrorReason.of(ErrorReason.ReasonType.NO_MORE),
                    "sign verify fails");
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // Responses that are not successful are passed through without any signature check.
        if (!response.isSuccessful()) {
            return response;
        }
        // Reading the body consumes it, so the bytes are read once and then reused both for the
        // check and for the rebuilt response.
        byte[] responseBytes = response.body().bytes();
        // A verification failure propagates out of intercept, so the response is never handed on
        // to the caller.
        verifyResponseSign(Pair.create(response, responseBytes));
        // 响应体已被读取，用读出的字节重新构造响应
        response = ConfigUtils.rebuildResponse(response, responseBytes);

        return response;
    }
}
