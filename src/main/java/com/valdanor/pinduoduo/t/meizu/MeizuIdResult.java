package com.valdanor.pinduoduo.t.meizu;

/**
 * One row of the Flyme open-id provider's answer: the id value, the provider's result code and
 * when the id expires.
 */
class MeizuIdResult {
    String value;
    int code;
    long expired;

    MeizuIdResult(String value, int code) {
        this.value = value;
        this.code = code;
    }
}
