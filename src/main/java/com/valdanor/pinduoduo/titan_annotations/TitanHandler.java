package com.valdanor.pinduoduo.titan_annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the defaults below be read by reflection; the registry in
 * TitanPushHandlerCollection holds the same three properties per handler, keyed by class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TitanHandler {

    /**
     * biz types handled by this handler
     */
    int[] biztypes() default {};

    /**
     * whether the handler is also registered in the titan process
     */
    boolean pushProcBackUp() default true;

    /**
     * which processes should register this handler
     */
    TitanPushProcess[] pushMsgReceiveProc() default TitanPushProcess.MAIN;
}
