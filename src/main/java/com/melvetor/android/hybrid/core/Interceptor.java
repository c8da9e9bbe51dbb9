/*
 * Declares an empty interface with a nested source-retention State annotation.
 */
package com.melvetor.android.hybrid.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Interceptor {

    @Retention(RetentionPolicy.SOURCE)
    @interface State {

    }
}
