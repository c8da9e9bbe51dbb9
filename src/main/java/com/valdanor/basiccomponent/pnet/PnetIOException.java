/*
 * An IOException that carries a numeric code next to its message. PnetSource and PnetTaskManager
 * use it with codes -75001 to -75004 and with native error codes.
 */
package com.valdanor.basiccomponent.pnet;

import java.io.IOException;

public class PnetIOException extends IOException {

    private int code;
    private String errorMsg;

    public PnetIOException(int code, String errorMsg) {
        super(errorMsg);
        this.code = code;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PNetIOException{");
        sb.append("code=").append(code);
        sb.append(", errorMsg='").append(errorMsg).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
