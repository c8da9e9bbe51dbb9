package xmg.mobilebase.core.common.appinfo;

/**
 * The app and session details that the basekit and component layers ask the host app for.
 */
public interface AppInfoDelegate {

    String getBasekitId();

    String getVersionCode();

    String getAppVersion();

    String getSessionId();

    long getStartTime();

    String getUserId();

    String getAppName();

    String getChannelName();

    String getEnvironment();
}
