/*
 * Defines how a CDN request is carried out, either as an OkHttp Response or as raw bytes, with
 * reset and release hooks and an optional onPrepare callback; NOOP is a ready-made implementation
 * that does nothing.
 */
package com.valdanor.basiccomponent.cdn.fetch;

import com.valdanor.basiccomponent.cdn.DataCallback;
import com.valdanor.basiccomponent.cdn.DataFetcher;
import com.valdanor.pinduoduo.http.error.UnexpectedCodeException;

import java.io.IOException;

import okhttp3.Response;

public interface CdnRequestHandler {


  /**
   * In this fallback, request yields null and requestBytes yields an empty array rather than null,
   * so callers must handle a null Response.
   */
  CdnRequestHandler NOOP = new CdnRequestHandler() {
    @Override
    public Response request(String url, CdnRequestOptions options) {
      return null;
    }


    @Override
    public byte[] requestBytes(String url, CdnRequestOptions options) {
      return new byte[0];
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }

  };


  default void onPrepare(String url, DataFetcher.FetchAttempt attempt, DataCallback handler) {

  }


  Response request(String url, CdnRequestOptions cdnRequestOptions) throws IOException;

  byte[] requestBytes(String url, CdnRequestOptions cdnRequestOptions) throws IOException;

  void reset();

  void release();

}
