package meco.webkit;

/**
 * Stand-in for the meco kernel's WebViewDatabase (the kernel can't be had here): the platform
 * engine's saved form and auth data under the meco name.
 */
@SuppressWarnings("deprecation")
public class WebViewDatabase {
    private final android.webkit.WebViewDatabase engine;

    WebViewDatabase(android.webkit.WebViewDatabase engine) {
        this.engine = engine;
    }

    public boolean hasFormData() {
        return engine.hasFormData();
    }

    public boolean hasHttpAuthUsernamePassword() {
        return engine.hasHttpAuthUsernamePassword();
    }

    public boolean hasUsernamePassword() {
        return engine.hasUsernamePassword();
    }

    public void clearFormData() {
        engine.clearFormData();
    }

    public void clearHttpAuthUsernamePassword() {
        engine.clearHttpAuthUsernamePassword();
    }

    public void clearUsernamePassword() {
        engine.clearUsernamePassword();
    }

    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return engine.getHttpAuthUsernamePassword(host, realm);
    }

    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        engine.setHttpAuthUsernamePassword(host, realm, username, password);
    }
}
