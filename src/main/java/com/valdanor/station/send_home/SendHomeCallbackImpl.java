/*
 * Implements SendHomeMarker and adds no members.
 */
package com.valdanor.station.send_home;

public class SendHomeCallbackImpl implements SendHomeMarker {
}
