/*
 * Defines a switchable prod/test environment. Its Type values serialize through Gson as "prod" and
 * "test".
 */
package com.valdanor.pinduoduo.arch.foundation;

import com.google.gson.annotations.SerializedName;

public interface Environment {

    Environment setEnv(Type type);

    Type current();

    boolean isProd();

    enum Type {
        @SerializedName("prod")
        PROD,
        @SerializedName("test")
        TEST;

        /**
         * Maps 0 to PROD and 1 to TEST. Any other number, such as 2 or -1, yields null, so callers
         * must check the result.
         */
        public static Type of(int value) {
            switch (value) {
                case 0:
                    return PROD;
                case 1:
                    return TEST;
                default:
                    return null;
            }
        }

        public boolean isProd() {
            return this == PROD;
        }

    }
}
