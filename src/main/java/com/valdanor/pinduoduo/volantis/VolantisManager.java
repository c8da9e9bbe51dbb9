/*
 * Process-wide singleton that starts the hot-patch handlers and the app upgrade service from a
 * VolantisBuilder and then drives their checks. init takes the type-0 handler as the main patch
 * and the type-3 handler as the side patch. It decides whether this is the first launch after an
 * app upgrade by comparing the stored internal number with the current one, and tells the handlers
 * and the service. checkPatchUpgrade runs on an IO thread: it checks apply status, sends the
 * commit id and current patch versions, and passes a matching response entry to its handler. The
 * app-upgrade methods forward to the service when one exists.
 */
package com.valdanor.pinduoduo.volantis;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.valdanor.app_upgrade.ActivityHolder;
import com.valdanor.app_upgrade.AppUpgradeService;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall.Callback;
import com.valdanor.pinduoduo.patch.data.PatchCommitProvider;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.patch.PatchHandler;
import com.valdanor.pinduoduo.volantis2.PatchResult;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.volantis.request.UpgradeRequester;
import com.valdanor.pinduoduo.volantis.store.VersionStore;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 热修复初始化类
 *
 */
public class VolantisManager {

    /**
     * Handler registered under type 0; it alone receives request results.
     */
    private PatchHandler mainPatch;

    /**
     * Handler registered under type 3.
     */
    private PatchHandler sidePatch;

    /**
     * Sent as-is with each patch request, null until updateExtraParams is called.
     */
    private Map<String, Object> extraParams;

    private Context context;

    private AppUpgradeService upgradeManager;

    /**
     * Set before any setup work, so init runs its body at most once even if that setup fails.
     */
    private boolean initialized;

    /**
     * Off: the automatic checks (checkUpgrade, checkUpgradeNormal) do nothing; an asked-for
     * showUpgrade still checks.
     */
    private volatile boolean upgradeEnabled = true;

    private VolantisBuilder config;

    VersionStore versionStore;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile VolantisManager instance;

    private VolantisManager(Context context) {
        this.context = context;
        versionStore = VersionStore.getInstance();
    }

    /**
     * 全部类型的patch执行状态回调
     */
    private void notifyAppStart(boolean isFirstAfterUpgrade) {
        if (mainPatch != null) {
            mainPatch.initialize(isFirstAfterUpgrade);
        }
        if (sidePatch != null) {
            sidePatch.initialize(isFirstAfterUpgrade);
        }
    }

    private void reportPatchResult(PatchResult type) {
        if (mainPatch != null) {
            // The side patch never gets request results; the second argument is always 0 here.
            mainPatch.onRequestResult(type, 0);
        }
    }

    private void startCheckPatch() {
        Logger.i("Upgrade.Volantis", "[startCheckPatch] check patch apply status");
        // Both checks share one try, so an exception from the main patch also skips the side
        // patch's check.
        try {
            if (mainPatch != null)
                mainPatch.checkApplyStatus();
            if (sidePatch != null)
                sidePatch.checkApplyStatus();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The context is used only on the first call; it is converted to the application context so
     * the singleton does not hold an Activity.
     */
    public static VolantisManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VolantisManager.class) {
                if (instance == null) {
                    if (!(context instanceof Application)) {
                        context = context.getApplicationContext();
                    }
                    instance = new VolantisManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Example: stored number 100 and current 101 give isAppUpgrade true, the store becomes 101,
     * and handlers and service get true; the next launch sees 101 twice and gets false.
     */
    private void initVolantis() {
        try {
            long currentInternalNo = Foundation.getInstance().getAppTools().getInternalNo();
            long lastInternalNo = versionStore.getCurrentInternalNo();
            boolean isAppUpgrade = currentInternalNo != lastInternalNo;
            if (config.getReporter() != null) {
                config.getReporter().onFinish(isAppUpgrade);
            }
            Logger.i("Upgrade.Volantis", "isAppUpgrade:%s, lastInternalNo:%s, currentInternalNo:%s",
                    isAppUpgrade, lastInternalNo, currentInternalNo);
            if (isAppUpgrade) {
                // Saved before the handlers are notified, so a handler that throws does not make
                // the next launch count as an upgrade again.
                versionStore.setCurrentInternalNo(currentInternalNo);
                notifyAppStart(true);
                if (null != upgradeManager) {
                    upgradeManager.onAppLaunched(true);
                }
            } else {
                notifyAppStart(false);
                if (null != upgradeManager) {
                    upgradeManager.onAppLaunched(false);
                }
            }
        } catch (RuntimeException exception) {
            Logger.e("Upgrade.Volantis", "[initVolantis] init error", exception);
            exception.printStackTrace();
        }
    }

    /**
     * Only the first call reads a config; later calls return this and ignore their argument.
     */
    public VolantisManager init(VolantisBuilder config) {
        if (initialized) {
            return this;
        }
        initialized = true;
        this.config = config;
        if (config != null) {
            mainPatch = (PatchHandler) NullSafeOps.safeMapGet(config.getPatchesByType(), 0);
            sidePatch = (PatchHandler) NullSafeOps.safeMapGet(config.getPatchesByType(), 3);
            upgradeManager = config.getUpgradeManager();
        }
        initVolantis();
        return this;
    }

    public void setRequestParams(Map<String, Object> httpParams) {
        if (null != upgradeManager) {
            upgradeManager.setRequestParams(httpParams);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 检查patch更新
     */
    public void checkPatchUpgrade() {
        // Nothing is requested before init or when no patches were registered.
        if (config == null || config.getPatchesByType() == null || config.getPatchesByType().isEmpty()) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "Volantis#checkPatchUpgrade", new Runnable() {
                    @Override
                    public void run() {
                        startCheckPatch();
                        String commitId = PatchCommitProvider.getInstance(context).getCommitId();
                        // A missing handler reports version 0.
                        long firstID = mainPatch != null ? mainPatch.getCurrentVersion() : 0;
                        long secondID = sidePatch != null? sidePatch.getCurrentVersion() : 0;
                        // extraParams is null until updateExtraParams sets it.
                        UpgradeRequester.getInstance().requestPatchUpgrade(commitId, firstID, secondID,
                                extraParams, new Callback<List<PatchUpgradeInfo>>() {
                            @Override
                            public void onFailure(IOException e) {
                                Logger.e("Upgrade.Volantis", "[checkPatchUpgrade] failed!", e);
                                reportPatchResult(PatchResult.FAILED);
                            }

                            @Override
                            public void onResponse(HttpErrorResponse<List<PatchUpgradeInfo>> httpResponse) {
                                // A non-success HTTP status and a null body report different
                                // results, FAILED and DATA_NULL, to the main patch.
                                if (!httpResponse.isSuccessful()) {
                                    Logger.e("Upgrade.Volantis", "[checkPatchUpgrade] unsuccessful!");
                                    reportPatchResult(PatchResult.FAILED);
                                    return;
                                }
                                final List<PatchUpgradeInfo> upgradeInfoList = httpResponse.body();
                                if (upgradeInfoList == null) {
                                    Logger.e("Upgrade.Volantis", "[checkPatchUpgrade] data is null!");
                                    reportPatchResult(PatchResult.DATA_NULL);
                                    return;
                                }
                                Logger.i("Upgrade.Volantis", "[checkPatchUpgrade] response: %s", upgradeInfoList);
                                Iterator iterator = NullSafeOps.safeListIterator(upgradeInfoList);
                                // Null entries and types without a handler are skipped; the break
                                // means only the first usable entry is handled, so a response with
                                // both type 0 and type 3 patches applies just one per check.
                                while (iterator.hasNext()) {
                                    PatchUpgradeInfo upgradeInfo = (PatchUpgradeInfo) iterator.next();
                                    if (upgradeInfo == null) {
                                        continue;
                                    }
                                    if (upgradeInfo.type == 0 && mainPatch != null) {
                                        mainPatch.handlePatch(upgradeInfo);
                                        break;
                                    } else if (upgradeInfo.type == 3 && sidePatch != null) {
                                        sidePatch.handlePatch(upgradeInfo);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                });
    }

    public void checkUpgrade(boolean isForce) {
        // Skipped when upgrades are disabled or there is no service; isForce is passed through
        // unchanged.
        if (null != upgradeManager && upgradeEnabled) {
            upgradeManager.checkUpgrade(isForce);
        }
    }

    public void checkUpgradeNormal() {
        if (null != upgradeManager && upgradeEnabled) {
            upgradeManager.checkUpgrade(false);
        }
    }

    /**
     * Ignores upgradeEnabled, unlike checkUpgrade and checkUpgradeNormal, and sends no extras.
     */
    public void checkUpgradeManual(Activity activity) {
        if (null != upgradeManager) {
            upgradeManager.checkUpgradeManual(new ActivityHolder(activity), null);
        }
    }

    public boolean tryShowPendingUpgrade(Activity activity,
                      Map<String, String> keyValues) {
        // False when no service is configured.
        return null != upgradeManager && upgradeManager.tryShowPendingUpgrade(activity, keyValues);
    }

    public void reset() {
        if (null != upgradeManager) {
            upgradeManager.reset();
        }
    }

    /**
     * Drops the activity and extras the upgrade service keeps for a later dialog.
     */
    public void release() {
        reset();
    }

    public void updateExtraParams(Map<String, Object> params) {
        this.extraParams = params;
    }

    /**
     * The field is volatile, so a change made on one thread is seen by checks running on others.
     */
    public void setUpgradeEnabled(boolean enabled) {
        this.upgradeEnabled = enabled;
    }

    public void disableUpgrade() {
        setUpgradeEnabled(false);
    }

    public void showUpgrade(Activity activity) {
        // Same as showUpgradeWithParams with null extras.
        showUpgradeWithParams(activity, null);
    }

    /**
     * Asks the backend now and shows the upgrade dialog on the activity when a newer version is
     * offered, whether or not the automatic checks are enabled.
     */
    public void showUpgradeWithParams(Activity activity, Map<String, String> extras) {
        if (null != upgradeManager) {
            upgradeManager.checkUpgradeManual(new ActivityHolder(activity), extras);
        }
    }

}
