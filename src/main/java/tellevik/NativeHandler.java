package tellevik;

/**
 * Holds the host's providers that the native capture asks while it writes a crash or ANR file.
 */
public class NativeHandler {

    private static final NativeHandler INSTANCE = new NativeHandler();

    private volatile CustomDataProvider customDataProvider;
    private volatile SigquitChecker sigquitChecker;

    public static NativeHandler getInstance() {
        return INSTANCE;
    }

    public CustomDataProvider getCustomDataProvider() {
        return customDataProvider;
    }

    public SigquitChecker getSigquitChecker() {
        return sigquitChecker;
    }

    void setCustomDataProvider(CustomDataProvider provider) {
        customDataProvider = provider;
    }

    void setSigquitChecker(SigquitChecker checker) {
        sigquitChecker = checker;
    }
}
