/*
 * Has the same elements and defaults as HomeReadyInit, and is likewise class-retained and placed
 * on types. Name and process must be given, while dependsOn, taskPriority and thread may be
 * omitted.
 */
package com.valdanor.pinduoduo.appinit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface UserIdleInit {
    String[] dependsOn() default {""};

    String name();

    InitProcess[] process();

    PlaySessionConfigLoader taskPriority() default PlaySessionConfigLoader.UNKNOWN;

    InitThread thread() default InitThread.BACKGROUND;
}
