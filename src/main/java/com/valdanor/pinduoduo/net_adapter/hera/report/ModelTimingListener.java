/*
 * Records per-phase timestamps of an OkHttp call into the FastWebDetailModel attached to its
 * request as a tag. Each handler looks the model up through getTimingModel and, when one exists,
 * writes SystemClock.elapsedRealtime() into the matching field. The model thus gets start and end
 * marks for the DNS, connect, TLS, request and response phases. Calls without such a tag pass
 * through untouched, and the overridden handlers call the superclass first.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.os.SystemClock;

import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class ModelTimingListener extends EventListener {
    /**
     * Returns the model tagged on the request under the FastWebDetailModel class key. It returns
     * null when the call, its request or the tag is missing, and every handler relies on that null
     * to skip untracked calls.
     */
    private static FastWebDetailModel getTimingModel(Call call) {
        if (call != null && call.request() != null) {
            return call.request().tag(FastWebDetailModel.class);
        }
        return null;
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            // A backup retry writes its own start field, so any callStartTs already in the model
            // is kept; for example, a first start of 5000 and a backup at 5300 leave both values
            // side by side.
            if (timingModel.isBackupRetryRequest) {
                timingModel.backupRetryStartTs = SystemClock.elapsedRealtime();
            } else {
                timingModel.callStartTs = SystemClock.elapsedRealtime();
            }

            if (call != null && call.request() != null) {
                // Scheme, host and path are split from the full URL text on every call start,
                // including backup retries, so they reflect the most recent request URL.
                String url = call.request().url().toString();
                if (url != null) {
                    timingModel.scheme = UrlUtils2.getScheme(url);
                    timingModel.host = UrlUtils2.getHost(url);
                    timingModel.path = UrlUtils2.getPath(url);
                }
            }
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            // The flag is set in both DNS events, so it holds even if only one of them arrives; a
            // call over a pooled connection fires neither event and leaves the flag as it was.
            timingModel.hasDnsProcess = true;
            // Stamps are elapsedRealtime milliseconds, so two stamps of one call subtract to a
            // phase length: dnsStartTs 1000 and dnsEndTs 1040 give 40 ms.
            timingModel.dnsStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.hasDnsProcess = true;
            timingModel.dnsEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            // OkHttp fires connectStart once per route attempt, so after a failed route and
            // another try this holds the start of the last attempt.
            timingModel.connectStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.secureConnectStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.secureConnectEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.connectEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            // Only the moment of failure is kept; the exception, address and protocol are not
            // recorded.
            timingModel.connectFailTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            // The byte count is not stored; only the moment the body finished is kept.
            timingModel.responseBodyEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestBodyEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
    }

    public void requestFailed(Call call, IOException ioe) {
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestFailTs = SystemClock.elapsedRealtime();
        }
    }

    public void responseFailed(Call call, IOException ioe) {
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseFailTs = SystemClock.elapsedRealtime();
        }
    }
}
