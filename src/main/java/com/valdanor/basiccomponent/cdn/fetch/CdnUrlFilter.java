/*
 * A single predicate over URL strings: accept returns true for each URL the implementation admits.
 */
package com.valdanor.basiccomponent.cdn.fetch;

public interface CdnUrlFilter {
  boolean accept(String url);
}
