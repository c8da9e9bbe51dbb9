package okhttp3;

/**
 * Stand-in for what the shrunk OkHttp build the app was made with let callers reach: the client
 * that runs a call (OkHttp 3.12 keeps RealCall and its client field package-private).
 */
public final class CallAccess {

    private CallAccess() {
    }

    /** The client running this call, or null when the call is not OkHttp's own. */
    public static OkHttpClient clientOf(Call call) {
        return call instanceof RealCall ? ((RealCall) call).client : null;
    }
}
