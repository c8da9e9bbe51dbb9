package com.valdanor.basiccomponent.connectivity.autodetect.net;

import android.net.LinkProperties;
import android.os.Build;

/**
 * Reports whether private DNS is active on the given link, on API 28 and above.
 */
public class PrivateDnsSupport {


    /**
     * Returns false below API 28 or for a null link, so LinkPropertiesHelper is only reached where
     * isPrivateDnsActive exists.
     */
    public static boolean isPrivateDnsActive(LinkProperties linkProperties) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || linkProperties == null) {
            return false;
        }
        return LinkPropertiesHelper.isPrivateDnsActive(linkProperties);

    }


}
