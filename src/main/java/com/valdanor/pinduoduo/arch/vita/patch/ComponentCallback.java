/*
 * Declares four hooks an implementer provides: one that receives a DownloadListener2 on component
 * load, one that receives a PatchListener on error, one that takes a list of component download
 * infos, and one that returns a DownloadingRegistry.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import com.valdanor.pinduoduo.arch.vita.inner.DownloadingRegistry;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadListener2;
import com.valdanor.pinduoduo.arch.vita.listener.PatchListener;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

import java.util.List;

public interface ComponentCallback {

    void onComponentLoaded(DownloadListener2 downloadListener);

    void onComponentError(PatchListener listener);

    void updateDownloadInfos(List<CompDownloadInfo> downloadInfos);

    DownloadingRegistry getPatchProcess();
}
