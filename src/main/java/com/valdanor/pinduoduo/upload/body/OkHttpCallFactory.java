/*
 * Hands out upload tasks backed by one of two process-wide OkHttp clients, each derived from the
 * supplier's client on first use. The first newCallWithHeaders call turns its map into certificate
 * pins and applies its Dns, while the first newCall applies only its Dns. Because both clients are
 * static and built once, the map and Dns passed on any later call, even through another factory
 * instance, are not used. Only the request and the metrics map vary from task to task.
 */
package com.valdanor.pinduoduo.upload.body;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.upload.provider.Provider;
import com.valdanor.pinduoduo.upload.task.Task;
import com.valdanor.pinduoduo.upload.request.UploadRequest;
import com.valdanor.pinduoduo.upload.request.UploadResponse;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Dns;

public class OkHttpCallFactory implements Task.TaskFactory<UploadRequest, UploadResponse> {

    /**
     * Built lazily with double-checked locking under headersLock; volatile lets threads that skip
     * the lock see only a fully built client.
     */
    private static volatile OkHttpClient sharedClientWithHeaders;
    private static volatile OkHttpClient sharedClient;
    /**
     * Locks are static like the clients, so only one factory at a time can enter each build
     * block.
     */
    private static final Object headersLock = new Object();
    private static final Object clientLock = new Object();

    /**
     * Read only while a shared client is being built, so it matters just for the call that builds
     * one.
     */
    private Provider<OkHttpClient> clientSupplier;

    public OkHttpCallFactory(Provider<OkHttpClient> clientSupplier) {
        this.clientSupplier = clientSupplier;

    }

    @Override
    public Task<UploadResponse> newCallWithHeaders(UploadRequest task, Map<String, List<String>> headersMap, Dns connectionSpec, Map<String, String> callMetrics) {
        if (sharedClientWithHeaders == null) {
            synchronized (headersLock) {
                if (sharedClientWithHeaders == null) {
                    CertificatePinner.Builder headerBuilder = new CertificatePinner.Builder();

                    // Each key is a host pattern and each value in its list is one pin for it, so
                    // a key with two values adds two pins.
                    for (Map.Entry<String, List<String>> tinyEntry : headersMap.entrySet()
                    ) {
                        String key = tinyEntry.getKey();
                        List<String> values = tinyEntry.getValue();

                        Iterator<String> iterator = NullSafeOps.safeListIterator(values);
                        while (iterator.hasNext()) {
                            String value = iterator.next();
                            headerBuilder.add(key, value);
                        }
                    }

                    // A null spec falls back to the default Dns.SYSTEM.
                    if (connectionSpec == null) {
                        connectionSpec = Dns.SYSTEM;
                    }

                    sharedClientWithHeaders = clientSupplier.get().newBuilder()
                            .certificatePinner(headerBuilder.build())
                            .dns(connectionSpec)
                            .build();
                }
            }
        }

        return new UploadCall(sharedClientWithHeaders, task, callMetrics);
    }

    @Override
    public Task<UploadResponse> newCall(UploadRequest task, Dns spec, Map<String, String> callMetrics) {
        // Same double-checked pattern as above, under clientLock and without certificate pins.
        if (sharedClient == null) {
            synchronized (clientLock) {
                if (sharedClient == null) {
                    if (spec == null) {
                        spec = Dns.SYSTEM;
                    }

                    sharedClient = clientSupplier.get().newBuilder()
                            .dns(spec)
                            .build();
                }
            }
        }

        return new UploadCall(sharedClient, task, callMetrics);
    }
}
