/*
 * Fetches a VitaUriFile either by relative path with a component id, or by full URI string.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

public interface VitaUriDebugger {
    VitaUriFile loadByRelativePath(String relativePath, String compId);

    VitaUriFile loadByUri(String uriString);
}
