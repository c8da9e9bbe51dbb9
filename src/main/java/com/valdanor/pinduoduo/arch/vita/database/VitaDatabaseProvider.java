/*
 * Adds explicit opening and exception recovery to the database's DAO accessors.
 */
package com.valdanor.pinduoduo.arch.vita.database;

public interface VitaDatabaseProvider extends VitaDatabaseApi {

    void ensureOpen();

    void handleException(Exception exception);

}
