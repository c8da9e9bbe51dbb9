/*
 * Declares one native call passing dictionary bytes in a ByteBuffer to native code.
 */
package com.valdanor.pinduoduo.brotli.brotli.common;

import java.nio.ByteBuffer;

class CommonJNI {
    static native boolean nativeSetDictionaryData(ByteBuffer data);
}
