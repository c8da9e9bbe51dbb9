/*
 * Empty interface that declares no methods, so implementing it adds no behaviour.
 */
package com.valdanor.station.send_home;

public interface SendHomeMarker {
}
