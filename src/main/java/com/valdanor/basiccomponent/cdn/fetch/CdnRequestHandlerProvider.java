/*
 * Supplies a CdnRequestHandler on demand through its single getHandler method.
 */
package com.valdanor.basiccomponent.cdn.fetch;

public interface CdnRequestHandlerProvider {
  CdnRequestHandler getHandler();
}
