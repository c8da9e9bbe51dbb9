/*
 * A ResumeStrategy implementation that adds no state or behaviour.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

public class NoOpListener implements ResumeStrategy {
    public NoOpListener() {
    }
}
