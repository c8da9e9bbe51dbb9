/*
 * Checked exception with no state, extending Exception rather than IOException.
 */
package com.valdanor.pinduoduo.net_base.hera.exception;

public class NoRouteException extends Exception {
    
}
