// Stand-in for the Brivavio scanner SDK's preview-frame callback (the SDK ships with the device).
package com.brivavio.scanner;

public interface VideoCallBack {
}
