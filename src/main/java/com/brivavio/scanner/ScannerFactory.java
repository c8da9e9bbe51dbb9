/*
 * Declares two static getScanner methods that return a Scanner, one with an extra inApp flag; both
 * throw a RuntimeException when called.
 */
package com.brivavio.scanner;

import android.content.Context;

public class ScannerFactory {
    public static Scanner getScanner(Context context) {
        throw new RuntimeException("Stub!");
    }

    public static Scanner getScanner(Context context, boolean inApp) {
        throw new RuntimeException("Stub!");
    }
}
