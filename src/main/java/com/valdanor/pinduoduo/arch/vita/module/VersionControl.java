package com.valdanor.pinduoduo.arch.vita.module;

public interface VersionControl {
    /**
     * Same check without a full version string; how it relates to the three-argument form is up to
     * the implementation.
     */
    boolean isValid(String compName, String version);

    /**
     * 版本是否正确
     *
     * @param compName    组件的名字
     * @param version     组件版本
     * @param fullVersion 完整版本
     * @return boolean
     */
    boolean isValid(String compName, String version, String fullVersion);
}
