package com.valdanor.pinduoduo.safemode;

/**
 * Options of one fix run; the page passes the plain options.
 */
public interface FixOptions {
}
