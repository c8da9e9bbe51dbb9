/*
 * Opens one HTTP request for a media URL through the QuickCall builder and exposes the response
 * body as a buffered stream for reading. openConnect must run first: it takes request options from
 * the Bundle, sends the request, writes response headers back into the same Bundle and stores the
 * stream that read and close then use. Its int result is either the HTTP status, an error code
 * carried by the response, or one of the negative codes chosen below.
 */
package com.media.tronplayer.net;

import android.os.Bundle;
import android.util.Log;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class PlayerHttpProtocol {
    private static final String TAG = "PlayerHttpProtocol";
    private static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HTTP_HEADER_CONTENT_RANGE = "Content-Range";
    private static final String HTTP_HEADER_ETAG = "Etag";
    private static final String HTTP_HEADER_MIME_TYPE = "Content-Type";
    /**
     * Set only by a successful openConnect; read and close use it as it stands.
     */
    private InputStream mInputStream;
    /**
     * Kept only for the log line in close.
     */
    private String mUrl;

    public void close() {
        LogShell.getInstance().info(TAG, "httpinput close" + hashCode() + " url: " + mUrl);
        try {
            mInputStream.close();
        } catch (IOException e) {
            LogShell.getInstance().info(TAG, "http close Exception " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the HTTP status, such as 200 or 206, on success. It returns the HttpError code when
     * the response is unsuccessful and carries one, and 0 when no response comes back and no open
     * timeout is set. Anything thrown yields -91014.
     */
    public int openConnect(String url, long off, long endOff, Bundle info) {
        int errorCode = 0;
        try {
            mUrl = url;
            QuickCall.Builder request;
            String postJson = info.getString("post_json");
            int useLongLink = info.getInt("use_longlink", 0);
            // A "post_json" entry switches to the web builder with a JSON body. There the retry
            // count of 1 is set only when "use_longlink" is 0 or less, while the plain builder
            // always gets it.
            if (postJson != null) {
                request = QuickCall.newWebBuilder(url).clearBody();
                if (useLongLink <= 0) {
                    request.setRetryCount(1);
                }
                request.setJsonString(postJson);
            } else {
                request = QuickCall.newBuilder(url).clearBody().setRetryCount(1);
            }

            int mOpenTimeOutMs = info.getInt("a_open_timeout", 0);
            // The start time is taken before execute3, so the null-response branch can tell
            // whether the whole open took longer than the timeout.
            long mStartReadMs = System.currentTimeMillis();
            if (mOpenTimeOutMs > 0) {
                request.setTimeout(mOpenTimeOutMs);
            }

            // Example: off 100 and endOff 0 give "bytes=100-".
            // Off 100 and endOff 199 give "bytes=100-199". If both are 0, no Range is sent.
            if (off > 0 || endOff > 0) {
                String endOffStr = "-";
                if (endOff > 0) {
                    endOffStr = "-" + endOff;
                }
                request.addFormParameter("Range", "bytes=" + off + endOffStr);
            }
            LogShell.getInstance().info(TAG, "httpinput open" + hashCode() + " offset "
                    + off + " endOffset: " + endOff + " url  " + url
                    + " openTimeOut:" + mOpenTimeOutMs + " useLongLink: " + useLongLink);
            request.addFormParameter("User-Agent", PlayerNetManager.getInstance().getUserAgent());
            HttpErrorResponse response = request.build().execute3(ResponseBody.class);
            if (response != null) {
                errorCode = response.getCode();
                LogShell.getInstance().info(TAG, "openConnect resp: " + response.getCode());
                if (response.isSuccessful() && response.getRawResponse() != null
                        && response.getRawResponse().body() != null) {
                    LogShell.getInstance().info(TAG, "headers: " + response.getRawResponse().headers());
                    // Header values are written back into the caller's Bundle. Content-Length
                    // comes from the body, which OkHttp reports as -1 when the length is unknown.
                    info.putString("Etag", response.getRawResponse().header("Etag"));
                    info.putLong("Content-Length", response.getRawResponse().body().contentLength());
                    info.putString("Content-Type", response.getRawResponse().header("Content-Type"));
                    info.putString("Content-Range", response.getRawResponse().header("Content-Range"));
                    mInputStream = new BufferedInputStream(response.getRawResponse().body().byteStream());
                } else {
                    if (response.getError() != null) {
                        errorCode = ((HttpError) response.getError()).getError_code();
                        LogShell.getInstance().info(TAG, "openConnect failed errorCode:" + errorCode);
                    }
                }
            } else {
                LogShell.getInstance().info(TAG, "openConnect resp is empty ");

                // With a 5000 ms timeout, 6000 ms elapsed yields -91012 and 2000 ms yields -91015.
                // Without a timeout, errorCode stays 0.
                if (mOpenTimeOutMs > 0) {
                    long thisTime = System.currentTimeMillis();
                    if (thisTime - mStartReadMs > mOpenTimeOutMs) {
                        //timeout
                        errorCode = -91012;
                    } else {
                        errorCode = -91015;
                    }
                }
            }
            return errorCode;
        } catch (Exception e) {
            LogShell.getInstance().info(TAG, "openConnect Exception " + Log.getStackTraceString(e));
            return -91014;
        }
    }

    /**
     * Returns the stream's byte count, or -1 at end of stream. An IOException is logged and
     * reported as 0 bytes read.
     */
    public int read(byte[] buffer, int offset, int size) {
        int byteRead = 0;
        try {
            byteRead = mInputStream.read(buffer, offset, size);
        } catch (IOException e) {
            LogShell.getInstance().info(TAG, "read Exception " + Log.getStackTraceString(e));
        }
        return byteRead;
    }
}
