package garnolix.webkit;

/**
 * The answer to a page's JS dialog (alert, confirm, beforeunload). The kernel wrappers subclass it
 * and complete their engine's own result; the receiver, when there is one, hears of the answer.
 */
public class JsResult {

    public interface ResultReceiver {
        void onJsResultComplete(JsResult result);
    }

    private final ResultReceiver receiver;
    private boolean result;

    public JsResult(ResultReceiver receiver) {
        this.receiver = receiver;
    }

    public void cancel() {
        result = false;
        wakeUp();
    }

    public void confirm() {
        result = true;
        wakeUp();
    }

    public boolean getResult() {
        return result;
    }

    private void wakeUp() {
        if (receiver != null) {
            receiver.onJsResultComplete(this);
        }
    }
}
