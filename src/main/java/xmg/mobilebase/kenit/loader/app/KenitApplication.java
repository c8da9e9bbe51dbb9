package xmg.mobilebase.kenit.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;

import java.lang.reflect.Constructor;

import xmg.mobilebase.kenit.entry.ApplicationLike;

/**
 * The Application the manifest names: it asks the loader for a patch, then creates the app's
 * ApplicationLike by name and forwards the application callbacks to it.
 */
public abstract class KenitApplication extends Application {

    private static KenitApplication sInstance;

    private final int kenitFlags;
    private final String delegateClassName;
    private final String loaderClassName;
    private final boolean kenitLoadVerifyFlag;

    private ApplicationLike applicationLike;
    private Intent kenitResultIntent;
    private long applicationStartElapsedTime;
    private long applicationStartMillisTime;

    /**
     * useDelegateLastClassLoader and useInterpretModeOnSupported32BitSystem tune how patched code
     * is loaded on a device; with no patch loaded here they change nothing.
     */
    protected KenitApplication(int kenitFlags, String delegateClassName, String loaderClassName,
                               boolean kenitLoadVerifyFlag, boolean useDelegateLastClassLoader,
                               boolean useInterpretModeOnSupported32BitSystem) {
        this.kenitFlags = kenitFlags;
        this.delegateClassName = delegateClassName;
        this.loaderClassName = loaderClassName;
        this.kenitLoadVerifyFlag = kenitLoadVerifyFlag;
    }

    public static KenitApplication getInstance() {
        return sInstance;
    }

    public int getKenitFlags() {
        return kenitFlags;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
        applicationStartElapsedTime = SystemClock.elapsedRealtime();
        applicationStartMillisTime = System.currentTimeMillis();
        kenitResultIntent = loadKenit();
        applicationLike = createDelegate();
        applicationLike.onBaseContextAttached(base);
    }

    private Intent loadKenit() {
        try {
            Class<?> loader = Class.forName(loaderClassName, false, getClassLoader());
            Object instance = loader.getConstructor().newInstance();
            return (Intent) loader.getMethod("tryLoad", KenitApplication.class).invoke(instance, this);
        } catch (Throwable e) {
            Intent intent = new Intent();
            intent.putExtra("intent_patch_exception", e);
            return intent;
        }
    }

    private ApplicationLike createDelegate() {
        try {
            Class<?> delegate = Class.forName(delegateClassName, false, getClassLoader());
            Constructor<?> constructor = delegate.getConstructor(Application.class, int.class, boolean.class,
                    long.class, long.class, Intent.class);
            return (ApplicationLike) constructor.newInstance(this, kenitFlags, kenitLoadVerifyFlag,
                    applicationStartElapsedTime, applicationStartMillisTime, kenitResultIntent);
        } catch (Throwable e) {
            throw new RuntimeException("createDelegate failed", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationLike.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        applicationLike.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        applicationLike.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        applicationLike.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applicationLike.onConfigurationChanged(newConfig);
    }
}
