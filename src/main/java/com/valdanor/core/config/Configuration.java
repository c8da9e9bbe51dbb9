/*
 * Forwards every ConfigProxy call to a delegate built from a class supplied through init, and
 * answers with a fixed fallback when no delegate exists. The single instance comes from
 * getInstance. init records the class and clears any delegate already built, and getProxy builds
 * the next one lazily on the first later call. Until init runs, or while construction keeps
 * failing, getConfiguration returns the caller's default, the boolean methods return false and the
 * void methods do nothing.
 */
package com.valdanor.core.config;

public class Configuration implements ConfigProxy {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    private static volatile Configuration instance;

    /**
     * Delegate built from proxyClass; stays null until the first successful getProxy call after
     * init, and init resets it to null.
     */
    private ConfigProxy proxy;
    /**
     * Class to instantiate; while it is null, getProxy returns null and every method takes its
     * fallback.
     */
    private Class<? extends ConfigProxy> proxyClass;

    private Configuration() {
    }

    public static Configuration getInstance() {
        // The first check skips the lock once the instance exists; the second, made under the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (Configuration.class) {
                if (instance == null) {
                    instance = new Configuration();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the delegate only when none is cached and a class is known. A failed build leaves
     * proxy null, so every later call tries again.
     */
    private ConfigProxy getProxy() {
        if (proxy == null && proxyClass != null) {
            try {
                // Needs an accessible no-argument constructor; any exception from the build is
                // caught below and proxy stays null.
                proxy = proxyClass.newInstance();
            } catch (Exception ignore) {
                // ignore exception if proxy instance could not be created
            }
        }
        return proxy;
    }

    @Override
    public String getConfiguration(String key, String defaultVal) {
        // The delegate is read once into a local, so the null check and the forwarded call use the
        // same object even if init clears the field in between.
        ConfigProxy impl = getProxy();
        if (impl != null) {
            return impl.getConfiguration(key, defaultVal);
        }
        // Without a delegate the caller's default comes back unchanged; for example,
        // getConfiguration("k", "x") returns "x".
        return defaultVal;
    }

    @Override
    public boolean hasInit() {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            return impl.hasInit();
        }
        return false;
    }

    /**
     * Takes effect on the next call: clearing proxy forces getProxy to build from clazz,
     * discarding a delegate built from an earlier class. Passing null keeps every method on its
     * fallback.
     */
    @SuppressWarnings("unused")
    public void init(Class<? extends ConfigProxy> clazz) {
        this.proxyClass = clazz;
        this.proxy = null;
    }

    @Override
    public boolean isUpdatedCurrentProcess() {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            return impl.isUpdatedCurrentProcess();
        }
        return false;
    }

    @Override
    public void registerConfigStatListener(ConfigStatListener listener) {
        // Without a delegate the listener is dropped rather than stored, so registering before
        // init has no lasting effect.
        ConfigProxy impl = getProxy();
        if (impl != null) {
            impl.registerConfigStatListener(listener);
        }
    }

    @Override
    public void registerConfigVersionListener(ConfigVersionListener listener) {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            impl.registerConfigVersionListener(listener);
        }
    }

    @Override
    public boolean registerListener(String key, ConfigChangeListener listener) {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            return impl.registerListener(key, listener);
        }
        return false;
    }

    @Override
    public boolean staticRegisterListener(String key, boolean overwrite, ConfigChangeListener listener) {
        // The flag is passed through as the interface's strong argument; with no delegate the call
        // returns false.
        ConfigProxy impl = getProxy();
        if (impl != null) {
            return impl.staticRegisterListener(key, overwrite, listener);
        }
        return false;
    }

    @Override
    public boolean staticUnregisterListener(String key, ConfigChangeListener listener) {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            return impl.staticUnregisterListener(key, listener);
        }
        return false;
    }

    @Override
    public void unRegisterConfigStatListener(ConfigStatListener listener) {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            impl.unRegisterConfigStatListener(listener);
        }
    }

    @Override
    public void unRegisterConfigVersionListener(ConfigVersionListener listener) {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            impl.unRegisterConfigVersionListener(listener);
        }
    }

    @Override
    public boolean unregisterListener(String key, ConfigChangeListener listener) {
        ConfigProxy impl = getProxy();
        if (impl != null) {
            return impl.unregisterListener(key, listener);
        }
        return false;
    }
}
