/*
 * Class-level annotation kept in class files but not visible to runtime reflection. Only name and
 * process must be given; dependsOn defaults to an array holding one empty string, and thread
 * defaults to BACKGROUND.
 */
package com.valdanor.pinduoduo.appinit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface HomeReadyInit {
    String[] dependsOn() default {""};

    String name();

    InitProcess[] process();

    PlaySessionConfigLoader taskPriority() default PlaySessionConfigLoader.UNKNOWN;

    InitThread thread() default InitThread.BACKGROUND;
}
