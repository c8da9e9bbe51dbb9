/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.valdanor.almighty.service;

public interface ServiceMarker {

}
