/*
 * Wraps another UriDao so that each call runs under the shared VLock. loadAll takes the read lock
 * and the three mutating calls take the write lock, each under its own label. If the lock cannot
 * be taken in time, or the wrapped DAO throws, the failure is reported and the caller receives a
 * UriTableAccessException.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseExceptionHandler;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;

import java.util.List;

public class SafelyUriDao implements UriDao {

    private final UriDao delegate;
    private final VLock vLock;

    public SafelyUriDao(UriDao actual, VLock vLock) {
        this.delegate = actual;
        this.vLock = vLock;
    }

    @Override
    public List<UriInfo> loadAll() {
        // Waits at most 10000L; on failure it reports code 41 with the label and throws before the
        // try, so the finally never unlocks a lock it did not take.
        if (!vLock.tryLockRead("Uri#load", 10000L)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#load");
            throw new UriTableAccessException();
        }
        try {
            return delegate.loadAll();
        } catch (Exception e) {
            // The original exception is passed to the database handler and the error reporter; the
            // UriTableAccessException thrown to the caller carries no cause.
            VitaDatabaseExceptionHandler.handleException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            // The label must match the one passed when locking.
            vLock.unlockRead("Uri#load");
        }
    }

    @Override
    public void insertAll(List<UriInfo> uriInfoList) {
        if (!vLock.tryLockWrite("Uri#insert", 10000L)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#insert");
            throw new UriTableAccessException();
        }
        try {
            delegate.insertAll(uriInfoList);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.handleException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            vLock.unlockWrite("Uri#insert");
        }
    }

    @Override
    public void deleteAll(List<UriInfo> uriInfoList) {
        if (!vLock.tryLockWrite("Uri#deleteAll", 10000L)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#deleteAll");
            throw new UriTableAccessException();
        }
        try {
            delegate.deleteAll(uriInfoList);
        } catch (Exception e) {
            // On this path the exception goes only to the database handler before it is replaced.
            VitaDatabaseExceptionHandler.handleException(e);
            throw new UriTableAccessException();
        } finally {
            vLock.unlockWrite("Uri#deleteAll");
        }
    }

    @Override
    public void deleteByCompId(String compId) {
        if (!vLock.tryLockWrite("Uri#delete", 10000L)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#delete");
            throw new UriTableAccessException();
        }
        try {
            delegate.deleteByCompId(compId);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.handleException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            vLock.unlockWrite("Uri#delete");
        }
    }
}
