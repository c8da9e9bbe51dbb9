/*
 * Forwards any exception to the database provider's handleException, so callers need no provider
 * reference.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class DatabaseExceptionReporter {
    public static void reportException(Exception exception) {
        VitaContext.getModuleProvider().getDatabase().handleException(exception);
    }
}
