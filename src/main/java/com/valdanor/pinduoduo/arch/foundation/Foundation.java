/*
 * Provides a process-wide entry point, built once by init, that holds the Application, the
 * environment, the service provider and two suppliers. One supplier yields the AppTools and the
 * other yields the DeviceInfo built from it. The AppTools object comes from a class registered
 * through setAppToolsClass and is created by reflection. The creation runs only when the supplier
 * is asked, so the class must be registered before the first getAppTools or getSecondary call.
 * getInstance throws until init has run.
 */
package com.valdanor.pinduoduo.arch.foundation;

import android.app.Application;
import android.util.Log;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.arch.foundation.internal.DeviceInfoImpl;
import com.valdanor.pinduoduo.arch.foundation.internal.EnvironmentImpl;
import com.valdanor.pinduoduo.arch.foundation.internal.FoundationImpl;

import java.lang.reflect.Constructor;

@SuppressWarnings("unused")
public class Foundation {

    /**
     * Set only by the first init call. Later calls return it unchanged.
     */
    private static Foundation instance;

    private final Application application;
    private final Supplier<AppTools> appToolsSource;
    private final Supplier<DeviceInfo> configSource;
    private final ServiceProvider services;
    private final Environment environment;

    private Foundation(Application app, Supplier<AppTools> tools, Supplier<DeviceInfo> config, ServiceProvider services, Environment environment) {
        this.application = app;
        this.appToolsSource = tools;
        this.configSource = config;
        this.services = services;
        this.environment = environment;
    }

    /**
     * Settings passed through to AppTools and DeviceInfo. Only the app name is required. By
     * default the user id and token are null and the log level is -1.
     */
    public static abstract class InitConfig {
        public abstract String getAppName();

        public String getUserId() {
            return null;
        }

        public String getToken() {
            return null;
        }

        public int getLogLevel() {
            return -1;
        }
    }

    /**
     * Handed to the AppTools constructor as its first argument.
     */
    public interface ExceptionHandler {
        void onException(String msg, Exception ex);
    }

    /**
     * Read first by createAppTools. When it is non-null, it is returned without any reflection.
     */
    private static volatile AppTools implInstance;
    private static Class<? extends AppTools> implClass;

    /**
     * Looks for a constructor taking exactly (ExceptionHandler, Application, InitConfig), possibly
     * a private one. If no class is set, the constructor is missing or it throws, the error is
     * logged under "Pdd.Foundation" and the result is null.
     */
    public static AppTools createAppTools(final ExceptionHandler exceptionHandler, final Application application,
                                          final InitConfig initConfig) {
        AppTools tools = implInstance;
        if (tools == null) {
            Class<? extends AppTools> clz = implClass;
            if (clz != null) {
                try {
                    Constructor<? extends AppTools> creator = clz.getDeclaredConstructor(
                        ExceptionHandler.class, Application.class, InitConfig.class);
                    creator.setAccessible(true);
                    tools = creator.newInstance(exceptionHandler, application, initConfig);
                } catch (Exception e) {
                    Log.e("Pdd.Foundation", "app tools init error: " + e);
                }
            } else {
                Log.e("Pdd.Foundation", "app tools impl clz is null");
            }
        }
        return tools;
    }

    /**
     * Must be called before the AppTools supplier first runs, because createAppTools reads
     * implClass at that moment.
     */
    public static synchronized void setAppToolsClass(Class<? extends AppTools> clz) {
        implClass = clz;
    }

    /**
     * The exceptionHandler and initConfig are checked for null at once, but app is checked only
     * later inside the supplier. After the first call, the arguments are ignored and the existing
     * instance is returned.
     */
    public static synchronized Foundation init(final ExceptionHandler exceptionHandler, final Application app,
                                               final InitConfig initConfig) {
        ObjectUtils.requireNonNull(exceptionHandler);
        ObjectUtils.requireNonNull(initConfig);
        if (instance == null) {
            final Supplier<AppTools> appToolsSupplier = Lazies.memoize(new Supplier<AppTools>() {
                @Override
                public AppTools get() {
                    return createAppTools(exceptionHandler, ObjectUtils.requireNonNull(app), initConfig);
                }
            });
            // DeviceInfo depends on the AppTools supplier itself, not on its value, so building it
            // does not force AppTools creation.
            final Supplier<DeviceInfo> configSupplier = Lazies.memoize(
                    () -> createSecondarySource(appToolsSupplier, initConfig));
            Environment environment = new EnvironmentImpl(app);
            FoundationImpl services =
                    new FoundationImpl(configSupplier, appToolsSupplier, environment);
            instance = new Foundation(app, appToolsSupplier, configSupplier, services, environment);
        }
        return instance;
    }

    public static Foundation getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Need init first.");
        }
        return instance;
    }

    private static DeviceInfo createSecondarySource(
            Supplier<AppTools> appToolsSupplier, InitConfig initConfig) {
        return new DeviceInfoImpl(appToolsSupplier, initConfig);
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Can yield null when createAppTools failed, for example when no class was registered.
     */
    public AppTools getAppTools() {
        return appToolsSource.get();
    }

    public DeviceInfo getSecondary() {
        return configSource.get();
    }

    public ServiceProvider getServices() {
        return services;
    }

    public Environment getEnvironment() {
        return environment;
    }
}
