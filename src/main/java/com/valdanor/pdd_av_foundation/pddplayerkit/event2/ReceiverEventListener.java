/*
 * Interface with no methods; BasePlayer stores one through setHost.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event2;

public interface ReceiverEventListener {
}
