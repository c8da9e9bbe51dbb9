/*
 * Reads remote switches and experiment flags when the singleton is built and pushes them into the
 * image loader's shared ForkOptions object, registering itself there as the URL provider. The
 * constructor runs initialize once, on the first getInstance call. Inside it, debugMode is set
 * first because several options are forced on when it is true. Some values (dontUsePdic,
 * ipv4DowngradeLevel, draw-with-doFrame) are cached and only change when their load or apply
 * method is called again. The other is* checks read their switch on every call.
 */
package com.valdanor.pinduoduo.glide.config;

import android.content.Context;

import com.melvetor.android.common.build.AppBuildConfig;
import com.bumptech.glide.fork.ForkOptions;
import com.bumptech.glide.fork.UrlProvider;
import com.bumptech.glide.load.callback.StringCallback;
import com.bumptech.glide.manager.ConnectivityMonitor;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.TencentYunImageUrlBuilder;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.monitor.CustomConnectivityMonitor;

import java.util.Map;

public class ImageFlowControl implements UrlProvider {
    private static ImageFlowControl instance;
    private boolean flowControlled = false;
    private boolean debugMode = false;
    private boolean closeDecode = false;
    private boolean dontUsePdic = false;
    private int retryCount = 0;
    private int ipv4DowngradeLevel = 0;


    private ImageFlowControl() {
        initialize();
    }

    /**
     * The JVM initializes this holder class on first access and does so only once, so the
     * constructor and its initialize call run a single time, lazily and under the
     * class-initialization lock.
     */
    private static class SingletonHolder {
        static ImageFlowControl instance = new ImageFlowControl();
    }

    /**
     * Both branches return the same holder-created object; the static field only keeps a reference
     * to it after the first call.
     */
    public static ImageFlowControl getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    private void initialize() {
        // Must come before the option setters below, since decode-first-frame and stop-gif are
        // OR-ed with it and would read a stale false otherwise.
        debugMode = AppBuildConfig.isBeta || BusinessProxy.isSwitchOn();
        // After this, the loader calls back into buildUrl, getHeaders, isDebug and
        // buildConnectivityMonitor on this object.
        ForkOptions.getInstance().setUrlProvider(this);
        // "init" is only a label written to the log as the opportunity; the same appliers can be
        // rerun later with another label.
        applyDiskCacheClose("init");
        applyBitmapRecycleFlag("init");
        loadDontUsePdic();
        ForkOptions.getInstance().setFixAnimatedImage(BusinessProxy.getBooleanConfig("ab_fix_animated_image", false));
        ForkOptions.getInstance().setSystemWebpDecodeEnabled(BusinessProxy.getBooleanConfig("ab_enable_system_decode_webp_723", false));
        ForkOptions.getInstance().setDecodeFirstFrame(BusinessProxy.getBooleanConfig("ab_decode_first_frame_721", false) || debugMode);
        ForkOptions.getInstance().setFixSwapBuffersCrash(AbTest.isTrue("ab_fix_swap_buffers_crash", false));
        ForkOptions.getInstance().setEngineBuildsUrl(AbTest.isTrue("ab_optimize_main_thread_cost", false));
        ForkOptions.getInstance().stopGifEnabled = AbTest.isTrue("ab_enable_stop_gif", false) || debugMode;
        applyDrawImageWithDoFrame();
        loadIpv4DowngradeLevel();
    }

    private void applyDiskCacheClose(String opportunity) {
        boolean closeDiskCache = ConfigUtils.isFlowControlOn("ab_image_close_disk_cache_6180", false);
        Logger.i("Image.FlowControl", "opportunity:" + opportunity + ", isClose:" + closeDiskCache + ", abKey:ab_image_close_disk_cache_6180");
        ForkOptions.getInstance().setDiskCacheClosed(closeDiskCache);
    }

    public boolean isFlowControlled() {
        return flowControlled;
    }

    @Override
    public boolean isDebug() {
        return debugMode;
    }

    @Override
    public ConnectivityMonitor buildConnectivityMonitor(Context context, ConnectivityMonitor.ConnectivityListener listener) {
        return new CustomConnectivityMonitor(context, listener);
    }

    /**
     * Runs the URL through the cloud processing builder and then the pdic rewrite, and stores the
     * result both on the model and on the request. A second call with the same request therefore
     * returns early without calling either builder again.
     */
    @Override
    public String buildUrl(String url, StringCallback.LoadKey request, StringCallback model) {
        // A URL already built for this request is reused as is
        if (request.builtUrl != null) {
            return request.builtUrl;
        }
        String processUrl = TencentYunImageUrlBuilder.buildProcessedImageUrl(url, request, model.pageSn);
        String pdicUrl = GlideUtils.tryToModifyUrlToPdic(processUrl, model.pageSn);
        model.url = pdicUrl;
        request.builtUrl = pdicUrl;
        return pdicUrl;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        return BusinessProxy.getHeaders(context);
    }

    /**
     * The parsed level is cached in the field, so a config change is seen only after this is
     * called again; the string default "0" gives level 0.
     */
    public void loadIpv4DowngradeLevel() {
        ipv4DowngradeLevel = NumberUtils2.parseInt(BusinessProxy.getStringConfig("ab_image_downgrade_ipv4_7710", "0"));
    }

    public int getIpv4DowngradeLevel() {
        return ipv4DowngradeLevel;
    }

    public void applyDrawImageWithDoFrame() {
        // The config arrives as a string and is parsed to an int before being handed to
        // ForkOptions; absent config means 0.
        int drawWithDoFrame = NumberUtils2.parseInt(BusinessProxy.getStringConfig("ab_draw_image_with_do_frame", "0"));
        ForkOptions.getInstance().setDrawWithDoFrame(drawWithDoFrame);
    }

    public void applyBitmapRecycleFlag(String opportunity) {
        boolean isClose = AbTest.isTrue("ab_image_is_close_bitmap_recycle_7590", false);
        Logger.i("Image.FlowControl", "opportunity:" + opportunity + ", isClose:" + isClose + ", abKey:ab_image_is_close_bitmap_recycle_7590");
        ForkOptions.getInstance().setBitmapRecycleClosed(isClose);
    }

    public void loadDontUsePdic() {
        dontUsePdic = BusinessProxy.getBooleanConfig("ab_image_dont_use_pdic", false);
    }

    public boolean isDontUsePdic() {
        return dontUsePdic;
    }

    /**
     * Unlike ipv4DowngradeLevel, this switch is read fresh on every call.
     */
    public boolean isForceDowngradeIpv4() {
        return ConfigUtils.isFlowControlOn("ab_image_force_downgrade_ipv4_5760", false);
    }

    public boolean isPmmErrorLoadFailed() {
        return ConfigUtils.isFlowControlOn("ab_image_pmm_error_load_failed_6440", false) || debugMode;
    }

    public boolean isPageCloseClearMemory() {
        return ConfigUtils.isFlowControlOn("ab_image_page_close_clear_memory_6550", false) || debugMode;

    }

    /**
     * Logs its result on every call, so frequent callers produce one log line each.
     */
    public boolean isCloseOkHttpH2() {
        boolean ret = ConfigUtils.isFlowControlOn("ab_image_close_okhttp_h2_6240", false);
        Logger.i("Image.FlowControl", "isCloseOkHttpH2:" + ret + ", abKey:ab_image_close_okhttp_h2_6240");
        return ret;
    }

    public boolean isCloseDecode() {
        return closeDecode;
    }
}
