/*
 * Declares a single query telling callers whether the running build counts as a debug build.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface IAppBuildInfo {
    boolean isDEBUG();
}
