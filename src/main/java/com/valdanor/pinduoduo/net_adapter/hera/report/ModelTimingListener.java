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

/**
 * Writes phase timestamps into a FastWebDetailModel attached to the request. A request that
 * carries no such model is ignored by every handler.
 */
public class ModelTimingListener extends EventListener {
    /**
     * Returns null when the call, its request, or the attached model is missing; every caller
     * checks the result.
     */
    private static FastWebDetailModel getTimingModel(Call call) {
        if (call != null && call.request() != null) {
            return call.request().r(FastWebDetailModel.class);
        }
        return null;
    }

    @Override
    public void a(Call call) {
        super.a(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            // A backup retry has its own start field, so the original callStartTs is kept and the
            // gap between the two start times can still be measured.
            if (timingModel.isBackupRetryRequest) {
                timingModel.backupRetryStartTs = SystemClock.elapsedRealtime();
            } else {
                timingModel.callStartTs = SystemClock.elapsedRealtime();
            }

            // Scheme, host and path are taken from the full URL string of the request each time
            // the call starts, so a retry overwrites them with the same or the redirected values.
            if (call != null && call.request() != null) {
                String url = call.request().l().toString();
                if (url != null) {
                    timingModel.scheme = UrlUtils2.getScheme(url);
                    timingModel.host = UrlUtils2.getHost(url);
                    timingModel.path = UrlUtils2.getPath(url);
                }
            }
        }
    }

    @Override
    public void c(Call call, String domainName) {
        super.c(call, domainName);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            // The flag is set at both DNS start and DNS end, so a model that only saw one of the
            // two events is still marked as having a DNS step.
            timingModel.hasDnsProcess = true;
            timingModel.dnsStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void d(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.d(call, domainName, inetAddressList);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.hasDnsProcess = true;
            timingModel.dnsEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void e(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.e(call, inetSocketAddress, proxy);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.connectStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void f(Call call) {
        super.f(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.secureConnectStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void g(Call call, Handshake handshake) {
        super.g(call, handshake);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.secureConnectEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void h(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.h(call, inetSocketAddress, proxy, protocol);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.connectEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void i(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.i(call, inetSocketAddress, proxy, protocol, ioe);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.connectFailTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * These overrides only pass the event on to the parent and record nothing; connection details
     * are not stored in this model.
     */
    @Override
    public void j(Call call, Connection connection) {
        super.j(call, connection);
    }

    @Override
    public void k(Call call) {
        super.k(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void l(Call call, Response response) {
        super.l(call, response);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void m(Call call) {
        super.m(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void n(Call call, long byteCount) {
        super.n(call, byteCount);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseBodyEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void o(Call call) {
        super.o(call);
    }

    @Override
    public void p(Call call, IOException ioe) {
        super.p(call, ioe);
    }

    @Override
    public void q(Call call) {
        super.q(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestHeadersStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void r(Call call, Request request) {
        super.r(call, request);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestHeadersEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void s(Call call) {
        super.s(call);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestBodyStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void t(Call call, long byteCount) {
        super.t(call, byteCount);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.requestBodyEndTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void u(Call call, Connection connection) {
        super.u(call, connection);
    }

    @Override
    public void v(Call call, IOException ioe) {
        super.v(call, ioe);
        FastWebDetailModel timingModel = getTimingModel(call);
        // Request and response failures are kept in separate fields, so a reader can tell which
        // side of the exchange broke.
        if (timingModel != null) {
            timingModel.requestFailTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void w(Call call, IOException ioe) {
        super.w(call, ioe);
        FastWebDetailModel timingModel = getTimingModel(call);
        if (timingModel != null) {
            timingModel.responseFailTs = SystemClock.elapsedRealtime();
        }
    }
}
