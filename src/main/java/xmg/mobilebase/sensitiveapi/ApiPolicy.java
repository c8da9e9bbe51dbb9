/*
 * Contract behind the guarded calls: isAllowed decides for each call whether the real API may run,
 * and report receives a scene label and a log text when it may not.
 */
package xmg.mobilebase.sensitiveapi;

public interface ApiPolicy {

    boolean isAllowed();
    void report(String scene, String log);
}
