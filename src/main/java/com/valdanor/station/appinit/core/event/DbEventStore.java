/*
 * Adapts the event-report storage interface onto the EventDatabaseManager singleton, so saves,
 * queries, trims and deletes all go to the event database. Each database call is wrapped in a
 * try/catch that sends failures to handleDbError, which sorts SQLite exceptions into corruption,
 * disk problems, open failures and everything else. A disk or open failure sets the manager's
 * shared IO-error flag. While it is set, query, getKeys and count return null or zero without
 * touching the database, and the next successful write (save, trim, deleteByIds or deleteByTag)
 * clears it.
 */
package com.valdanor.station.appinit.core.event;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.event.entity.EventReportItem;
import com.valdanor.pinduoduo.event.storage.StorageDelegate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 事件上报数据库存储
 */
public class DbEventStore implements StorageDelegate {


    /**
     * Set by the first SQLiteCantOpenDatabaseException, so later open failures still set the
     * IO-error flag but are reported only once per DbEventStore instance.
     */
    private boolean cantOpenReported;

    /**
     * Corruption goes to the manager's corruption handler without setting the IO flag. Full-disk
     * and disk IO errors set the flag and are reported every time. Any other exception is only
     * reported.
     */
    private void handleDbError(Exception e) {
        if (e instanceof SQLiteDatabaseCorruptException) { // 数据库损坏
            EventDatabaseManager.getInstance().onDatabaseCorrupt((SQLiteDatabaseCorruptException) e);
        } else if (e instanceof SQLiteFullException || e instanceof SQLiteDiskIOException) { // 磁盘问题
            EventDatabaseManager.getInstance().setHasIOError(true);
            EventDatabaseManager.getInstance().reportException(e);
        } else if (e instanceof SQLiteCantOpenDatabaseException) { // 只上报一次
            EventDatabaseManager.getInstance().setHasIOError(true);
            if (!cantOpenReported) {
                cantOpenReported = true;
                EventDatabaseManager.getInstance().reportException(e);
            }
        } else {
            EventDatabaseManager.getInstance().reportException(e);
        }
    }

    @Override
    public void save(EventReportItem item) {
        try {
            EventDatabaseManager.getInstance().insertEvent(new EventRecord(item));
            // Clearing the flag after a successful insert is what lets reads resume after an
            // earlier disk error; if the insert throws, this line is skipped and the flag keeps
            // its value.
            EventDatabaseManager.getInstance().setHasIOError(false);
        } catch (Exception e) {
            handleDbError(e);
        }
    }

    @Override
    public List<? extends EventReportItem> query(String url, int priority, int importance, int count) {
        // Skips the database while a disk or open error is flagged; callers get the same null they
        // get when the query itself throws.
        if (EventDatabaseManager.getInstance().isHasIOError()) {
            return null;
        }
        try {
            return EventDatabaseManager.getInstance().queryEvents(url, priority, importance, count);
        } catch (Exception e) {
            handleDbError(e);
            return null;
        }
    }

    @Override
    public Set<Pair<String, Integer>> getKeys() {
        if (EventDatabaseManager.getInstance().isHasIOError()) {
            return null;
        }
        List<EventRecord> records = null;
        try {
            records = EventDatabaseManager.getInstance().queryEventsGroupedByUrl();
        } catch (Exception e) {
            handleDbError(e);
        }
        // records stays null when the grouped query throws, so a failure and an empty table both
        // end in null rather than an empty set.
        if (records == null || records.isEmpty()) {
            return null;
        }

        // Keys are (url, priority) pairs and the HashSet drops equal ones, so two rows with url
        // "a" and priority 1 yield a single key.
        Set<Pair<String, Integer>> keys = new HashSet<>();
        Iterator iterator = NullSafeOps.iterator(records);
        while (iterator.hasNext()) {
            EventReportItem record = (EventReportItem) iterator.next();
            keys.add(new Pair<>(record.getUrl(), record.getPriority()));
        }
        return keys;
    }

    @Override
    public void trim(int limit) {
        try {
            EventDatabaseManager.getInstance().deleteOldestEvents(limit);
            EventDatabaseManager.getInstance().setHasIOError(false);
        } catch (Exception e) {
            handleDbError(e);
        }
    }

    @Override
    public void deleteByIds(List<String> ids) {
        try {
            EventDatabaseManager.getInstance().deleteEventsByIds(ids);
            EventDatabaseManager.getInstance().setHasIOError(false);
        } catch (Exception e) {
            handleDbError(e);
        }
    }

    @Override
    public void deleteByTag(String url) {
        try {
            EventDatabaseManager.getInstance().deleteEventsByUrl(url);
            EventDatabaseManager.getInstance().setHasIOError(false);
        } catch (Exception e) {
            handleDbError(e);
        }
    }

    @Override
    public int count() {
        // Zero is returned both while the IO flag is set and when counting fails, so a zero count
        // does not prove the table is empty.
        if (EventDatabaseManager.getInstance().isHasIOError()) {
            return 0;
        }
        try {
            return EventDatabaseManager.getInstance().getEventCount();
        } catch (Exception e) {
            handleDbError(e);
            return 0;
        }
    }

}
