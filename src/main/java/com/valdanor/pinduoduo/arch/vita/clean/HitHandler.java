/*
 * Receives single component hits and a ready list; FirstHitManager implements it.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import java.util.List;

public interface HitHandler {
    void onHit(String componentIdentifier, String exposeName, String routePath);

    void onComponentsReady(List<String> componentNames);
}
