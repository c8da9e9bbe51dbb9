/*
 * Writes the hprof in the calling process with Debug.dumpHprofData, returning false only when that
 * throws IOException; there is no SDK check.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Debug;

import com.valdanor.core.log.Logger;

import java.io.IOException;

/**
 * 主进程直接执行 hprof 操作
 */
class StandardDumper implements HprofDumper {

    @Override
    public boolean dump(String filePath) {
        try {
            Debug.dumpHprofData(filePath);
        } catch (IOException e) {
            Logger.i("MD.Standard", "dump hprof data fail.", e);
            return false;
        }
        return true;
    }
}
