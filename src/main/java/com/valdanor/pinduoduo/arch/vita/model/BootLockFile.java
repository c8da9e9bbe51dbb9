/*
 * Holds a saved download record for a component: Gson maps download_response to downloadResponseV2
 * and download_comp to compDownloadInfo. The transient downloadResponse is rebuilt from
 * downloadResponseV2 by downloadInfoAdapter(). The overload that takes an e works the other way,
 * copying each getter of e into a setter of a new DownloadResponseV2. The two adapters let callers
 * move between the stored form and the e form.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.basiccomponent.irisinterface.a.e;

import java.io.Serializable;

public class BootLockFile implements Serializable {

    private static final long serialVersionUID = 7088721131969788224L;

    @SerializedName("download_response")
    public DownloadResponseV2 downloadResponseV2;

    /**
     * Transient, so Java serialization skips it and it is null after reading; in this class only
     * downloadInfoAdapter() fills it.
     */
    public transient e downloadResponse;

    @SerializedName("download_comp")
    public CompDownloadInfo compDownloadInfo;

    public void downloadInfoAdapter() {
        // When downloadResponseV2 is null, downloadResponse becomes null too.
        downloadResponse = downloadResponseAdapter(downloadResponseV2);
    }

    private e downloadResponseAdapter(DownloadResponseV2 responseV2) {
        if (responseV2 == null) {
            return null;

        }
        e.a_2 builder = new e.a_2();
        builder.e(responseV2.getAppData()).b(responseV2.isAutoCallbackToUIThread())
                .a(responseV2.getCurrentSize()).d(responseV2.getErrorCode())
                .f(responseV2.getErrorMsg()).d(responseV2.getFileName())
                .c(responseV2.getFileSavePath()).a(responseV2.isFromBreakpoint())
                .a(responseV2.getHeaders()).a(responseV2.getId())
                .c(responseV2.getLastModification()).c(responseV2.getResponseCode())
                .b(responseV2.getRetryCount()).a(responseV2.getStatus())
                .d(responseV2.getTotalCost()).b(responseV2.getTotalSize()).b(responseV2.getUrl());
        return builder.a();
    }

    public DownloadResponseV2 downloadInfoAdapter(e info) {
        // Null in gives null out; otherwise each call returns a new DownloadResponseV2.
        if (info == null) return null;

        DownloadResponseV2 v2 = new DownloadResponseV2();
        v2.setAppData(info.e()).setAutoCallbackToUIThread(info.k()).setCurrentSize(info.g()).setErrorCode(info.o())
                .setErrorMsg(info.l()).setFileName(info.d()).setFileSavePath(info.c()).setFromBreakpoint(info.j())
                .setHeaders(info.t()).setId(info.a()).setLastModification(info.i()).setResponseCode(info.n())
                .setRetryCount(info.m()).setStatus(info.f()).setTotalCost(info.p()).setTotalSize(info.h())
                .setUrl(info.b());

        return v2;
    }
}
