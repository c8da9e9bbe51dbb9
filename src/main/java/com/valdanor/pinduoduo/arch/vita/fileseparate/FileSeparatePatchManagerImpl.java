/*
 * Keeps a registry of file-separate patch handlers and finds which one claims a given component
 * id. Handlers are asked in the order they were added, and the first whose isFileSeparatePatch
 * returns true is the match. Null handlers are ignored and empty ids match nothing.
 */
package com.valdanor.pinduoduo.arch.vita.fileseparate;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileSeparatePatchManagerImpl implements IFileSeparatePatchManager {
    /**
     * A copy-on-write list lets lookups iterate a stable snapshot even if a handler is added
     * during the loop.
     */
    private final List<IFileSeparatePatch> fileSeparatePatchs = new CopyOnWriteArrayList<>();
    @Override
    public void addFileSeparatePatch(IFileSeparatePatch fileSeparatePatch) {
        if (fileSeparatePatch != null) {
            fileSeparatePatchs.add(fileSeparatePatch);
        }
    }

    @Override
    public IFileSeparatePatch getFileSeparatePatch(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return null;
        }
        Iterator iterator = SafeCalls.iterator(fileSeparatePatchs);
        while (iterator.hasNext()) {
            IFileSeparatePatch fileSeparatePatch = (IFileSeparatePatch) iterator.next();
            // First match wins, so a later handler that also claims the id is never returned.
            if (fileSeparatePatch.isFileSeparatePatch(compId)) {
                return fileSeparatePatch;
            }
        }
        return null;
    }

    @Override
    public boolean isFileSeparatePatchCompId(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return false;
        }
        // Same loop as getFileSeparatePatch: true exactly when that method would return a non-null
        // handler.
        Iterator iterator = SafeCalls.iterator(fileSeparatePatchs);
        while (iterator.hasNext()) {
            IFileSeparatePatch fileSeparatePatch = (IFileSeparatePatch) iterator.next();
            if (fileSeparatePatch.isFileSeparatePatch(compId)) {
                return true;
            }
        }
        return false;
    }
}
