/*
 * Declares vendor ROM checks along with the detected ROM name and version string.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface IRomOsUtil {
    boolean isEmui();

    boolean isMiui();

    boolean isVivo();

    boolean isOppo();

    boolean isFlyme();

    String getName();

    String getVersion();
}
