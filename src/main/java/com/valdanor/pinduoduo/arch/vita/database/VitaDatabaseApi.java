/*
 * Declares the accessors for the Vita database's three DAOs, so callers reach access, version and
 * URI data only through these methods.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;

public interface VitaDatabaseApi {

    VitaAccessDao safelyAccessDao();

    VitaVersionDao safelyVersionDao();

    UriDao safelyUriDao();

}
