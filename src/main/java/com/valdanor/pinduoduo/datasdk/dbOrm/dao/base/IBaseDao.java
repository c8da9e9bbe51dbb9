/*
 * Base for the table DAOs. Subclasses implement insert, update and delete for one entity or a
 * list. The concrete upsert methods combine these by inserting first and then updating only the
 * entities whose insert returned -1.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.List;

/**
 * Dao接口的基础类
 */
public abstract class IBaseDao<T> {
    public abstract long insert(T t);

    public abstract List<Long> insert(List<T> entities);

    public void upsert(T entity) {
        long rowId = this.insert(entity);
        if (rowId == -1) this.update(entity);
    }

    public void upsert(List<T> entities) {
        // Returned ids are matched to entities by index, so ids [5, -1, 7] send only the second
        // entity to the batch update.
        List<Long> rowIds = this.insert(entities);
        List<T> updateList = new ArrayList<>();
        // an insert result of -1 means the row already exists and must be updated instead
        for (int i = 0; i < NullSafeOps.safeListSize(rowIds); i++) {
            if (UnboxGuard.safeLongValue(NullSafeOps.safeListGet(rowIds, i)) == -1L)
                updateList.add(NullSafeOps.safeListGet(entities, i));
        }
        if (!updateList.isEmpty()) this.update(updateList);
    }

    public abstract int update(T t);

    public abstract int update(List<T> entities);

    public abstract int delete(T t);

    public abstract int delete(List<T> entities);
}
