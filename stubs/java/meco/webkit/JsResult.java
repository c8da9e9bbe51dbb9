package meco.webkit;

/**
 * Stand-in for the meco kernel's JsResult (the kernel can't be had here): hands the answer on to
 * the platform engine's result.
 */
public class JsResult {
    private final android.webkit.JsResult engine;
    private boolean result;

    public JsResult(android.webkit.JsResult engine) {
        this.engine = engine;
    }

    public void cancel() {
        result = false;
        engine.cancel();
    }

    public void confirm() {
        result = true;
        engine.confirm();
    }

    public boolean getResult() {
        return result;
    }
}
