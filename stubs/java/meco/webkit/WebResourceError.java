package meco.webkit;

/**
 * Stand-in for the meco kernel's WebResourceError (the kernel can't be had here): the platform
 * engine's error under the meco name.
 */
public class WebResourceError {
    private final android.webkit.WebResourceError engine;

    public WebResourceError(android.webkit.WebResourceError engine) {
        this.engine = engine;
    }

    public CharSequence getDescription() {
        return engine.getDescription();
    }

    public int getErrorCode() {
        return engine.getErrorCode();
    }
}
