/*
 * Shares a webpage link to WeChat with an optional thumbnail loaded from a URL and reports the
 * outcome through ShareCallback. shareWebpageToWx rejects PDA devices and devices without WeChat,
 * then loads the icon with Glide on the UI thread. The bitmap, or null, goes to sendWebpage, which
 * builds the request, compresses the thumbnail toward 32 KiB and sends it. Depending on an AbTest
 * flag, the send runs on an IO thread with the result posted back to the UI thread, or runs in
 * place. Icon load failures are reported through ReportManager, and the share goes on without a
 * thumbnail.
 */
package com.valdanor.station.biztools.utils.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.BitmapTarget;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.R;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.report.ReportManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class WxShareHelper {
    /**
     * success tells whether the request was handed to WeChat. data carries a user-facing message
     * for the PDA and not-installed failures, and detail carries a short English status.
     */
    public interface ShareCallback {
        void onShareResult(boolean success, String data, String detail);
    }

    public static void shareWebpageToWx(ShareCallback shareCallback, Context context, String url, int scene, String iconUrl,
                                        String title, String desc) {
        if (EfixPatchProxy.proxyWithArgs(new Object[]{shareCallback, context, url, scene, iconUrl, title, desc}, null, 378).intercepted) {
            return;
        }
        // The try covers only work done before this method returns. The icon load and the send run
        // later in callbacks, so their exceptions are not caught here, except when an empty icon
        // URL makes the callback run at once.
        try {
            //PDA不支持分享到微信
            if (AppInfo.isPda()) {
                Logger.i("WxShareUtil", "pda abort Wechat share");
                if (shareCallback != null) {
                    shareCallback.onShareResult(false, ResourceStrings.getStringFromProvider(R.string.station_wx_share_pda_un_support), "pda share error");
                }
                return;
            }
            // The API object is created with the application context and registered under the
            // configured app id before the installed check; the callbacks below capture it.
            IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), AppConfig.getWxAppId(), true);
            api.registerApp(AppConfig.getWxAppId());
            if (!api.isWXAppInstalled()) {
                Logger.i("WxShareUtil", "Wechat not installed");
                if (shareCallback != null) {
                    shareCallback.onShareResult(false, ResourceStrings.getStringFromProvider(R.string.station_wx_share_not_install), "ex not install");
                }
                return;
            }
            loadBitmapFromUrl(iconUrl, context, new ResultCallback() {
                @Override
                public void accept(Object data) {
                    // The callback is raw, so the object is cast; null means no icon and leads to
                    // a share without a thumbnail.
                    onBitmapLoaded((Bitmap) data);
                }

                public void onBitmapLoaded(Bitmap bitmap) {
                    if (EfixPatchProxy.proxyWithArg(bitmap, this, 375).intercepted) {
                        return;
                    }
                    // With this AbTest flag on, sending moves off the thread that delivered the
                    // bitmap, which for a Glide load is the UI thread, and the callback is posted
                    // back to the UI thread.
                    boolean isOpt = AbTest.isTrue("ab_station_wxshare_anr_fix_53100", true);
                    if (isOpt) {
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "WxShareUtil#sendReq", new Runnable() {
                            @Override
                            public void run() {
                                if (EfixPatchProxy.proxyWithoutArgs(this, 371).intercepted) {
                                    return;
                                }
                                final boolean done = sendWebpage(api, bitmap, url, scene, title, desc);
                                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "WxShareUtil#shareDone", new Runnable() {
                                    @Override
                                    public void run() {
                                        if (EfixPatchProxy.proxyWithoutArgs(this, 372).intercepted) {
                                            return;
                                        }
                                        if (shareCallback != null) {
                                            // In this branch data is null, and success comes from
                                            // sendWebpage.
                                            shareCallback.onShareResult(done, null, done ? "share success" : "share error");
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Here the send and the callback run on the thread that delivered the
                        // bitmap; success passes an empty string as data rather than null.
                        boolean shareResult = sendWebpage(api, bitmap, url, scene, title, desc);
                        if (shareResult) {
                            Logger.i("WxShareUtil", "wx share success");
                            if (shareCallback != null) {
                                shareCallback.onShareResult(true, "", "share success");
                            }
                        } else if (shareCallback != null) {
                            shareCallback.onShareResult(false, null, "share error");
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.e("WxShareUtil", e);
            if (shareCallback != null) {
                shareCallback.onShareResult(false, null, "share error");
            }
        }
    }

    /**
     * Returns the proxy's result when the call is intercepted. Otherwise it builds a webpage
     * message and returns true once sendReq returns without throwing; any exception is logged and
     * yields false.
     */
    private static boolean sendWebpage(IWXAPI api, Bitmap bitmap, String url, int scene, String title, String desc) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArgs(new Object[]{api, bitmap, url, scene, title, desc}, null, 381);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }

        try {
            WXWebpageObject pageObject = new WXWebpageObject();
            pageObject.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(pageObject);
            msg.title = title;
            msg.description = desc;
            // Skips the thumbnail for a null or recycled bitmap. The AbTest flag decides whether
            // compressBitmap recycles the bitmap after use.
            if (null != bitmap && !bitmap.isRecycled()) {
                boolean compress = AbTest.isTrue("ab_share_wx_image_opt_5240", true);
                msg.thumbData = compressBitmap(bitmap, 32 * 1024, compress);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current local time, as a string, identifies the request.
            req.transaction = String.valueOf(TimeStamp.getRealLocalTimeV2());
            req.message = msg;
            req.scene = scene;
            api.sendReq(req);
            return true;
        } catch (Exception e) {
            Logger.e("WxShareUtil", e);
            return false;
        }
    }

    /**
     * Returns null for a null or recycled bitmap. Otherwise it encodes as JPEG at quality 100 and,
     * while the output is above maxSize, re-encodes 5 points lower. With maxSize 32768, outputs of
     * 80000, 50000 and 30000 bytes at qualities 100, 95 and 90 stop at 90. At quality 0 the loop
     * stops even if the output is still too large, so the result can exceed maxSize.
     */
    private static byte[] compressBitmap(Bitmap bitmap, long maxSize, boolean autoRecycle) {
        if (null == bitmap || bitmap.isRecycled()) {
            Logger.e("WxShareUtil", "compressImageBySize, bitmap is already recycled!");
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, out);
        // Each pass resets the stream so that only the latest encoding is measured; at most 21
        // encodings happen, from quality 100 down to 0.
        while (out.toByteArray().length > maxSize) {
            if (options <= 0) {
                break;
            }
            out.reset();
            options -= 5;
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, out);
        }
        // After recycling, the caller's bitmap can no longer be drawn or encoded.
        if (autoRecycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return out.toByteArray();
    }

    /**
     * An empty URL or a null context answers null at once on the calling thread. Otherwise the
     * load starts on the UI thread, and each handler below (failure, ready resource, thrown error)
     * calls the callback, passing null unless the bitmap is usable.
     */
    private static void loadBitmapFromUrl(final String url, final Context context, final ResultCallback<Bitmap> callback) {
        if (TextUtils.isEmpty(url) || null == context) {
            callback.accept(null);
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "JsBridgeShareModule#urlToBitmap", new Runnable() {
            @Override
            public void run() {
                try {
                    // DiskCacheStrategy.RESULT caches the transformed bitmap on disk rather than
                    // the source data.
                    GlideUtils.with(context).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new BitmapTarget() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    reportShareError("onLoadFailed", url);
                                    callback.accept(null);
                                }

                                @Override
                                public void onResourceReady(Object resource) {
                                    deliverBitmap((Bitmap) resource);
                                }

                                public void deliverBitmap(Bitmap resource) {
                                    if (null == resource || resource.isRecycled()) {
                                        Logger.e("WxShareUtil", "[getBigImage] resource isRecycled, url=" + url);
                                        callback.accept(null);
                                    } else {
                                        callback.accept(resource);
                                    }
                                }
                            });
                } catch (Throwable t) {
                    Logger.e("WxShareUtil", t);
                    reportShareError(Log.getStackTraceString(t), url);
                    callback.accept(null);
                }
            }
        });
    }

    /**
     * Sends a custom report tagged station_share_error, under report id 90232, carrying the build
     * name, internal number, error text and URL.
     */
    private static void reportShareError(String errorMsg, String url) {
        Map<String, String> tag = new HashMap<>();
        NullSafeOps.safeMapPut(tag, "event", "station_share_error");

        Map<String, String> extra = new HashMap<>();
        NullSafeOps.safeMapPut(extra, "version", AppInfo.getBuildName());
        NullSafeOps.safeMapPut(extra, "internal_no", "" + Foundation.getInstance().getAppTools().getInternalNo());
        NullSafeOps.safeMapPut(extra, "error_msg", errorMsg);
        NullSafeOps.safeMapPut(extra, "url", url);

        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setExtras(extra)
                .setTags(tag)
                .setReportId(90232L)
                .build();
        ReportManager.getInstance().report(customReport);
    }
}
