/*
 * Single-method listener that takes an integer action code and a long value.
 */
package com.android.efix.external;

public interface IPatchInstallCallback {
    void notifyAction(int action, long value);
}
