/*
 * Wraps another UriDao so that every call runs under a shared VLock. The three modifying methods
 * take the write side and the three loading methods take the read side, each under its own label.
 * Each method tries the lock with a bound of 10000, forwards to the delegate, and releases the
 * same label in finally. A lock that cannot be taken and an exception from the delegate are both
 * reported and turned into a bare UriDaoException, so callers see one checked exception type.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseExceptionReporter;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;

import java.util.List;

public class LockingUriDao implements UriDao {

    private final UriDao delegate;
    /**
     * Shared lock. Each method passes the same label to its tryLock and unlock calls, so the two
     * strings must be changed together.
     */
    private final VLock lock;

    public LockingUriDao(UriDao delegate, VLock lock) {
        this.delegate = delegate;
        this.lock = lock;
    }

    @Override
    public void deleteAll(List<UriInfo> uriInfo) throws UriDaoException {
        // The lock is tried before the try block, so a failed attempt throws without reaching
        // finally and never unlocks a lock this call does not hold. The module reporter receives
        // code 41 with the operation label.
        if (!lock.tryLockWrite("Uri#deleteAll", 10000)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#deleteAll");
            throw new UriDaoException();
        }
        try {
            delegate.deleteAll(uriInfo);
        } catch (Exception e) {
            DatabaseExceptionReporter.reportException(e);
            throw new UriDaoException();
        } finally {
            lock.unlockWrite("Uri#deleteAll");
        }
    }

    @Override
    public void deleteByCompId(String compId) throws UriDaoException {
        if (!lock.tryLockWrite("Uri#delete", 10000)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#delete");
            throw new UriDaoException();
        }
        try {
            delegate.deleteByCompId(compId);
        } catch (Exception e) {
            DatabaseExceptionReporter.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriDaoException();
        } finally {
            lock.unlockWrite("Uri#delete");
        }
    }

    @Override
    public void insertAll(List<UriInfo> uriInfo) throws UriDaoException {
        if (!lock.tryLockWrite("Uri#insert", 10000)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#insert");
            throw new UriDaoException();
        }
        try {
            delegate.insertAll(uriInfo);
        } catch (Exception e) {
            DatabaseExceptionReporter.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriDaoException();
        } finally {
            lock.unlockWrite("Uri#insert");
        }
    }

    @Override
    public List<UriInfo> load(String uri) throws UriDaoException {
        // Loads take the read side of the lock, while the three modifying methods above take the
        // write side.
        if (!lock.tryLockRead("Uri#load", 10000)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#load");
            throw new UriDaoException();
        }
        try {
            return delegate.load(uri);
        } catch (Exception e) {
            DatabaseExceptionReporter.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriDaoException();
        } finally {
            lock.unlockRead("Uri#load");
        }
    }

    @Override
    public List<UriInfo> loadAll() throws UriDaoException {
        if (!lock.tryLockRead("Uri#loadAll", 10000)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#loadAll");
            throw new UriDaoException();
        }
        try {
            return delegate.loadAll();
        } catch (Exception e) {
            DatabaseExceptionReporter.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriDaoException();
        } finally {
            lock.unlockRead("Uri#loadAll");
        }
    }

    @Override
    public List<UriInfo> loadByCompIds(List<String> compId) throws UriDaoException {
        if (!lock.tryLockRead("Uri#loadByCompIds", 10000)) {
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(41, "Uri#loadByCompIds");
            throw new UriDaoException();
        }
        try {
            return delegate.loadByCompIds(compId);
        } catch (Exception e) {
            DatabaseExceptionReporter.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriDaoException();
        } finally {
            lock.unlockRead("Uri#loadByCompIds");
        }
    }
}
