/*
 * IOException subtype with no added state, so callers can catch it separately.
 */
package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

public class ResponseIOException extends IOException {
    
}
