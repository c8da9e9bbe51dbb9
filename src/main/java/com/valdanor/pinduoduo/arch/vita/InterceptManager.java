package com.valdanor.pinduoduo.arch.vita;

public interface InterceptManager {

    /**
     * get intercept path
     *
     * @param compId component id
     * @return file system path.
     */
    String getInterceptPath(String compId);

    /**
     * Counterpart of getInterceptPath for the intercept time of a component.
     */
    long getInterceptTime(String compId);


    /**
     * get intercept version
     *
     * @param compId component id
     * @return component version
     */
    String getInterceptVersion(String compId);


    /**
     * build intercept local path
     *
     * @param compId        component id
     * @param componentUrls local path
     * @return file system path
     */
    String buildInterceptPath(String compId, String componentUrls);
}
