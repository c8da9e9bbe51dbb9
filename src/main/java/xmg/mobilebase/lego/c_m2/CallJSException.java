package xmg.mobilebase.lego.c_m2;

public class CallJSException extends Exception {
    private final String[] info;

    CallJSException(String[] callJsStatus) {
        super("call js exception: " + callJsStatus[0] + ", " + callJsStatus[1] + ", bt:[" + callJsStatus[2] + "]");
        this.info = callJsStatus;
    }

    /**
     * A Java-side failure in the call path, shaped like the VM's status: tag, message, no
     * backtrace.
     */
    public static CallJSException fromMessage(String tag, String message) {
        return new CallJSException(new String[]{tag, message, ""});
    }

    /**
     * This always returns null.
     */
    public static String getBacktrace() {
        return null;
    }

    public String getBt() {
        return "bt:[" + info[2] + "]";
    }
}
