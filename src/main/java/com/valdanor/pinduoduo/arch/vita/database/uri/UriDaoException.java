/*
 * Checked exception, without message or cause, thrown when UriDao operations fail.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

public class UriDaoException extends Exception {
}
