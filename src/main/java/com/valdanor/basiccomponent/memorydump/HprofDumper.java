package com.valdanor.basiccomponent.memorydump;

/**
 * dump hprof 抽象抽象接口
 */
public interface HprofDumper {
    /**
     * Writes an hprof to the given path and returns whether it succeeded.
     */
    boolean dump(final String fileName);
}
