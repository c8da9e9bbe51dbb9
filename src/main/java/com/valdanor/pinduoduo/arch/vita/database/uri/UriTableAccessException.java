/*
 * Unchecked exception, with no message or cause, for failed UriInfo table access.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

public class UriTableAccessException extends RuntimeException {
}
