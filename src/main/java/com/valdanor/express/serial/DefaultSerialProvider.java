package com.valdanor.express.serial;

import android.os.Build;

/**
 * The serial the system gives (Build.getSerial from API 26, which needs the phone-state
 * permission; Build.SERIAL before); null when it is refused or unknown.
 */
public class DefaultSerialProvider implements SerialProvider {

    @Override
    public String getSerialNo() {
        String serial;
        try {
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            return null;
        }
        return Build.UNKNOWN.equals(serial) ? null : serial;
    }
}
