/*
 * AI plugin module that, on construction, installs SessionFactory as the global input builder and
 * registers any engine classes it is given. On start it resets the model manager and binds the
 * host. If canSetup found the device supported, it then schedules a check 2000 ms later. That
 * check reads whether the pnn library is loaded and reports coverage once per plugin instance.
 */
package com.valdanor.almighty.impl;

import android.content.Context;

import com.valdanor.almighty.ai.PnnLoader;
import com.valdanor.almighty.client.module.AlmightyBaseModule;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.core.AiMode;
import com.valdanor.almighty.impl.download.AiHostBinder;
import com.valdanor.almighty.ai.download.AiModelManager;
import com.valdanor.almighty.i.factory.SessionFactory;
import com.valdanor.almighty.report3.AlmightyAiReporter;
import com.valdanor.almighty.api.AiPlugin;
import com.valdanor.almighty.service.inference.AiEngine;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.input.AlmightyAiInputBuilder;
import com.valdanor.almighty.util.DeviceSupport;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

/**
 * AI相关功能插件
 */
public class AlmightyAiPlugin extends AlmightyBaseModule implements AiPlugin {
    /**
     * Static, so every plugin instance installs the same builder into AlmightyAiInput.
     */
    private static final AlmightyAiInputBuilder SESSION_FACTORY = new SessionFactory();
    /**
     * Overwritten by canSetup with the device-support result; onStart schedules the delayed check
     * only while it is true.
     */
    private boolean delayInit = true;
    private boolean aiAvailable = false;
    private boolean firstCheck = true;

    public AlmightyAiPlugin() {
        this(null);
    }

    public AlmightyAiPlugin(Map<String, Class<? extends AiEngine>> map) {
        AlmightyAiInput.setBuilder(SESSION_FACTORY);
        if (map != null) {
            AiModelManager.registerAiJnis(map);
        }
    }

    /**
     * Two values are tracked: aiAvailable is true only if the library is already loaded, while
     * available also counts a library that is present but not loaded. Only available is reported,
     * and only on the first call. Example: not loaded but present gives a report of true and a
     * return of false.
     */
    private synchronized boolean checkAvailability() {
        aiAvailable = PnnLoader.isLoaded();
        boolean available = aiAvailable;
        boolean isFirst = false;
        if (!aiAvailable) {
            available = getHost().getSoLoader().hasNativeLibrary(getContext(), "pnn");
        }
        if (firstCheck) {
            isFirst = true;
            firstCheck = false;
        }
        if (isFirst) {
            AlmightyAiReporter.reportPnnCoverage(2, available);
        }
        return aiAvailable;
    }

    private void scheduleInit(AlmightyConfigSystem conf, final Context activity) {
        // The check runs on the Almighty pool after a 2000 ms delay, off the start path.
        ThreadPool.getInstance().delayTask(ThreadBiz.Almighty, "Almighty#InitAiSession", () -> runInitTask(), 2000L);
    }

    private void runInitTask() {
        // 检测PNN可用性并上报
        checkAvailability();
    }

    @Override
    public String getName() {
        return "plugin_ai";
    }

    @Override
    public AiMode.AiScope getScope() {
        return AiMode.AiScope.ALL;
    }

    @Override
    protected boolean onStart() {
        AlmightyConfigSystem controller = getHost().getConfigSystem();
        AiModelManager.reset();
        AiHostBinder.bind(getHost());
        if (delayInit) {
            scheduleInit(controller, getContext());
        }
        return true;
    }

    @Override
    protected int getReportEntry() {
        return 2;
    }

    @Override
    protected boolean canSetup() {
        // Returns true whatever the super call returns; device support affects only whether the
        // delayed check is scheduled.
        super.canSetup();
        delayInit = DeviceSupport.isDeviceSupported(getContext());
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 清理AI模型缓存
        AiModelManager.clearModelCache();
    }
}
