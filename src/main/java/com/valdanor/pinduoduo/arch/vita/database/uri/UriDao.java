/*
 * Storage contract for UriInfo rows: insert and delete batches, delete by component id, and look
 * up by uri, by component ids, or all.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import java.util.List;

public interface UriDao {

    void insertAll(List<UriInfo> uriInfo) throws UriDaoException;

    void deleteAll(List<UriInfo> uriInfo) throws UriDaoException;

    void deleteByCompId(String compId) throws UriDaoException;

    List<UriInfo> load(String uri) throws UriDaoException;

    List<UriInfo> loadByCompIds(List<String> compId) throws UriDaoException ;

    List<UriInfo> loadAll() throws UriDaoException ;

}
