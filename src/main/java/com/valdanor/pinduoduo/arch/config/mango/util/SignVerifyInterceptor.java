/*
 * Checks the signature of successful response bodies before later steps see them. The body is read
 * whole and verified against the x-cos-meta-config-ms header through MUtils.verifySign with a
 * fixed key string. It is then handed on through MUtils.copy with the same bytes. Failures throw
 * FrozenUpgradeException carrying a retry strategy.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.exception.RetryStrategy;

import java.io.IOException;

import okhttp3.ai;
import okhttp3.z;

public class SignVerifyInterceptor implements z {

    @Override
    public ai intercept(a_2 chain) throws IOException {


        ai response = chain.a(chain.a());

        if (!response.c()) return response;


        byte[] byteArray = response.g().bytes();


        verify(Pair.create(response, byteArray));


        // Returns the copy built from byteArray rather than the original response, so the bytes
        // that passed verification are the ones passed on.
        return MUtils.copy(response, byteArray);
    }

    /**
     * Takes a response and bytes already read, so the same check can run on a body outside the
     * interceptor chain.
     */
    public static void verify(Pair<ai, byte[]> pair) throws FrozenUpgradeException {


        ai response = pair.first;
        byte[] buffer = pair.second;


        String sign = response.a("x-cos-meta-config-ms");


        // A missing header gets the SLEEP strategy, whereas a signature that is present but does
        // not match gets NO_MORE.
        if (TextUtils.isEmpty(sign)) {
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP),"empty x-cos-meta-config-ms");
        }


        boolean verify = MUtils.verifySign(buffer, sign, "MIIBIjANBgkqhkiG9w0FGHTDDXCSGU4CDSUDEoYKXPTRr9x+OyO41AyZFZcGfXEbqmh69eiUoK3w5xmLZ6VAYFoZtlfcFrELAsecryRV1aPJYvm6gms5nK82voAYqm/V0pln6lU1+eQhLrF+lPgUP3/XI+Al4Q0s4Rvsfjwr5jEekN0KbnEA5ol7Uv5xIqviutKEUZZAwXcfLduOB4KADeGVflsfCEK0ueY1cla1k8a+IGLCQi5X5qVjmXnsuyHBo1qh1UBmXmI5hwwy6k956Nnl6sZ6WXK739PAsHhxR4PJmHIsWHwlPPBDF/09BMzIvubHn4C7A8t2fSYgQ6t4xwcj5s5MKR6mLhniBUeXt9q5Cx4cAVySiI5BqH0rGI99VWWXSGQW");


        if (!verify)
            throw FrozenUpgradeException.create(ErrorCode.SignVerifyFailure, RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE),"sign verify fails"); // 签名不正确，不再发起请求
    }
}
