/*
 * Supplies the access, URI and version DAOs; VitaDatabase returns wrappers that share its file
 * lock, and the provider delegates to it.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;

public interface SafeDaoProvider {
    VitaAccessDao safelyAccessDao();

    UriDao safelyUriDao();

    VitaVersionDao safelyVersionDao();
}
