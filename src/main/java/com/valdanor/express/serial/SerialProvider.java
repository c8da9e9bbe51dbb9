package com.valdanor.express.serial;

/**
 * One way of reading the device's serial number; null or "" when it doesn't apply here.
 */
public interface SerialProvider {
    String getSerialNo();
}
