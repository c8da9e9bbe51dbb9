/*
 * Forwards to LinkProperties.isPrivateDnsActive, which exists from API 28; PrivateDnsSupport
 * checks the version and null first.
 */
package com.valdanor.basiccomponent.connectivity.autodetect.net;

import android.net.LinkProperties;

public final class LinkPropertiesHelper {

    public static boolean isPrivateDnsActive(LinkProperties linkProperties) {
        return linkProperties.isPrivateDnsActive();
    }

}
