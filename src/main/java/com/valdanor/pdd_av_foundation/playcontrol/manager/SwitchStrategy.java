/*
 * Empty marker interface with no members; it constrains implementers in no way.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

public interface SwitchStrategy {
}
