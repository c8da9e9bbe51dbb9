/*
 * Maps a Throwable from the network stack to a negative int error code, and a Titan API exception
 * to the negation of its enum value. resolveErrorCode tests the exception against a fixed order of
 * types and, for sockets, against message prefixes. For several wrapper types it hands off to
 * resolveWithCause, which classifies the cause chain recursively. The wrapper's own code is kept
 * only when the cause yields nothing more specific, and anything unmatched ends as -40000.
 */
package com.valdanor.pinduoduo.net_adapter.hera.errorcode;

import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.exception.TitanHasNotInitException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.exception.CancelException;
import com.valdanor.pinduoduo.net_base.hera.exception.ErrorCodeException;
import com.valdanor.pinduoduo.net_base.hera.exception.NoRouteException;
import com.valdanor.pinduoduo.net_base.hera.exception.TimeoutIOException;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

public class NetErrorCode {

    /**
     * 获取错误码
     *
     * @param ex ex
     * @return 错误码
     */
    public static int toErrorCode(Throwable ex) {
        // A null argument fails every instanceof test below and so yields -40000.
        return resolveErrorCode(ex);
    }

    public static int titanErrorCode(TitanApiException ex) {
        int code;
        // The checks run in this order, so an exception that is an instance of more than one
        // listed type takes the first match.
        if (ex instanceof InvalidParamException) {
            code = TitanApiErrorCode.TITAN_INVALID_REQ_PARAM.getValue();
        } else if (ex instanceof TitanServiceNotReadyException) {
            code = TitanApiErrorCode.TITAN_SERVICE_NOT_READY.getValue();
        } else if (ex instanceof TitanServiceRemoteExeption) {
            code = TitanApiErrorCode.TITAN_SERVICE_REMOTE_EXCEPTION.getValue();
        } else if (ex instanceof TitanHasNotInitException) {
            code = TitanApiErrorCode.TITAN_API_TITAN_HAS_NOT_INIT.getValue();
        } else {
            Logger.e("NetErrorCode", "unrecongnized TitanApiException ex:%s" + ex.getMessage());
            code = TitanApiErrorCode.TITAN_UNRECONGNIZED_EXCEPTION.getValue();
        }

        // Negates the enum value, so a value of 5 gives -5.
        return code * -1;
    }

    private static int resolveErrorCode(Throwable e) {
        if (e instanceof CancelException) {
            // These wrapper types are tested first, so they win over any broader branch below that
            // they might also match.
            return resolveWithCause(e, -40402);
        }

        if (e instanceof NoRouteException) {
            return resolveWithCause(e, -40401);
        }


        if (e instanceof SocketTimeoutException) {
            String error = NullSafeOps.safeThrowableMessage(e);
            // A message starting with "timeout" returns -40074 directly without looking at the
            // cause. Other socket timeouts, e.g. one with the message "Read timed out", go to the
            // cause chain with -40055 as the fallback.
            if (error != null && error.startsWith("timeout")) {
                return -40074;
            }
            return resolveWithCause(e, -40055);
        }


        // Any RuntimeException not caught above stops here, so its subclasses never reach the
        // later branches.
        if (e instanceof RuntimeException) {
            return resolveWithCause(e, -40059);
        }


        if (e instanceof CertificateException) {
            return resolveWithCause(e, -40060);
        }


        if (e instanceof ProtocolException) {
            return resolveWithCause(e, -40051);
        }

        if (e instanceof UnknownHostException) {
            return -40053;
        }

        // ConnectException and NoRouteToHostException are SocketException subclasses, so they are
        // tested inside this block before the generic message prefixes. A SocketException matching
        // no prefix, or with a null message, falls out of the block and, being an IOException, is
        // resolved later by the IOException branch.
        if (e instanceof java.net.SocketException) {

            if (e instanceof java.net.ConnectException) {
                return -40054;
            }

            String message = NullSafeOps.safeThrowableMessage(e);
            // A NoRouteToHostException whose message starts with "No route to host" gets -40076
            // here, while a plain SocketException with the same message gets -40072 further down.
            if (e instanceof NoRouteToHostException) {
                if (message != null && message.startsWith("Host unreachable")) {
                    return -40075;
                }
                if (message != null && message.startsWith("No route to host")) {
                    return -40076;
                }
            }

            // Broken pipe
            if (message != null && message.startsWith("Broken pipe")) {
                return -40065;
            }
            if (message != null && message.startsWith("Software caused connection abort")) {
                return -40066;
            }
            if (message != null && message.startsWith("Connection reset")) {
                return -40067;
            }
            if (message != null && message.startsWith("Socket closed")) {
                return -40069;
            }
            if (message != null && message.startsWith("Connection timed out")) {
                return -40070;
            }
            if (message != null && message.startsWith("Socket is closed")) {
                return -40071;
            }
            if (message != null && message.startsWith("No route to host")) {
                return -40072;
            }
            if (message != null && message.startsWith("Network is unreachable")) {
                return -40073;
            }


        }


        // 对于有特殊性的, 细化分类
        if (e instanceof ConnectionShutdownException) {
            return resolveWithCause(e, -40061);
        }


        // SSLPeerUnverifiedException, which AdapterCertificatePinner rethrows when a pin check
        // fails and the policy does not ignore failures, maps to -40062. Any other SSLException
        // subtype gets -40064.
        if (e instanceof javax.net.ssl.SSLException) {
            if (e instanceof javax.net.ssl.SSLHandshakeException) {
                return -40056;
            }
            if (e instanceof javax.net.ssl.SSLPeerUnverifiedException) {
                return -40062;
            }
            if (e instanceof javax.net.ssl.SSLProtocolException) {
                return -40063;
            }
            return -40064;
        }

        if (e instanceof TimeoutIOException) {
            return resolveWithCause(e, -40068);
        }


        if (e instanceof StreamResetException) {
            // An error code outside the six listed cases leaves the switch without returning. The
            // exception, being an IOException, then continues to the ErrorCodeException and
            // IOException checks below.
            switch (((StreamResetException) e).errorCode) {
                case NO_ERROR:
                    return -41701;
                case PROTOCOL_ERROR:
                    return -41702;
                case INTERNAL_ERROR:
                    return -41703;
                case FLOW_CONTROL_ERROR:
                    return -41704;
                case REFUSED_STREAM:
                    return -41705;
                case CANCEL:
                    return -41706;
                default:
            }
        }

        if (e instanceof ErrorCodeException) {
            ErrorCodeException errorCodeException = (ErrorCodeException) e;
            // The code carried by the exception is returned as is, with no sign change.
            return errorCodeException.getErrorCode();
        }

        if (e instanceof IOException) {
            //Canceled
            String message = NullSafeOps.safeThrowableMessage(e);
            // An IOException whose message starts with "Canceled" returns -40501 before any cause
            // is examined.
            if (message != null && message.startsWith("Canceled")) {
                return -40501;
            }


            return resolveWithCause(e, -40057);
        }

        // Reached by anything that is not an IOException or one of the types above, such as a
        // checked Exception or an Error. resolveWithCause treats this value as no match.
        return -40000;
    }

    private static int resolveWithCause(Throwable e, int defaultErrorCode) {
        int errorCode = defaultErrorCode;
        // With no cause, the wrapper's default is kept.
        Throwable cause = e.getCause();
        if (cause != null) {
            // Recurses down the cause chain, so the deepest specific classification wins; e.g. a
            // CancelException whose cause is an UnknownHostException yields -40053, not -40402.
            errorCode = resolveErrorCode(cause);
        }
        // A cause that resolves to -40000 falls back to the wrapper's own code; e.g. a
        // CancelException wrapping a plain Exception returns -40402.
        if (errorCode == -40000) {
            // 需要归类到父类
            return defaultErrorCode;
        }
        return errorCode;
    }


}
