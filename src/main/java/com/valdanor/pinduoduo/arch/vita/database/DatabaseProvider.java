/*
 * Contract for the database holder: DAO access, failure handling and explicit opening.
 */
package com.valdanor.pinduoduo.arch.vita.database;

public interface DatabaseProvider extends SafeDaoProvider {
    void handleException(Exception e);

    void ensureDatabaseOpen();
}
