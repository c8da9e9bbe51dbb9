/*
 * Declares a marker annotation with no members. It has no @Retention, so it keeps the default
 * CLASS retention.
 */
package com.valdanor.almighty.annotation;

public @interface IPCClient {
}
