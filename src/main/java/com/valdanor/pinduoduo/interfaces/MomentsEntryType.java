/*
 * Holds a source-retained marker annotation for moments entry types, discarded at compile time.
 */
package com.valdanor.pinduoduo.interfaces;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MomentsEntryType {
    @Retention(RetentionPolicy.SOURCE)
    public @interface MomentsEntryTypeChecker {}
}
