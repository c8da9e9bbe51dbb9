/*
 * Checked exception that only carries the wrapped throwable in target; no message or cause is set.
 */
package com.android.efix.utils;

public final class EfixUserDeclareException extends Exception {

    public final Throwable target;

    public EfixUserDeclareException(Throwable target) {
        this.target = target;
    }
}
