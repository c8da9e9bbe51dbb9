/*
 * Forwards the X5 engine's page-load callbacks to a garnolix WebViewClient. X5 request, response,
 * error, SSL, auth and client-certificate objects are wrapped in Android or garnolix types whose
 * methods call back into the X5 objects, so the client's reads and decisions act on the live X5
 * state. For shouldInterceptRequest the result travels the other way: an Android response from the
 * client is wrapped as an X5 response. Callbacks that need Android types added in API 21 check the
 * running SDK level. Below it they fall back to an older overload, only log, or cancel.
 */
package garnolix.tbs.proxy;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.InputStream;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import meco.logger.MLog;

/**
 * Adapts X5 WebViewClient callbacks to a garnolix WebViewClient. Each callback hands the client the
 * stored xWebView instead of the X5 view it receives, so the client only ever sees the garnolix view
 * type.
 */
public class ProxyWebViewClient extends WebViewClient {
    /**
     * Log tag shared by every MLog call in this class, including those inside the anonymous
     * wrappers.
     */
    private final static String TAG = "Meco.X5.ProxyWebViewClient";
    /**
     * Receiver of every forwarded callback. It is set once in the constructor and never replaced,
     * so all callbacks of one instance reach the same client.
     */
    private final garnolix.webkit.WebViewClient client;
    /**
     * View handed to the client in place of the X5 WebView argument, which every callback ignores.
     */
    private final garnolix.webkit.WebView xWebView;

    /**
     * Neither argument is checked for null. A null client makes every forwarding callback fail
     * with a NullPointerException when it runs.
     */
    public ProxyWebViewClient(garnolix.webkit.WebViewClient client, garnolix.webkit.WebView xWebView) {
        this.client = client;
        this.xWebView = xWebView;
    }

    /**
     * The client's boolean is returned unchanged to X5, so the client alone decides whether the
     * URL load is overridden.
     */
    public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url) {
        return client.shouldOverrideUrlLoading(xWebView, url);
    }

    public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, Bitmap bitmap) {
        client.onPageStarted(xWebView, url, bitmap);
    }

    public void onPageFinished(com.tencent.smtt.sdk.WebView webView, String url) {
        client.onPageFinished(xWebView, url);
    }

    public void onLoadResource(com.tencent.smtt.sdk.WebView webView, String url) {
        client.onLoadResource(xWebView, url);
    }

    /**
     * String-URL form of interception. It is also the fallback target of the request overload
     * below API 21. The client's Android response is converted for X5, and a null result stays
     * null.
     */
    public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, String url) {
        return convertWebResourceResponseToX5(client.shouldInterceptRequest(xWebView, url));
    }

    /**
     * A null request is answered with null after logging, so the client is never asked about it.
     */
    public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest request) {
        if (request == null) {
            MLog.i(TAG, "shouldInterceptRequest, req is null");
            return null;
        }
        // Below API 21 the request is reduced to its URL string and routed through the overload
        // above. The client then sees only the URL, not the method, headers or frame flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return shouldInterceptRequest(webView, request.getUrl().toString());
        } else {
            // From API 21 the client gets a live request wrapper, and its Android response,
            // possibly null, is wrapped for X5.
            return convertWebResourceResponseToX5(client.shouldInterceptRequest(xWebView, convertWebResourceRequestFromX5(request)));
        }
    }

    public void onTooManyRedirects(com.tencent.smtt.sdk.WebView webView, Message cancelMsg, Message continueMsg) {
        client.onTooManyRedirects(xWebView, cancelMsg, continueMsg);
    }

    /**
     * Legacy error callback taking a code, a description and a URL. It is also the fallback used
     * by the request-based overload below API 21.
     */
    @Override
    public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int i, String s, String s1) {
        client.onReceivedError(xWebView, i, s, s1);
    }

    @Override
    public void onReceivedError(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, com.tencent.smtt.export.external.interfaces.WebResourceError error) {
        // A null request ends the callback after logging, and the client hears nothing about the
        // error.
        if (request == null) {
            MLog.i(TAG, "onReceivedError, req is null");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the error is flattened into code, description text and request URL,
            // then sent through the four-argument overload above to the client's legacy callback.
            onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        } else {
            // From API 21 both the request and the error are passed as live wrappers, so the
            // client reads the X5 objects' current values.
            client.onReceivedError(xWebView, convertWebResourceRequestFromX5(request), convertWebResourceErrorFromX5(error));
        }
    }

    @Override
    public void onReceivedHttpError(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, com.tencent.smtt.export.external.interfaces.WebResourceResponse errorResp) {
        // The response is checked before the request, so when both are null only the response
        // message is logged.
        if (errorResp == null) {
            MLog.i(TAG, "onReceivedHttpError, error resp is null");
            return;
        }
        if (request == null) {
            MLog.i(TAG, "onReceivedHttpError, req is null");
            return;
        }
        // Below API 21 the client is not called at all. Only the URL, reason phrase and status
        // code are logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MLog.i(TAG, "onReceivedHttpError, api < 21, request url: %s, error reason: %s, status code: %d", request.getUrl().toString(), errorResp.getReasonPhrase(), errorResp.getStatusCode());
        } else {
            // From API 21 the X5 error response is wrapped as an Android response whose getters
            // read the X5 object.
            client.onReceivedHttpError(xWebView, convertWebResourceRequestFromX5(request), convertWebResourceResponseFromX5(errorResp));
        }
    }

    /**
     * The two Message objects are passed through untouched. Whichever one the client sends decides
     * whether the form is resent.
     */
    public void onFormResubmission(com.tencent.smtt.sdk.WebView webView, final Message dontResend, final Message resend) {
        client.onFormResubmission(xWebView, dontResend, resend);
    }

    /**
     * Passes the URL and flag as they arrive. Only the view is swapped.
     */
    public void doUpdateVisitedHistory(com.tencent.smtt.sdk.WebView webView, String s, boolean b) {
        client.doUpdateVisitedHistory(xWebView, s, b);
    }

    public void onReceivedSslError(com.tencent.smtt.sdk.WebView webView, final com.tencent.smtt.export.external.interfaces.SslErrorHandler errorHandler, final com.tencent.smtt.export.external.interfaces.SslError error) {
        // Wraps the X5 SSL handler and error in the garnolix and Android types. proceed and cancel on
        // the wrapper act directly on the X5 handler, so the client's decision reaches the X5
        // load.
        client.onReceivedSslError(xWebView, new garnolix.webkit.SslErrorHandler() {
            @Override
            public void proceed() {
                errorHandler.proceed();
            }

            @Override
            public void cancel() {
                errorHandler.cancel();
            }
        }, new android.net.http.SslError(error.getPrimaryError(), error.getCertificate()) {
            @Override
            public android.net.http.SslCertificate getCertificate() {
                return error.getCertificate();
            }

            @Override
            public int getPrimaryError() {
                return error.getPrimaryError();
            }

            @Override
            public String toString() {
                return error.toString();
            }

            // Only the primary error and the certificate are carried over from the X5 error.
            // addError and getUrl here do not consult it; hasError reads it live.
            @Override
            public boolean addError(int errorType) {
                return false;
            }

            @Override
            public String getUrl() {
                return null;
            }

            @Override
            public boolean hasError(int errorType) {
                return error.hasError(errorType);
            }
        });
    }

    /**
     * Client-certificate requests reach the client only as a live
     * android.webkit.ClientCertRequest.
     */
    public void onReceivedClientCertRequest(com.tencent.smtt.sdk.WebView webView, final com.tencent.smtt.export.external.interfaces.ClientCertRequest request) {
        // android.webkit.ClientCertRequest exists only from API 21. Below that the request is
        // logged and cancelled here, and the client never sees it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each wrapper method delegates to the X5 request, so the client's proceed, ignore or
            // cancel resolves the X5 request directly.
            client.onReceivedClientCertRequest(xWebView, new android.webkit.ClientCertRequest() {
                @Override
                public String[] getKeyTypes() {
                    return request.getKeyTypes();
                }

                @Override
                public Principal[] getPrincipals() {
                    return request.getPrincipals();
                }

                @Override
                public String getHost() {
                    return request.getHost();
                }

                @Override
                public int getPort() {
                    return request.getPort();
                }

                @Override
                public void proceed(PrivateKey privateKey, X509Certificate[] x509Certificates) {
                    request.proceed(privateKey, x509Certificates);
                }

                @Override
                public void ignore() {
                    request.ignore();
                }

                @Override
                public void cancel() {
                    request.cancel();
                }
            });
        } else {
            MLog.w(TAG, "onReceivedClientCertRequest: not sunnport under LOLLIPOP");
            // Cancelling here means the X5 request still receives an answer even though the client
            // is skipped.
            request.cancel();
        }
    }

    public void onReceivedHttpAuthRequest(com.tencent.smtt.sdk.WebView webView, final com.tencent.smtt.export.external.interfaces.HttpAuthHandler handler, String host, String realm) {
        // The auth wrapper holds no state. Credentials passed to proceed, or a cancel, go straight
        // to the X5 handler, and the host and realm are forwarded as received.
        client.onReceivedHttpAuthRequest(xWebView, new garnolix.webkit.HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return handler.useHttpAuthUsernamePassword();
            }

            @Override
            public void cancel() {
                handler.cancel();
            }

            @Override
            public void proceed(String username, String password) {
                handler.proceed(username, password);
            }
        }, host, realm);
    }

    /**
     * The client's answer is returned to X5 unchanged. Only the view argument differs.
     */
    public boolean shouldOverrideKeyEvent(com.tencent.smtt.sdk.WebView webView, KeyEvent event) {
        return client.shouldOverrideKeyEvent(xWebView, event);
    }

    public void onUnhandledKeyEvent(com.tencent.smtt.sdk.WebView webView, KeyEvent event) {
        client.onUnhandledKeyEvent(xWebView, event);
    }

    /**
     * Old and new scale values are forwarded unchanged.
     */
    public void onScaleChanged(com.tencent.smtt.sdk.WebView webView, float oldScale, float newScale) {
        client.onScaleChanged(xWebView, oldScale, newScale);
    }

    /**
     * Forwards account, flag and time as received, with no parsing.
     */
    public void onReceivedLoginRequest(com.tencent.smtt.sdk.WebView webView, String account, String flag, String time) {
        client.onReceivedLoginRequest(xWebView, account, flag, time);
    }

    /**
     * Exposes only the error code and description, each read from the X5 error on every call
     * rather than copied.
     */
    private garnolix.webkit.WebResourceError convertWebResourceErrorFromX5(final com.tencent.smtt.export.external.interfaces.WebResourceError error) {
        return new garnolix.webkit.WebResourceError() {
            @Override
            public int getErrorCode() {
                return error.getErrorCode();
            }

            @Override
            public CharSequence getDescription() {
                return error.getDescription();
            }
        };
    }

    /**
     * A null response from the client maps to null, so "no interception" keeps its meaning for X5.
     */
    private WebResourceResponse convertWebResourceResponseToX5(final android.webkit.WebResourceResponse response) {
        if (response == null) {
            return null;
        }else{
            // Every accessor delegates to the wrapped Android response, so changes X5 makes
            // through this wrapper modify the client's object.
            return new WebResourceResponse() {
                @Override
                public void setMimeType(String s) {
                    response.setMimeType(s);
                }

                @Override
                public String getMimeType() {
                    return response.getMimeType();
                }

                @Override
                public void setEncoding(String s) {
                    response.setEncoding(s);
                }

                @Override
                public String getEncoding() {
                    return response.getEncoding();
                }

                @Override
                public void setStatusCodeAndReasonPhrase(int statusCode, String reasonPhrase) {
                    // Status, reason and header methods on the Android response exist only from
                    // API 21. Below it, setters only log and getters return placeholders.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        response.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase);
                    } else {
                        MLog.w(TAG, "setStatusCodeAndReasonPhrase: not support under LOLLIPOP");
                    }
                }

                @Override
                public int getStatusCode() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return response.getStatusCode();
                    } else {
                        MLog.w(TAG, "getStatusCode: not support under LOLLIPOP");
                        // Example: below API 21 a client response built with status 404 still
                        // reports -1 here, because the Android object is never consulted.
                        return -1;
                    }
                }

                @Override
                public String getReasonPhrase() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return response.getReasonPhrase();
                    } else {
                        MLog.w(TAG, "getReasonPhrase: not support under LOLLIPOP");
                        return "";
                    }
                }

                @Override
                public void setResponseHeaders(Map<String, String> map) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        response.setResponseHeaders(map);
                    } else {
                        MLog.w(TAG, "setResponseHeaders: not support under LOLLIPOP");
                    }
                }

                @Override
                public Map<String, String> getResponseHeaders() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return response.getResponseHeaders();
                    } else {
                        MLog.w(TAG, "getResponseHeaders: not support under LOLLIPOP");
                        // The placeholder map is immutable, so a caller that tries to put into it
                        // gets an UnsupportedOperationException.
                        return Collections.emptyMap();
                    }
                }

                @Override
                public void setData(InputStream inputStream) {
                    // Mime type, encoding and data accessors exist on every API level, so they
                    // delegate without a version check.
                    response.setData(inputStream);
                }

                @Override
                public InputStream getData() {
                    return response.getData();
                }
            };
        }
    }

    /**
     * Called only from the API 21 branch of onReceivedHttpError, which is why the status and
     * header calls below need no version check.
     */
    private android.webkit.WebResourceResponse convertWebResourceResponseFromX5(final com.tencent.smtt.export.external.interfaces.WebResourceResponse response) {
        // The superclass receives a snapshot of mime type, encoding and data at construction. The
        // overridden getters ignore that snapshot and read the X5 response each time.
        return new android.webkit.WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData()) {

            @Override
            public void setMimeType(String s) {
                response.setMimeType(s);
            }

            @Override
            public String getMimeType() {
                return response.getMimeType();
            }

            @Override
            public void setEncoding(String s) {
                response.setEncoding(s);
            }

            @Override
            public String getEncoding() {
                return response.getEncoding();
            }

            @Override
            public void setStatusCodeAndReasonPhrase(int statusCode, String reasonPhrase) {
                response.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase);
            }

            @Override
            public int getStatusCode() {
                return response.getStatusCode();
            }

            @Override
            public String getReasonPhrase() {
                return response.getReasonPhrase();
            }

            @Override
            public void setResponseHeaders(Map<String, String> map) {
                response.setResponseHeaders(map);
            }

            @Override
            public Map<String, String> getResponseHeaders() {
                return response.getResponseHeaders();
            }

            @Override
            public void setData(InputStream inputStream) {
                // The new stream is set on the Android superclass first, so it is kept even if the
                // X5 setter then throws. That exception is logged and not rethrown.
                super.setData(inputStream);
                try {
                    response.setData(inputStream);
                } catch (Exception e) {
                    MLog.w(TAG, "setData: convertWebResourceResponseFromX5", e);
                }
            }

            @Override
            public InputStream getData() {
                return response.getData();
            }
        };
    }

    /**
     * Builds a live view of the X5 request in which each getter delegates on every call.
     * android.webkit.WebResourceRequest exists only from API 21, so every caller reaches this only
     * in its API 21 branch.
     */
    private android.webkit.WebResourceRequest convertWebResourceRequestFromX5(final com.tencent.smtt.export.external.interfaces.WebResourceRequest request) {
        return new android.webkit.WebResourceRequest() {

            @Override
            public Uri getUrl() {
                return request.getUrl();
            }

            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }

            @Override
            public boolean isRedirect() {
                return request.isRedirect();
            }

            @Override
            public boolean hasGesture() {
                return request.hasGesture();
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
        };
    }

}
