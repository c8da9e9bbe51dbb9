package com.valdanor.pinduoduo.arch.vita;

/**
 * <p>Class provide {@link IFileSeparatePatch} manage function.</p>
 */
public interface IFileSeparatePatchManager {
    /**
     * <p>Add a {@link IFileSeparatePatch} instance to list.</p>
     *
     * @param filePatch instance.
     */
    void addFileSeparatePatch(IFileSeparatePatch filePatch);

    /**
     * <p>Return {@link IFileSeparatePatch} instance to compKey.</p>
     *
     * @param compKey plugin id.
     */
    IFileSeparatePatch getFileSeparatePatch(String compKey);

    /**
     * <p>Judge whether necessary invoke {@link IFileSeparatePatch#isFileSeparatePatch}</p>
     * method.
     *
     * @param compKey plugin id.
     * @return if add.
     */
    boolean isFileSeparatePatchCompId(String compKey);
}
