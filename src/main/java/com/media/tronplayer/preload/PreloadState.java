/*
 * Holds the PreloadSource list returned by TronPreloader's native _getPreloadState. The setter is
 * protected, so only this package or a subclass fills it.
 */
package com.media.tronplayer.preload;

import java.util.List;

public class PreloadState {
    private List<PreloadSource> preloadSourceList;

    public List<PreloadSource> getPreloadSourceList() {
        return preloadSourceList;
    }

    protected void setPreloadSourceList(List<PreloadSource> preloadSourceList) {
        this.preloadSourceList = preloadSourceList;
    }
}
