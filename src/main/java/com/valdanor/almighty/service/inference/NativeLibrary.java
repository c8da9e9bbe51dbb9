/*
 * Declares a shared-object name and a keyed register call that reports success.
 */
package com.valdanor.almighty.service.inference;

public interface NativeLibrary {

    String getSoName();

    boolean register(String key);

}
