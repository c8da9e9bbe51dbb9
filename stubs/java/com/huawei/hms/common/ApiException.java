// Stand-in for the Huawei HMS API exception: HMS is not available here.
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
