/*
 * Sets up app upgrade and patching on an IO pool thread when the app is created. initUpgrade
 * installs a download environment and registers DownloadManager as the download caller class. It
 * then builds a patch listener and initialises VolantisManager with upgrade callbacks and two
 * patch handlers. Last, it passes a tag parameter, asks for a patch check and calls
 * disableUpgrade. Upgrade events come back through onUpgradeEvent. That method reads and writes
 * static flags on UpgradeEventHandler, and for events 2 and 3 it posts a report through
 * reportUpgradeCallback.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.melvetor.android.common.util.NetworkUtils;
import com.android.efix.load.EfixHandler;
import com.tencent.mars.xlog.PLog;
import com.valdanor.app_upgrade.AppUpgradeServiceImpl;
import com.valdanor.app_upgrade.ApkInstaller;
import com.valdanor.app_upgrade.UpgradeDialogOptions;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.basiccomponent.iris.DownloadManager;
import com.valdanor.basiccomponent.iris.IrisConfigManager;
import com.valdanor.basiccomponent.iris.env.DnsResolver2;
import com.valdanor.basiccomponent.iris.env.DownloadEnvironment;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.upgrade.PatchListener;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.VolantisBuilder;
import com.valdanor.pinduoduo.volantis.VolantisManager;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.patch.VolantisKenitPatchHandler;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.biztools.image.FileUris;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.UpgradeEventHandler;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.util.AbUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class UpgradeInitTask implements AppCreateCallback {

    /**
     * All steps run in order on the single background thread started by onAppCreate; context is
     * the application context, captured by every anonymous callback below.
     */
    private void initUpgrade(final Context context) {
        // The anonymous DownloadEnvironment answers policy questions with fixed values, except for
        // DNS, HTTP client, network state and context.
        DownloadManager.setStrategy(new DownloadEnvironment() {
            @Override
            public boolean isHostSupportCDN(String url) {
                return false;
            }

            @Override
            public boolean isAllowedDownloadAfterPauseAll(String irisId) {
                return false;
            }

            @Override
            public boolean isAllowedUseTopPriority(String irisId) {
                return true;
            }

            @Override
            public DnsResolver2 getDns() {
                // Returns a new wrapper on each call while AbUtils.isIrisDnsEnabled() is true, and
                // null otherwise; each wrapper owns its own HttpDnsResolver and passes resolve
                // straight to its lookup.
                return AbUtils.isIrisDnsEnabled() ? new DnsResolver2() {
                    private final HttpDnsResolver dnsResolver = new HttpDnsResolver();
                    @Override
                    public List<InetAddress> resolve(String hostname) throws UnknownHostException {
                        return dnsResolver.lookup(hostname);
                    }
                } : null;
            }

            @Override
            public OkHttpClient getHttpClient() {

                // A new client is built on every call, using HttpDnsResolver for name lookup and
                // allowing HTTP/1.1 as its only protocol.
                return new OkHttpClient.Builder().
                        dns(new HttpDnsResolver()).
                        protocols(Collections.singletonList(Protocol.HTTP_1_1)).build();
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public boolean isNetworkAvailable() {
                // Only a mobile-data connection counts as available here.
                return NetworkUtils.isMobileConnected(NewBaseApplication.getContext());
            }

            @Override
            public IrisConfigManager.IrisConfig getConfig() {
                return null;
            }

            @Override
            public boolean isNetworkReady() {
                return Foundation.getInstance().getAppTools().isNetworkReady();
            }
        });

        IrisDownloadService.getInstance().setCallerManagerClass(DownloadManager.class);

        // Only onEvent and onStart do work; onResult and onPatchAction are left empty.
        PatchListener patchListener = new PatchListener() {
            @Override
            public void onResult(PatchUpgradeInfo target) {
            }

            @Override
            public void onEvent(String checkPoint, long value) {
                Logger.i("Acme.UpgradeInitTask", "onPatchDownload");
                // The checkPoint string is passed to KenitHelper unchanged, and the long value is
                // not used.
                KenitHelper.handlePatchDownload(context, checkPoint);
            }

            @Override
            public void onStart() {
                // Rollback handling is posted to the IO pool, so onStart returns without waiting
                // for it.
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UpgradeInitTask#onRollBackPatch",
                        new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("Acme.UpgradeInitTask", "onRollBackPatch");
                                KenitHelper.handleRollBackPatch(context);
                            }
                        });


            }

            @Override
            public void onPatchAction(PatchAction patchAction) {

            }
        };


        // Patch slot 0 gets the VolantisKenitPatchHandler with patchListener. Slot 3 gets EfixHandler
        // with no listener.
        VolantisManager volantisManager = VolantisManager.getInstance(context).init(
                (new VolantisBuilder())
                        .setUpgradeCallbacks(AppUpgradeServiceImpl.getInstance(context),
                                (event, appUpgradeInfo, upgradeUiInfo) -> UpgradeInitTask.this.onUpgradeEvent(event, appUpgradeInfo, upgradeUiInfo),
                                (new UpgradeDialogOptions()).setBannerColor(R.drawable.upgrade_logo).setButtonColor(R.drawable.selector_bg_blue),
                                createUpgradeListener())
                        .registerPatch(0, VolantisKenitPatchHandler.getInstance(context), patchListener, null)
                        .registerPatch(3, EfixHandler.getInstance(context), null, null));

        // option ends up as {"custom_dims": {"tag": "<profile tag>"}}.
        HashMap<String, Object> option = new HashMap<>();
        HashMap<String, String> tag = new HashMap<>();

        // String.valueOf turns a null tag into the text "null" rather than leaving the entry
        // empty.
        SafeCalls.put(tag,"tag", String.valueOf(AppSession.getInstance().getProfile().getTag()));
        SafeCalls.put(option, "custom_dims", tag);
        // The extra params are set before checkPatchUpgrade, so that check can carry the tag.
        volantisManager.updateExtraParams(option);
        volantisManager.checkPatchUpgrade();
        volantisManager.disableUpgrade();
    }

    private ApkInstaller createUpgradeListener() {
        return new ApkInstaller() {
            @Override
            public void startInstall(Context context, Intent intent, String filePath, File apkFile, boolean silently) {
                // All install details, including the silently flag, are left to
                // FileUris.setImageDataAndType.
                FileUris.setImageDataAndType(context, intent, filePath, apkFile, silently);
            }
        };
    }

    /**
     * The parameter names do not match the form keys: upgradeTag goes to "type", type goes to
     * "event_type", and "popup_key" comes from the static UpgradeEventHandler.upgradeTag.
     */
    private void reportUpgradeCallback(String version, String upgradeTag, String type){
        HashMap<String, String> params = new HashMap<>();
        SafeCalls.safePut(params, "popup_key",UpgradeEventHandler.upgradeTag);
        SafeCalls.safePut(params, "upgrade_version", version);
        SafeCalls.safePut(params, "type", upgradeTag);
        SafeCalls.safePut(params, "event_type", type);
        // Posts the four fields as a form; the second argument is null.
        RequestUtil.postForm("/api/orion/ac/station/popup/app_upgrade_callback", null, params, new JsonCallback(){
            public void handleSuccess(int statusCode, StationBaseHttpEntity result) {
                super.onSuccess(statusCode, result);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                super.onFailure(statusCode, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, Object result) {
                // The cast expects the result to be a StationBaseHttpEntity; handleSuccess then
                // passes it on to JsonCallback's own onSuccess.
                handleSuccess(statusCode, (StationBaseHttpEntity) result);
            }
        });
    }

    /**
     * Every event is logged and forwarded to UpgradeEventHandler first; the checks below act only
     * when appUpgradeInfo is not null.
     */
    private boolean onUpgradeEvent(int event, AppUpgradeInfo appUpgradeInfo, Map upgradeUiInfo) {
        PLog.i("Acme.UpgradeInitTask", "UpgradeShow hotfix event=%s,appUpgradeInfo=%s", event, appUpgradeInfo == null ? "null" : appUpgradeInfo.toString());
        UpgradeEventHandler.getInstance().onUpgradeEvent(event, appUpgradeInfo);
        if(event==1 && appUpgradeInfo!=null) {
            UpgradeEventHandler.isChecking = true;
        }
        if(event==2 && appUpgradeInfo!=null) {
            UpgradeEventHandler.getInstance();
            PLog.i("Acme.UpgradeInitTask", "UpgradeShow isfore:" + UpgradeEventHandler.isDownloading);
            UpgradeEventHandler.getInstance();
            // Event 2 overwrites upgradeType from the isDownloading flag: true gives "Force",
            // false gives "Normal".
            appUpgradeInfo.upgradeType = UpgradeEventHandler.isDownloading ? "Force" : "Normal";
        }

        if((event==2 || event == 3) && appUpgradeInfo!=null) {
            boolean isForce = SafeCalls.stringEquals("Force", appUpgradeInfo.upgradeType);
            // Example: event 2 while isDownloading is true reports type "20" and event_type "0";
            // event 3 with upgradeType "Normal" reports type "10" and event_type "10".
            reportUpgradeCallback(appUpgradeInfo.version, isForce ? "20":"10", event==2?"0":"10");
        }
        // Returns false on every path.
        return false;
    }

    @Override
    public void onAppCreate(Application application) {
        // initUpgrade runs on the IO pool, so onAppCreate returns at once and upgrade setup
        // finishes later.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UpgradeInitTask#init",
                new Runnable() {
            @Override
            public void run() {
                initUpgrade(application.getApplicationContext());
            }
        });
    }
}
