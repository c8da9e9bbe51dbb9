package garnolix.webkit;

/**
 * A load error as the kernel reports it; each kernel wrapper adapts its own error to this type.
 */
public abstract class WebResourceError {
    public abstract CharSequence getDescription();

    public abstract int getErrorCode();
}
