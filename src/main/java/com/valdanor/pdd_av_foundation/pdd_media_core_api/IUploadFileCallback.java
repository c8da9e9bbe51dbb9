/*
 * Callbacks for a file upload: start, progress with the request, finish with code, URL and extras.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.util.HashMap;

public interface IUploadFileCallback {
    void onStart();
    void onFinish(int code,String url, HashMap<String, String> extraInfo);
    void onProgressChange(long progress,long total,UploadFileReqShell reqShell);
}
