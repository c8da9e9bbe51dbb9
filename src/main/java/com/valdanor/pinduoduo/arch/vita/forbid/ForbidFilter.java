/*
 * Declares one check that decides whether a component name is forbidden.
 */
package com.valdanor.pinduoduo.arch.vita.forbid;

public interface ForbidFilter {

    boolean isForbidden(String compName);

}
