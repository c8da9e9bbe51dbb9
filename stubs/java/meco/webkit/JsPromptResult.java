package meco.webkit;

/**
 * Stand-in for the meco kernel's JsPromptResult (the kernel can't be had here): hands the answer
 * on to the platform engine's prompt result.
 */
public class JsPromptResult extends JsResult {
    private final android.webkit.JsPromptResult engine;
    private String stringResult;

    public JsPromptResult(android.webkit.JsPromptResult engine) {
        super(engine);
        this.engine = engine;
    }

    public void confirm(String value) {
        stringResult = value;
        engine.confirm(value);
    }

    public String getStringResult() {
        return stringResult;
    }
}
