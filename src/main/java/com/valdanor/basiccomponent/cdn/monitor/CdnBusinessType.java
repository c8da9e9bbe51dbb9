/*
 * Source-only annotation whose four string constants label a request's business type; the
 * annotation itself is dropped at compile time.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CdnBusinessType {
    String BUSINESS_TYPE_IMAGE = "image";
    String BUSINESS_TYPE_IRIS = "iris";
    String BUSINESS_TYPE_CONFIG = "config";
    String BUSINESS_TYPE_WEB = "web";
}
