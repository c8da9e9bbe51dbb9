/*
 * Empty marker interface with no members for implementers to provide.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

public interface ProxyStrategy {

}
