// Stand-in for the Brivavio scanner SDK's status callback (the SDK ships with the device).
package com.brivavio.scanner;

public interface StatusCallBack {
}
