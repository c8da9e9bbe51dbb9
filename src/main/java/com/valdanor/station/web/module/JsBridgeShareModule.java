/*
 * Shares text, images or web page links from a page into WeChat through the WeChat OpenSDK.
 * wxShare parses the JSON source, rejects PDA devices and devices without WeChat, then picks the
 * share form from params.type. An image arrives either as a URL, which Glide loads on a UI-thread
 * task, or as a base64 data string decoded in place; both paths end in shareBitmap. shareBitmap
 * JPEG-compresses a full image and a thumbnail under fixed byte limits. Results go back through
 * the JsApiCallback, and load or decode failures are also sent as custom reports by errorReport.
 */
package com.valdanor.station.web.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import xmg.mobilebase.common.base.info.BaseInfoProvider;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.ImageTarget;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiContext;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信分享模块
 */
public class JsBridgeShareModule implements JsApiModule {
    public static final String TAG = "Module_wxShare";
    /**
     * Byte cap for the full shared image: 400 * 1024 = 409,600 bytes, enforced by
     * compressImageBySize.
     */
    private static final int SHARE_IMG_SIZE_LIMIT = 400 * 1024;
    /**
     * Byte cap for thumbnails, 32 * 1024 = 32,768 bytes, used for both image shares and the web
     * page preview.
     */
    private static final int SHARE_THUMB_SIZE_LIMIT = 32 * 1024;
    /**
     * Values of params.imageType. optInt turns a missing key into 0, so a request without
     * imageType is treated as a URL.
     */
    private static final int IMAGE_TYPE_URL = 0;
    private static final int IMAGE_TYPE_BASE64 = 1;
    /**
     * Set by setContext. The one-argument bridge entry reads its activity, so setContext must run
     * before any call from JavaScript.
     */
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    /**
     * Entry called from JavaScript. It logs the raw request and delegates with the current
     * activity as the context.
     */
    @JsInterface
    public void wxShare(String source, JsApiCallback callback) {
        PLog.i("Module_wxShare", source + "");
        wxShare(source, callback, mJsApiContext.activity);
    }

    /**
     * Each call creates and registers a fresh IWXAPI with the configured app id. Every validation
     * failure answers false with code -1 and a short reason, and nothing is sent to WeChat.
     */
    public void wxShare(String source, JsApiCallback callback, Context context) {

        if (AppInfo.isPda()) {
            callback.onResult(new JsApiReponse<>(false, -1, "pda not support share", null));
            return;
        }

        // The application context is passed so the API object does not hold the activity. The true
        // argument asks the SDK to check the app signature.
        final IWXAPI mWxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), AppConfig.getAppId(), true);
        mWxApi.registerApp(AppConfig.getAppId());
        if (!mWxApi.isWXAppInstalled()) {
            Logger.i(TAG, "Wechat not installed");
            callback.onResult(new JsApiReponse<>(false, -1, "wechat not installed", null));
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(source);

            //params Json
            JSONObject params = jsonObject.optJSONObject("params");
            if (params == null) {
                callback.onResult(new JsApiReponse<>(false, -1, "params error", null));
                return;
            }

            // type selects the form: 1 text, 2 image, 3 web page. A missing type reads as 0 and is
            // rejected.
            int type = params.optInt("type");
            if (type != 1 && type != 2 && type != 3) {
                callback.onResult(new JsApiReponse<>(false, -1, "type error", null));
                return;
            }

            // scene is copied unchanged into SendMessageToWX.Req.scene. When it is missing it
            // defaults to 0, the SDK's chat-session scene.
            int scene = params.optInt("scene", 0);
            if (type == 1) {
                //文本分享
                String text = params.optString("text");
                if (TextUtils.isEmpty(text)) {
                    callback.onResult(new JsApiReponse<>(false, -1, "text error", null));
                    return;
                }
                shareTxtToWx(mWxApi, context, text, scene, callback);
            } else if (type == 2) {
                //图片分享
                String image = params.optString("image");
                if (TextUtils.isEmpty(image)) {
                    callback.onResult(new JsApiReponse<>(false, -1, "image error", null));
                    return;
                }
                int imageType = params.optInt("imageType");
                if (imageType == IMAGE_TYPE_URL) {
                    //图片为url
                    shareImgToWx(mWxApi, context, image, scene, callback);
                } else if (imageType == IMAGE_TYPE_BASE64) {
                    //图片为base64
                    Bitmap bitmap;
                    try {
                        // Expects a data URI such as "data:image/png;base64,AAAA" and takes the
                        // second comma-separated piece as the payload. Input with no comma throws
                        // on index 1, and the catch below answers "bitmap error".
                        String img = image.split(",")[1];
                        byte[] bytes = Base64.decode(img, Base64.DEFAULT);
                        // decodeByteArray returns null for bytes that are not an image, and
                        // shareBitmap then answers "bitmap error".
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        shareBitmap(bitmap, mWxApi, scene, callback);
                    } catch (Exception e) {
                        // The literal "base64" goes into the report's url field, because there is
                        // no URL to record.
                        errorReport(Log.getStackTraceString(e), "base64");
                        callback.onResult(new JsApiReponse<>(false, -1, "bitmap error", null));
                    }
                }
            } else {
                //图文分享
                String url = params.optString("webPageUrl");
                if (TextUtils.isEmpty(url)) {
                    callback.onResult(new JsApiReponse<>(false, -1, "url error", null));
                    return;
                }
                shareUrlToWx(mWxApi, context, url, scene, callback, params);
            }

        } catch (JSONException e) {
            // Only JSON parse errors are caught here. The source must be a JSON object that holds
            // a "params" object.
            Logger.e(TAG, e);
            callback.onResult(new JsApiReponse<>(false, -1, "json parse error", null));
        }
    }

    /**
     * 文字分享
     */
    private void shareTxtToWx(IWXAPI wechat, Context activity, String text, int scene, JsApiCallback callback) {
        // 初始化 WXTextObject 对象
        WXTextObject textObj = new WXTextObject();
        // The same string becomes both the text object and the message description. Success is
        // reported right after sendReq, without waiting for a reply from WeChat.
        textObj.text = text;
        //用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the current local time as a string, so each request carries a
        // distinct value.
        req.transaction = String.valueOf(TimeStamp.getRealLocalTimeV2());
        req.message = msg;
        req.scene = scene;
        wechat.sendReq(req);
        callback.onResult(new JsApiReponse<>(true, 0, "", null));
    }

    /**
     * 图片分享
     */
    private void shareImgToWx(IWXAPI wechat, Context activity, String image, int scene, JsApiCallback callback) {
        // Loading is asynchronous, and shareBitmap runs when Glide delivers or fails. A null
        // bitmap there becomes "bitmap error".
        urlToBitmap(image, activity, new ResultCallback<Bitmap>() {
            @Override
            public void accept(Bitmap resource) {
                shareBitmap(resource, wechat, scene, callback);
            }
        });
    }

    /**
     * 分享链接
     *
     * @param url      链接
     */
    @Deprecated
    private void shareUrlToWx(IWXAPI wechat, Context activity, String url, int scene,
                              JsApiCallback callback, JSONObject params) {
        // Missing image, title or description default to empty strings. An empty image makes
        // urlToBitmap deliver null at once, so the page is shared without a thumbnail instead of
        // failing.
        String image = params.optString("image", "");
        String title = params.optString("title", "");
        String description = params.optString("description", "");
        urlToBitmap(image, activity, new ResultCallback<Bitmap>() {
            @Override
            public void accept(Bitmap resource) {
                // 初始化一个WXWebpageObject对象
                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = url;

                // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage(webpageObject);
                msg.title = title;
                msg.description = description;

                //分享缩略图
                if (resource != null && !resource.isRecycled()) {
                    // The thumbnail is capped at 32 KB. With the AB flag on, the compression also
                    // recycles the loaded bitmap, so the bitmap must not be used after this line.
                    msg.thumbData = compressImageBySize(resource, SHARE_THUMB_SIZE_LIMIT, AbTest.isTrue("ab_share_wx_image_opt_5060", true));
                }

                //构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(TimeStamp.getRealLocalTimeV2());
                req.message = msg;
                req.scene = scene;

                //调用api接口，发送数据到微信
                wechat.sendReq(req);
                JsApiReponse<Object> reponse = new JsApiReponse<>(true, 0, "", null);
                callback.onResult(reponse);
            }
        });
    }

    /**
     * Builds an image message from a loaded bitmap; a null or recycled bitmap is answered with
     * "bitmap error" and nothing is sent. With the AB flag off, the bitmap is also handed to the
     * WXImageObject constructor, but imageData is set in both cases. The full image is compressed
     * first with recycling off, then the thumbnail. With the flag on, the thumbnail pass recycles
     * the bitmap, so reversing the order would leave nothing to encode.
     */
    private void shareBitmap(Bitmap resource, IWXAPI wechat, int scene, JsApiCallback callback) {
        if (resource == null || resource.isRecycled()) {
            JsApiReponse reponse = new JsApiReponse<>(false, -1, "bitmap error", null);
            callback.onResult(reponse);
            return;
        }

        // 初始化一个WXImageObject对象
        WXImageObject imgObj = AbTest.isTrue("ab_share_wx_image_opt_5060", true) ? new WXImageObject() : new WXImageObject(resource);
        //分享大图
        imgObj.imageData = compressImageBySize(resource, SHARE_IMG_SIZE_LIMIT, false);
        // 用一个WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        //分享缩略图
        msg.thumbData = compressImageBySize(resource, SHARE_THUMB_SIZE_LIMIT, AbTest.isTrue("ab_share_wx_image_opt_5060", true));
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(TimeStamp.getRealLocalTimeV2());
        req.message = msg;
        req.scene = scene;

        //调用api接口，发送数据到微信
        wechat.sendReq(req);
        JsApiReponse reponse = new JsApiReponse<>(true, 0, "", null);
        callback.onResult(reponse);
    }

    /**
     * Encodes as JPEG at quality 100, then lowers quality in steps of 5 until the bytes fit
     * imgSizeLimit or quality reaches 0, which is at most 21 encodings. The last attempt is
     * returned even if it is still over the limit. Example: if quality 100 gives 500 KB against
     * the 400 KB cap, it retries at 95, 90 and so on, and stops at the first that fits. A null or
     * recycled bitmap returns null. When recycleBitmap is true, the bitmap is recycled after
     * encoding.
     */
    private static byte[] compressImageBySize(Bitmap resource, long imgSizeLimit, boolean recycleBitmap) {
        byte[] data = null;
        if (null != resource && !resource.isRecycled()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int options = 100;
            resource.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            while (options > 0 && baos.toByteArray().length > imgSizeLimit) {
                // reset discards the previous attempt, so each length check measures only the
                // newest encoding.
                baos.reset();
                options -= 5;
                resource.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }
            if (recycleBitmap && !resource.isRecycled()) {
                resource.recycle();
            }
            data = baos.toByteArray();
        } else {
            Logger.e(TAG, "compressImageBySize, bitmap is already recycled!");
        }
        return data;
    }

    /**
     * Delivers the loaded bitmap or null to callback. An empty URL or a null context delivers null
     * right away on the caller's thread. Otherwise the Glide request is started from a UI-thread
     * task through ThreadPool, and the result arrives in the ImageTarget.
     */
    private void urlToBitmap(String url, Context activity, final ResultCallback<Bitmap> callback) {
        if (TextUtils.isEmpty(url) || activity == null) {
            callback.accept(null);
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "JsBridgeShareModule#urlToBitmap", new Runnable() {
            @Override
            public void run() {
                try {
                    // The RESULT disk strategy caches the decoded and transformed image, not the
                    // source bytes.
                    GlideUtils.with(activity).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).into(new ImageTarget() {

                        @Override
                        public void onResourceReady(Object t) {
                            Bitmap bitmap = (Bitmap) t;
                            // A null or recycled resource is logged with its URL and turned into
                            // null for the caller.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                callback.accept(bitmap);
                            } else {
                                Logger.e(TAG, "[getBigImage] resource isRecycled, url=" + url);
                                callback.accept(null);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed load is reported with the marker "onLoadFailed" and the URL
                            // before null is delivered.
                            errorReport("onLoadFailed", url);
                            callback.accept(null);
                        }
                    });
                } catch (Throwable e) {
                    // An exception thrown while starting the load is logged and reported with its
                    // stack trace, and the caller receives null.
                    Logger.e(TAG, e);
                    errorReport(Log.getStackTraceString(e), url);
                    callback.accept(null);
                }
            }
        });
    }

    /**
     * Sends a custom report under the fixed id 90232. The tags carry the event name. The extras
     * carry the build name, internal number, error text and URL, each added through
     * NullSafeOps.safeMapPut.
     */
    private static void errorReport(String error, String url) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "station_share_error");

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "version", AppInfo.getBuildName());
        NullSafeOps.safeMapPut(params, "internal_no", "" + BaseInfoProvider.get().getInternalNo());
        NullSafeOps.safeMapPut(params, "error_msg", error);
        NullSafeOps.safeMapPut(params, "url", url);
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setExtras(params)
                .setTags(tags)
                .setReportId(90232L)
                .build();
        ReportManager.getInstance().report(customReport);
    }


}
