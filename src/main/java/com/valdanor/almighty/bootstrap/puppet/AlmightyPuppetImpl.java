/*
 * Owns the dependencies of the Almighty runtime and starts it once, behind a static flag. setup
 * must come first: it stores the application, config, file and reporting objects and publishes the
 * report and file bridges as process-wide instances. init then builds an environment whose getters
 * read those fields and hands it to AlmightyFacade. Later init calls return true at once. isReady
 * starts the facade lazily, and getInstance finds or creates the instance through AlmightyEnv.
 */
package com.valdanor.almighty.bootstrap.puppet;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;

import cc.dorteza.ipcinvoker.l;

import com.valdanor.almighty.report2.ReportBridge;
import com.valdanor.almighty.report.impl.ReportBridgeImpl;
import com.valdanor.almighty.bootstrap.reporting.DefaultReporter;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.client.environment.DefaultAlmightyEnvironment;
import com.valdanor.almighty.converter.json.GsonConverter;
import com.valdanor.almighty.converter.json.JsonConverter;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.core.AlmightyEnv;
import com.valdanor.almighty.core.AlmightyPuppet;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.FileSystemBridge;
import com.valdanor.almighty.impl.AlmightyAiPlugin;
import com.valdanor.almighty.api.AiPlugin;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.service.inference.AiDetector;
import com.valdanor.almighty.service.inference.AiEngine;
import com.valdanor.almighty.util.DeviceSupport;
import com.valdanor.core.log.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlmightyPuppetImpl implements AlmightyPuppet {
    /**
     * Static, so it is shared by every instance, including a fallback one from getInstance. It is
     * set only after AlmightyFacade.setup and AiDetector.injectImpl return.
     */
    private static volatile boolean initialized = false;

    private Application application;
    private FileSystemBridge fileConfig;
    private AlmightyConfigSystem configSystem;
    private AlmightyFileSystem fileSystem;
    private AlmightyReporter reporter;

    /**
     * The lookup is checked once without the lock and again inside it, so only one thread at a
     * time asks AlmightyEnv to create the puppet from the class.
     */
    public static AlmightyPuppetImpl getInstance() {
        Class<AlmightyPuppetImpl> clazz = AlmightyPuppetImpl.class;
        AlmightyPuppet puppet = AlmightyEnv.getPuppet();
        if (puppet instanceof AlmightyPuppetImpl) {
            return (AlmightyPuppetImpl) puppet;
        }
        Logger.d("Almighty.AlmightyPuppetImpl", "can't found AlmightyPuppet when start, please check compile injection");
        synchronized (clazz) {
            puppet = AlmightyEnv.getPuppet();
            if (puppet instanceof AlmightyPuppetImpl) {
                return (AlmightyPuppetImpl) puppet;
            }
            // not injected at build time: let the environment create it from the class
            AlmightyEnv.setPuppetClass(clazz);
            puppet = AlmightyEnv.getPuppet();
            if (puppet instanceof AlmightyPuppetImpl) {
                return (AlmightyPuppetImpl) puppet;
            }
            Logger.e("Almighty.AlmightyPuppetImpl", "get, can't create from class");
            // This instance is not stored, so a later call repeats the whole lookup and gets a
            // different object without the state set by setup.
            return new AlmightyPuppetImpl();
        }
    }

    /**
     * Must run before init, which returns false while application is null. The given ReportBridge
     * becomes the process-wide instance. The reporter given to the environment is a
     * DefaultReporter that forwards to whatever ReportBridge.getInstance() returns at report time.
     */
    public void setup(Application application,
                      FileSystemBridge fileConfig,
                      ReportBridge reporter,
                      AlmightyConfigSystem configSystem,
                      AlmightyFileSystem fileSystem) {
        this.application = application;
        this.fileConfig = fileConfig;
        this.configSystem = configSystem;
        this.fileSystem = fileSystem;
        ReportBridge.setInstance(reporter);
        this.reporter = new DefaultReporter(application);
        FileSystemBridge.setInstance(fileConfig);
    }

    @Override
    public synchronized boolean init() {
        if (initialized) {
            return true;
        }
        // Without a prior setup there is no application; returning false leaves initialized unset,
        // so a call after setup can still succeed.
        if (null == application) {
            return false;
        }

        long startTime = SystemClock.elapsedRealtime();
        final Application finalApplication = application;
        l.a();
        final String processName = DeviceSupport.getPackageName(finalApplication);
        // An empty package name aborts before the facade is touched; initialized stays false, so
        // the next init call retries.
        if (TextUtils.isEmpty(processName)) {
            Logger.w("Almighty.AlmightyPuppetImpl", "init, getMainProcessName failed!");
            return false;
        }

        // The anonymous environment captures processName as a final local. Its config, file and
        // reporter getters read this object's fields on each call, so a later setup changes what
        // they return.
        AlmightyFacade.setup(
                finalApplication,
                new DefaultAlmightyEnvironment() {

                    @Override
                    public String getSdkVersion() {
                        return processName;
                    }

                    @Override
                    public JsonConverter getStorage() {
                        return new GsonConverter();
                    }

                    @Override
                    public SoLoader getCacheStrategy() {
                        return SoLoader.getInstance();
                    }

                    @Override
                    public List<AiPlugin> getPlugins() {
                        // Builds a new one-element list on every call, holding an AlmightyAiPlugin
                        // given an empty options map.
                        Map<String, Class<? extends AiEngine>> options = new HashMap<>();
                        return Arrays.asList(
                                new AiPlugin[]{new AlmightyAiPlugin(options)}
                        );
                    }

                    @Override
                    public AlmightyConfigSystem getConfigSystem() {
                        return configSystem;
                    }

                    @Override
                    public AlmightyFileSystem getFileSystem() {
                        return fileSystem;
                    }

                    @Override
                    public AlmightyReporter getReporter() {
                        return reporter;
                    }
                });
        AiDetector.injectImpl(ReportBridgeImpl.class);
        // Set only after the facade setup and the AiDetector injection finish, so an exception in
        // either leaves init retryable.
        initialized = true;
        // Logs the elapsed milliseconds measured with elapsedRealtime, which keeps counting while
        // the device sleeps.
        Logger.i("Almighty.AlmightyPuppetImpl", "setup cost time:%d", SystemClock.elapsedRealtime() - startTime);
        return true;
    }

    @Override
    public synchronized boolean isReady() {
        // Independent of the initialized flag: it returns the facade's started state, or else the
        // result of AlmightyFacade.start().
        if (AlmightyFacade.isStarted()) {
            return true;
        }
        return AlmightyFacade.start();
    }
}
