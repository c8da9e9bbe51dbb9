/*
 * Static accessor typed to return a LinkBuilder, whose get returns null.
 */
package com.valdanor.pinduoduo.provider;

import com.valdanor.pinduoduo.net_link.builder.LinkBuilder;

public class ProviderHolder {

    public static LinkBuilder get() {
        return null;
    }
}
