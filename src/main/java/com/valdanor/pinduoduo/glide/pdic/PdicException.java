/*
 * An IOException that carries a PdicErrorCode together with optional errno text from the decoder.
 */
package com.valdanor.pinduoduo.glide.pdic;

import java.io.IOException;

public class PdicException extends IOException {

    private final PdicErrorCode error;

    private final String errnoMessage;

    public PdicException(PdicErrorCode error, String errnoMessage) {
        this.error = error;
        this.errnoMessage = errnoMessage;
    }

    public int getCode() {
        return error.getCode();
    }

    @Override
    public String getMessage() {
        // With null errno text only the code's description is returned; otherwise the text is
        // appended after ", mErrnoMessage--".
        if (errnoMessage == null) {
            return error.describe();
        }
        return error.describe() + ", mErrnoMessage--" + errnoMessage;
    }
}
