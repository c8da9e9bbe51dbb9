/*
 * Source-only annotation naming the network library behind a CdnNetMetrics.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NetLibraryType {
    String OK_HTTP = "okhttp";
    String P_NET = "pnet";
}
