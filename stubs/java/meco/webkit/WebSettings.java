package meco.webkit;

/**
 * Stand-in for the meco kernel's WebSettings (the meco kernel, a downloaded Chromium build, can't
 * be had here): the settings of the stand-in meco WebView, handed on to the platform engine's
 * android.webkit.WebSettings it draws with. Generated from the platform class, one forward per
 * abstract method.
 */
@SuppressWarnings("deprecation")
public class WebSettings extends android.webkit.WebSettings {
    private final android.webkit.WebSettings engine;

    public WebSettings(android.webkit.WebSettings engine) {
        this.engine = engine;
    }

    @Override
    public void setNavDump(boolean a0) {
        engine.setNavDump(a0);
    }

    @Override
    public boolean getNavDump() {
        return engine.getNavDump();
    }

    @Override
    public void setSupportZoom(boolean a0) {
        engine.setSupportZoom(a0);
    }

    @Override
    public boolean supportZoom() {
        return engine.supportZoom();
    }

    @Override
    public void setMediaPlaybackRequiresUserGesture(boolean a0) {
        engine.setMediaPlaybackRequiresUserGesture(a0);
    }

    @Override
    public boolean getMediaPlaybackRequiresUserGesture() {
        return engine.getMediaPlaybackRequiresUserGesture();
    }

    @Override
    public void setBuiltInZoomControls(boolean a0) {
        engine.setBuiltInZoomControls(a0);
    }

    @Override
    public boolean getBuiltInZoomControls() {
        return engine.getBuiltInZoomControls();
    }

    @Override
    public void setDisplayZoomControls(boolean a0) {
        engine.setDisplayZoomControls(a0);
    }

    @Override
    public boolean getDisplayZoomControls() {
        return engine.getDisplayZoomControls();
    }

    @Override
    public void setAllowFileAccess(boolean a0) {
        engine.setAllowFileAccess(a0);
    }

    @Override
    public boolean getAllowFileAccess() {
        return engine.getAllowFileAccess();
    }

    @Override
    public void setAllowContentAccess(boolean a0) {
        engine.setAllowContentAccess(a0);
    }

    @Override
    public boolean getAllowContentAccess() {
        return engine.getAllowContentAccess();
    }

    @Override
    public void setLoadWithOverviewMode(boolean a0) {
        engine.setLoadWithOverviewMode(a0);
    }

    @Override
    public boolean getLoadWithOverviewMode() {
        return engine.getLoadWithOverviewMode();
    }

    @Override
    public void setEnableSmoothTransition(boolean a0) {
        engine.setEnableSmoothTransition(a0);
    }

    @Override
    public boolean enableSmoothTransition() {
        return engine.enableSmoothTransition();
    }

    @Override
    public void setUseWebViewBackgroundForOverscrollBackground(boolean a0) {
        engine.setUseWebViewBackgroundForOverscrollBackground(a0);
    }

    @Override
    public boolean getUseWebViewBackgroundForOverscrollBackground() {
        return engine.getUseWebViewBackgroundForOverscrollBackground();
    }

    @Override
    public void setSaveFormData(boolean a0) {
        engine.setSaveFormData(a0);
    }

    @Override
    public boolean getSaveFormData() {
        return engine.getSaveFormData();
    }

    @Override
    public void setSavePassword(boolean a0) {
        engine.setSavePassword(a0);
    }

    @Override
    public boolean getSavePassword() {
        return engine.getSavePassword();
    }

    @Override
    public void setTextZoom(int a0) {
        engine.setTextZoom(a0);
    }

    @Override
    public int getTextZoom() {
        return engine.getTextZoom();
    }

    @Override
    public void setAcceptThirdPartyCookies(boolean a0) {
        engine.setAcceptThirdPartyCookies(a0);
    }

    @Override
    public boolean getAcceptThirdPartyCookies() {
        return engine.getAcceptThirdPartyCookies();
    }

    @Override
    public void setDefaultZoom(android.webkit.WebSettings.ZoomDensity a0) {
        engine.setDefaultZoom(a0);
    }

    @Override
    public android.webkit.WebSettings.ZoomDensity getDefaultZoom() {
        return engine.getDefaultZoom();
    }

    @Override
    public void setLightTouchEnabled(boolean a0) {
        engine.setLightTouchEnabled(a0);
    }

    @Override
    public boolean getLightTouchEnabled() {
        return engine.getLightTouchEnabled();
    }

    @Override
    public void setUserAgent(int a0) {
        engine.setUserAgent(a0);
    }

    @Override
    public int getUserAgent() {
        return engine.getUserAgent();
    }

    @Override
    public void setUseWideViewPort(boolean a0) {
        engine.setUseWideViewPort(a0);
    }

    @Override
    public boolean getUseWideViewPort() {
        return engine.getUseWideViewPort();
    }

    @Override
    public void setSupportMultipleWindows(boolean a0) {
        engine.setSupportMultipleWindows(a0);
    }

    @Override
    public boolean supportMultipleWindows() {
        return engine.supportMultipleWindows();
    }

    @Override
    public void setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm a0) {
        engine.setLayoutAlgorithm(a0);
    }

    @Override
    public android.webkit.WebSettings.LayoutAlgorithm getLayoutAlgorithm() {
        return engine.getLayoutAlgorithm();
    }

    @Override
    public void setStandardFontFamily(java.lang.String a0) {
        engine.setStandardFontFamily(a0);
    }

    @Override
    public java.lang.String getStandardFontFamily() {
        return engine.getStandardFontFamily();
    }

    @Override
    public void setFixedFontFamily(java.lang.String a0) {
        engine.setFixedFontFamily(a0);
    }

    @Override
    public java.lang.String getFixedFontFamily() {
        return engine.getFixedFontFamily();
    }

    @Override
    public void setSansSerifFontFamily(java.lang.String a0) {
        engine.setSansSerifFontFamily(a0);
    }

    @Override
    public java.lang.String getSansSerifFontFamily() {
        return engine.getSansSerifFontFamily();
    }

    @Override
    public void setSerifFontFamily(java.lang.String a0) {
        engine.setSerifFontFamily(a0);
    }

    @Override
    public java.lang.String getSerifFontFamily() {
        return engine.getSerifFontFamily();
    }

    @Override
    public void setCursiveFontFamily(java.lang.String a0) {
        engine.setCursiveFontFamily(a0);
    }

    @Override
    public java.lang.String getCursiveFontFamily() {
        return engine.getCursiveFontFamily();
    }

    @Override
    public void setFantasyFontFamily(java.lang.String a0) {
        engine.setFantasyFontFamily(a0);
    }

    @Override
    public java.lang.String getFantasyFontFamily() {
        return engine.getFantasyFontFamily();
    }

    @Override
    public void setMinimumFontSize(int a0) {
        engine.setMinimumFontSize(a0);
    }

    @Override
    public int getMinimumFontSize() {
        return engine.getMinimumFontSize();
    }

    @Override
    public void setMinimumLogicalFontSize(int a0) {
        engine.setMinimumLogicalFontSize(a0);
    }

    @Override
    public int getMinimumLogicalFontSize() {
        return engine.getMinimumLogicalFontSize();
    }

    @Override
    public void setDefaultFontSize(int a0) {
        engine.setDefaultFontSize(a0);
    }

    @Override
    public int getDefaultFontSize() {
        return engine.getDefaultFontSize();
    }

    @Override
    public void setDefaultFixedFontSize(int a0) {
        engine.setDefaultFixedFontSize(a0);
    }

    @Override
    public int getDefaultFixedFontSize() {
        return engine.getDefaultFixedFontSize();
    }

    @Override
    public void setLoadsImagesAutomatically(boolean a0) {
        engine.setLoadsImagesAutomatically(a0);
    }

    @Override
    public boolean getLoadsImagesAutomatically() {
        return engine.getLoadsImagesAutomatically();
    }

    @Override
    public void setBlockNetworkImage(boolean a0) {
        engine.setBlockNetworkImage(a0);
    }

    @Override
    public boolean getBlockNetworkImage() {
        return engine.getBlockNetworkImage();
    }

    @Override
    public void setBlockNetworkLoads(boolean a0) {
        engine.setBlockNetworkLoads(a0);
    }

    @Override
    public boolean getBlockNetworkLoads() {
        return engine.getBlockNetworkLoads();
    }

    @Override
    public void setJavaScriptEnabled(boolean a0) {
        engine.setJavaScriptEnabled(a0);
    }

    @Override
    public void setAllowUniversalAccessFromFileURLs(boolean a0) {
        engine.setAllowUniversalAccessFromFileURLs(a0);
    }

    @Override
    public void setAllowFileAccessFromFileURLs(boolean a0) {
        engine.setAllowFileAccessFromFileURLs(a0);
    }

    @Override
    public void setPluginsEnabled(boolean a0) {
        engine.setPluginsEnabled(a0);
    }

    @Override
    public void setPluginState(android.webkit.WebSettings.PluginState a0) {
        engine.setPluginState(a0);
    }

    @Override
    public void setDatabasePath(java.lang.String a0) {
        engine.setDatabasePath(a0);
    }

    @Override
    public void setGeolocationDatabasePath(java.lang.String a0) {
        engine.setGeolocationDatabasePath(a0);
    }

    @Override
    public void setDatabaseEnabled(boolean a0) {
        engine.setDatabaseEnabled(a0);
    }

    @Override
    public void setDomStorageEnabled(boolean a0) {
        engine.setDomStorageEnabled(a0);
    }

    @Override
    public boolean getDomStorageEnabled() {
        return engine.getDomStorageEnabled();
    }

    @Override
    public java.lang.String getDatabasePath() {
        return engine.getDatabasePath();
    }

    @Override
    public boolean getDatabaseEnabled() {
        return engine.getDatabaseEnabled();
    }

    @Override
    public void setGeolocationEnabled(boolean a0) {
        engine.setGeolocationEnabled(a0);
    }

    @Override
    public boolean getJavaScriptEnabled() {
        return engine.getJavaScriptEnabled();
    }

    @Override
    public boolean getAllowUniversalAccessFromFileURLs() {
        return engine.getAllowUniversalAccessFromFileURLs();
    }

    @Override
    public boolean getAllowFileAccessFromFileURLs() {
        return engine.getAllowFileAccessFromFileURLs();
    }

    @Override
    public boolean getPluginsEnabled() {
        return engine.getPluginsEnabled();
    }

    @Override
    public android.webkit.WebSettings.PluginState getPluginState() {
        return engine.getPluginState();
    }

    @Override
    public void setJavaScriptCanOpenWindowsAutomatically(boolean a0) {
        engine.setJavaScriptCanOpenWindowsAutomatically(a0);
    }

    @Override
    public boolean getJavaScriptCanOpenWindowsAutomatically() {
        return engine.getJavaScriptCanOpenWindowsAutomatically();
    }

    @Override
    public void setDefaultTextEncodingName(java.lang.String a0) {
        engine.setDefaultTextEncodingName(a0);
    }

    @Override
    public java.lang.String getDefaultTextEncodingName() {
        return engine.getDefaultTextEncodingName();
    }

    @Override
    public void setUserAgentString(java.lang.String a0) {
        engine.setUserAgentString(a0);
    }

    @Override
    public java.lang.String getUserAgentString() {
        return engine.getUserAgentString();
    }

    @Override
    public void setNeedInitialFocus(boolean a0) {
        engine.setNeedInitialFocus(a0);
    }

    @Override
    public void setRenderPriority(android.webkit.WebSettings.RenderPriority a0) {
        engine.setRenderPriority(a0);
    }

    @Override
    public void setCacheMode(int a0) {
        engine.setCacheMode(a0);
    }

    @Override
    public int getCacheMode() {
        return engine.getCacheMode();
    }

    @Override
    public void setMixedContentMode(int a0) {
        engine.setMixedContentMode(a0);
    }

    @Override
    public int getMixedContentMode() {
        return engine.getMixedContentMode();
    }

    @Override
    public void setVideoOverlayForEmbeddedEncryptedVideoEnabled(boolean a0) {
        engine.setVideoOverlayForEmbeddedEncryptedVideoEnabled(a0);
    }

    @Override
    public boolean getVideoOverlayForEmbeddedEncryptedVideoEnabled() {
        return engine.getVideoOverlayForEmbeddedEncryptedVideoEnabled();
    }

    @Override
    public void setOffscreenPreRaster(boolean a0) {
        engine.setOffscreenPreRaster(a0);
    }

    @Override
    public boolean getOffscreenPreRaster() {
        return engine.getOffscreenPreRaster();
    }

    @Override
    public void setSafeBrowsingEnabled(boolean a0) {
        engine.setSafeBrowsingEnabled(a0);
    }

    @Override
    public boolean getSafeBrowsingEnabled() {
        return engine.getSafeBrowsingEnabled();
    }

    @Override
    public void setDisabledActionModeMenuItems(int a0) {
        engine.setDisabledActionModeMenuItems(a0);
    }

    @Override
    public int getDisabledActionModeMenuItems() {
        return engine.getDisabledActionModeMenuItems();
    }
}
