package com.valdanor.pinduoduo.secure;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the app's native security library (JNI: request signing, the device-info blob and
 * the keys of encrypted stores), which can't be loaded here. isLibraryLoaded says so; requests get
 * no signature headers (the backend stand-in asks for none); the device-info call fails as a
 * missing native method does, which its caller already handles; a store key is a fixed text per
 * slot, so an encrypted store opens the same on every run.
 * Only the members the project calls.
 */
public class SecureNative {

    public static boolean isLibraryLoaded() {
        return false;
    }

    public static String s(int slot) {
        return "secure-native-stand-in-key-" + slot;
    }

    public static String j(Context context, long timeMillis) {
        throw new UnsatisfiedLinkError("the native security library is not available");
    }

    public static void i(String token, String versionName, String time, String path, byte[] params, byte[] body,
                         boolean isFormPost, Map<String, String> signatureHeaders) {
    }
}
