/*
 * Forwards each OkHttp call-lifecycle event to the IpTestManager singleton, keyed by the String
 * stored as the request's tag, so that each phase of a call can be recorded against that call.
 * Every override first calls the superclass, then acts only when the request tag is a String;
 * other calls pass through unrecorded. OkHttp invokes these callbacks in lifecycle order, from
 * callStart to callEnd or callFailed, so IpTestManager receives the phases of one call in that
 * order. The connect callbacks also record the remote IP. Response headers can add a server cost
 * parsed from a "yak-timeinfo" header.
 */
package com.valdanor.pinduoduo.arch.quickcall.iptest;

import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;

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
 * Holds no fields, so one instance can be attached to a client and serve every call; all per-call
 * data is routed to IpTestManager by the tag.
 */
public class IPTestEventListener extends EventListener {

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        // The same guard is repeated in every callback: the tag is cast to String and used as the
        // key under which IpTestManager groups this call's events, and instanceof rejects both a
        // null tag and a tag of any other type.
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            // callHashCode is the tag String itself; its content is not checked here.
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordCallStart(callHashCode);
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // OkHttp fires the DNS and connect events only when it opens a new connection, so a
            // call that reuses a pooled connection records none of them.
            IpTestManager.getInstance().recordDnsStart(callHashCode);
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordDnsEnd(callHashCode);
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // OkHttp can fire this more than once for one call when it retries another route, so
            // one key may receive several connect starts.
            IpTestManager.getInstance().recordConnectStart(callHashCode);
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // Fires only for HTTPS connections; plain HTTP calls record no secure-connect phase.
            IpTestManager.getInstance().recordsecureConnectStart(callHashCode);
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordSecureConnectEnd(callHashCode);
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // ip starts empty so recordVip still gets a value when the socket address or its
            // resolved InetAddress is missing; an unresolved InetSocketAddress has a null
            // getAddress and records the empty string.
            String ip = "";
            if (inetSocketAddress != null) {
                InetAddress address = inetSocketAddress.getAddress();
                if (address != null) {
                    ip = address.getHostAddress();
                }
            }
            // recordVip runs on every connect attempt, both here on success and in connectFailed
            // on failure, always before the matching end mark.
            IpTestManager.getInstance().recordVip(callHashCode, ip);
            IpTestManager.getInstance().recordConnectEnd(callHashCode);
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // Uses the same empty-string fallback as connectEnd, so a failed attempt still records
            // which address was tried, when one is known.
            String ip = "";
            if (inetSocketAddress != null) {
                InetAddress address = inetSocketAddress.getAddress();
                if (address != null) {
                    ip = address.getHostAddress();
                }
            }
            IpTestManager.getInstance().recordVip(callHashCode, ip);
            // The IOException is not passed on here; only callFailed forwards an exception.
            IpTestManager.getInstance().recordConnectFailed(callHashCode);
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // OkHttp fires this for both new and pooled connections, so it is recorded even when
            // the DNS and connect events were skipped.
            IpTestManager.getInstance().recordConnectionAcquired(callHashCode);
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordConectionReleased(callHashCode);
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordRequestHeadersStart(callHashCode);
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordRequestHeadersEnd(callHashCode);
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // Fires only for requests that carry a body, such as POST; a GET request records
            // neither body event.
            IpTestManager.getInstance().recordRequestBodyStart(callHashCode);
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // byteCount is not used; only the timing point is recorded.
            IpTestManager.getInstance().recordRequestBodyEnd(callHashCode);
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordResponseHeadersStart(callHashCode);
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordResponseHeadersEnd(callHashCode);
            if (response != null) {
                // The header is read only after the response-headers-end mark has been recorded,
                // and a missing or empty header adds no server cost.
                String timeInfoString = response.header("yak-timeinfo");
                if (!TextUtils.isEmpty(timeInfoString)) {
                    // split takes a regex, so the pipe is escaped. For example, "a|35" gives ["a",
                    // "35"] and records 35. Plain "35" or "a|b|c" has the wrong length and records
                    // nothing, and "a|" yields one element because split drops trailing empty
                    // strings.
                    String[] arrays = timeInfoString.split("\\|");
                    if (arrays != null && arrays.length == 2) {
                        // Only the second field is parsed, with -1 passed to parseLong as the
                        // default value.
                        IpTestManager.getInstance().recordServerCost(callHashCode, NumberUtils2.parseLong(arrays[1], -1l));
                    }
                }
            }
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            IpTestManager.getInstance().recordResponseBodyStart(callHashCode);
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // As with requestBodyEnd, the byte count is not used.
            IpTestManager.getInstance().recordResponseBodyEnd(callHashCode);
        }
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // OkHttp ends each call with either callEnd or callFailed, so this marks a successful
            // completion.
            IpTestManager.getInstance().recordCallEnd(callHashCode);
        }
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        if (call != null
                && call.request() != null
                && call.request().tag() instanceof String) {
            String callHashCode = (String) call.request().tag();
            // The only callback that passes the failure cause on to IpTestManager.
            IpTestManager.getInstance().recordCallFailed(callHashCode, ioe);
        }
    }
}
