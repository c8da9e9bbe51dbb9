/*
 * Holds a library path and two timeout values set through the single constructor. The titanSoPath
 * field initializer runs before the constructor body, so the argument always replaces it, even
 * when null.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StNovaConfig {
    public StNovaConfig(String titanSoPath, long gslbTimeout, long httpdnsTimeout) {
        this.titanSoPath = titanSoPath;
        this.gslbTimeout = gslbTimeout;
        this.httpdnsTimeout = httpdnsTimeout;
    }

    public String titanSoPath = "";
    public long gslbTimeout;
    public long httpdnsTimeout;

    /**
     * Example: path "a" with timeouts 100 and 200 gives StNovaConfig{titanSoPath='a',
     * gslbTimeout=100, httpdnsTimeout=200}.
     */
    @Override
    public String toString() {
        return new StringBuffer("StNovaConfig{")
                .append("titanSoPath='")
                .append(titanSoPath)
                .append('\'')
                .append(", gslbTimeout=")
                .append(gslbTimeout)
                .append(", httpdnsTimeout=")
                .append(httpdnsTimeout)
                .append('}')
                .toString();
    }
}
