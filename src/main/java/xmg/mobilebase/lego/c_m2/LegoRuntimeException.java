/*
 * Unchecked message-only exception; the private constructor leaves the static create factory,
 * typed as plain RuntimeException, as the only way to build one.
 */
package xmg.mobilebase.lego.c_m2;

public class LegoRuntimeException extends RuntimeException {
    private LegoRuntimeException(String str) {
        super(str);
    }

    public static RuntimeException create(String str) {
        return new LegoRuntimeException(str);
    }
}
