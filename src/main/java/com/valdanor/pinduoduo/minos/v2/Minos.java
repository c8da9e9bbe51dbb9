/*
 * Static facade over a lazily created Provider. The static initializer records ProviderStationImpl
 * as the class to build. getProvider instantiates it through Reflector on first use and calls
 * init(). Every public helper fetches the provider and then forwards to its control, task reader
 * or metric reader. With no provider, setters do nothing, getScore returns -1, getResult returns
 * -1f and getMetrics returns an empty map.
 */
package com.valdanor.pinduoduo.minos.v2;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.minos.ProviderStationImpl;
import com.valdanor.pinduoduo.minos.v2.config.MinosConfig;
import com.valdanor.pinduoduo.reflect.Reflector;

import java.util.HashMap;
import java.util.Map;

public class Minos {

    /**
     * This is the class that getProvider instantiates. When it is null, getProvider logs a warning
     * and returns null.
     */
    private static Class <? extends Provider> providerClass;
    /**
     * Volatile, so the unlocked first check in getProvider sees the reference written inside the
     * lock.
     */
    private static volatile Provider provider;

    public interface Reporter {
        void report(long second,
                    Map<String, String> tags,
                    Map<String, String> values,
                    Map<String, Float> scores,
                    Map<String, Long> metric);
    }

    public interface MetricReader {
        Map<String, Long> readMetrics(String taskId);
    }

    /**
     * Foreground state and change notifications. IdleScheduler listens to them below Android M,
     * and AbstractProvider uses isForeground for readiness.
     */
    public interface IdleMonitor {
        void addForegroundListener(ForegroundListener listener);
        void removeForegroundListener(ForegroundListener listener);
        boolean isForeground();

        interface ForegroundListener {
            void onForegroundChanged(boolean foreground);
        }
    }

    public interface Provider {
        void init();
        Reporter getReporter();

        MetricReader getMetricReader();
        IdleMonitor getIdleMonitor();
        MinosControl getControl();

        TaskReader getTaskReader();

        MinosConfig getConfig();

        Environment getEnvironment();
    }

    /**
     * Whether the device is in a state to run and update its scores now.
     */
    public interface Environment {
        boolean isReady();
    }

    static {
        initProviderClass();
    }

    /**
     * Double-checked lazy creation under the Provider.class lock. If construction throws, the
     * error is logged and provider stays null, so a later call tries again.
     */
    public static Provider getProvider() {
        if (provider == null) {
            if (providerClass == null) {
                Logger.w("Minos", "providerClazz is null");
                return null;
            }

            synchronized (Provider.class) {
                if (provider == null) {
                    try {
                        provider = Reflector.ofSubclass(providerClass, Provider.class, "com.valdanor.pinduoduo.minos.v2.Minos#getProvider").newInstance();
                        provider.init();
                    } catch (Exception e){
                        Logger.e("Minos", "error when instance provider", e);
                    }
                }
            }
        }
        return provider;
    }

    public static void setApiDomain(String domain) {
        Provider provider = getProvider();
        if (provider == null) {
            return;
        }
        provider.getControl().setApiDomain(domain);
    }

    public static void setApiHeaders(HashMap<String, String> headers) {
        Provider provider = getProvider();
        if (provider == null)
            return;
        provider.getControl().setApiHeaders(headers);
    }

    public static void updateScore(boolean force) {
        Provider provider = getProvider();
        if (provider == null) {
            return;
        }
        provider.getControl().updateScore(force);
    }

    /**
     * A result of -1 can also mean that no provider exists.
     */
    public static int getScore(final String taskId){
        Provider provider = getProvider();
        if (provider == null) {
            return -1;
        }
        return provider.getTaskReader().getScore(taskId);
    }

    public static Float getResult(final String taskId) {
        Provider provider = getProvider();
        if (provider == null) {
            return -1f;
        }
        return provider.getTaskReader().getResult(taskId);
    }

    /**
     * Returns a fresh empty map, not null, when no provider exists.
     */
    public static Map<String, Long> getMetrics(final String taskId){
        Provider provider = getProvider();
        if (provider == null)
            return new HashMap<>();
        return provider.getMetricReader().readMetrics(taskId);
    }

    /**
     * Runs from the static initializer, so providerClass is set before any getProvider call.
     */
    private static void initProviderClass(){
        providerClass = ProviderStationImpl.class;
    }
}
