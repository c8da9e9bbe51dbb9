/*
 * Implements IFileSeparatePatchManager without keeping anything. Added patches are dropped,
 * lookups return null, and no comp_id is ever treated as a file-separate patch.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;

public class DummyFileSeparatePatchManager implements IFileSeparatePatchManager {

    @Override
    public void addFileSeparatePatch(IFileSeparatePatch fileSeparatePatch) {
    }

    @Override
    public IFileSeparatePatch getFileSeparatePatch(String comp_id) {
        // Callers must handle null here, because even a patch passed to addFileSeparatePatch is
        // not returned.
        return null;
    }

    @Override
    public boolean isFileSeparatePatchCompId(String comp_id) {
        return false;
    }
}
