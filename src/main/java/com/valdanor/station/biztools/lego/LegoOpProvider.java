/*
 * Builds the table of native operations that Lego scripts call by integer code, and backs those
 * operations with dialogs, pickers, toasts, routing, audio, sharing and app-wide messaging. Each
 * RawBridgeFunction receives the script's arguments as a List: the first item is usually an event
 * name string, and the second is usually a Parser.Node converted to a JSONObject. The constructor
 * stores the activity, the LegoHost and a LegoNotificationReceiver, and the operations read all
 * three when they run. Results go back to the script through their return values, through
 * notifications pushed by the receiver, or through invokeCallback, which evaluates a script
 * Parser.Node with the host's script engine. Every method and callback first asks EfixPatchProxy,
 * and when that reports the call as handled it returns the proxy's result instead of running its
 * own body.
 */
package com.valdanor.station.biztools.lego;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.google.gson.JsonElement;
import com.bigkoo.pickerview.a_2;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.audio2.AudioPlayDelegate;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.StationLegoDialog;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.interfaces.ChatEventListener;
import com.valdanor.station.biztools.utils.ActionHandler;
import com.valdanor.station.biztools.utils.SystemBarUtils;
import com.valdanor.station.biztools.utils.share.WxShareHelper;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.uikit.widgets.SingleTimePickerDialog;
import com.valdanor.station.uikit.widgets.TimeRangeDialog;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.ClipboardUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegoOpProvider {
    /**
     * Set only when the constructor's context is a BaseStationActivity and left null otherwise, so
     * many ops below skip their activity work when it is null.
     */
    private BaseStationActivity activity;
    /**
     * Receives the MessageCenter2 messages that op 4105 registers, and keeps the map from message
     * name to script callback. It is also the channel through which date picker results and
     * dispatchEvent reach the script.
     */
    protected LegoNotificationReceiver eventDispatcher;
    protected LegoHost opHost;

    public LegoOpProvider(Context context, LegoHost host) {
        // When the proxy handles construction, the method returns before assigning anything, and
        // eventDispatcher and opHost stay null.
        if (EfixPatchProxy.invokeTwoArgs(context, host, this, 277).handled) return;
        if (context instanceof BaseStationActivity) {
            activity = (BaseStationActivity) context;
        }
        eventDispatcher = new LegoNotificationReceiver(host);
        opHost = host;
    }

    /**
     * Shows a StationLegoDialog, and the two branches differ only in where the base params come
     * from. With attachToCurrentActivity they come from the caller's map, and a null map becomes
     * an empty one. Otherwise they come from the page params of a BaseStationActivity context, or
     * are empty for any other context. In both cases a non-empty hostPageSn overrides "page_sn" in
     * the copy. If hostPageSn is empty, the existing "page_sn" entry is read instead; for example,
     * hostPageSn "" with params {page_sn: "A"} gives pageSn "A".
     */
    public static void showLegoDialog(Context context, DialogContentEntity dialogContentEntity, boolean attachToCurrentActivity, Map<String, String> params) {
        if (EfixPatchProxy.invokeStaticFourArgs(context, dialogContentEntity, attachToCurrentActivity ? (byte) 1 : (byte) 0, params, 294).handled) {
            return;
        }
        Logger.i("LegoOpProvider", "showLegoDialog");
        StationLegoDialog stationLegoDialog = new StationLegoDialog(context);
        if (attachToCurrentActivity) {
            // The params are copied before "page_sn" is written, so the caller's map is never
            // changed.
            Map<String, String> temp = new HashMap(params == null ? new HashMap() : params);
            if (dialogContentEntity != null) {
                // The entity is marked not visible before setData hands it to the dialog.
                dialogContentEntity.visible = false;
                String pageSn = dialogContentEntity.hostPageSn;
                if (!TextUtils.isEmpty(pageSn)) {
                    NullSafeOps.safeMapPut(temp, "page_sn", pageSn);
                } else {
                    pageSn = (String) NullSafeOps.safeMapGet(temp, "page_sn");
                }
                stationLegoDialog.setData(dialogContentEntity, temp, pageSn);
            }
        } else {
            Map<String, String> temp;
            if (context instanceof BaseStationActivity) {
                temp = new HashMap<>((((BaseStationActivity) context).getPageParams()));
            } else {
                temp = new HashMap<>();
            }
            if (dialogContentEntity != null) {
                dialogContentEntity.visible = false;
                String pageSn = dialogContentEntity.hostPageSn;
                if (!TextUtils.isEmpty(pageSn)) {
                    NullSafeOps.safeMapPut(temp, "page_sn", pageSn);
                } else {
                    pageSn = (String) NullSafeOps.safeMapGet(temp, "page_sn");
                }
                stationLegoDialog.setData(dialogContentEntity, temp, pageSn);
            }
        }

        // The dialog is shown even when dialogContentEntity is null, and in that case setData is
        // never called.
        stationLegoDialog.setDisplayFlags(true, true);
        stationLegoDialog.show();
    }

    /**
     * Forwards only the keys that are present in data. "send_tab_img_dot_visible" goes to
     * onItemChanged with index 1, and "send_not_finish_cnt" goes to onIndexSelected. For example,
     * {"send_not_finish_cnt":3} calls only onIndexSelected(3). A null listener or null data does
     * nothing.
     */
    public static void refreshSendTab(ChatEventListener chatEventListener, JSONObject data) {
        if (EfixPatchProxy.invokeStaticTwoArgs(chatEventListener, data, 296).handled) {
            return;
        }
        if (chatEventListener != null && data != null) {
            if (data.has("send_tab_img_dot_visible")) {
                boolean visible = data.optBoolean("send_tab_img_dot_visible");
                chatEventListener.onItemChanged(1, visible);
            }
            if (data.has("send_not_finish_cnt")) {
                int count = data.optInt("send_not_finish_cnt");
                chatEventListener.onIndexSelected(count);
            }
        }
    }

    /**
     * Returns the bottom bar height in dip. Biz type 2 uses the rural bar dimension alone, and
     * every other type adds the city bar and divider dimensions before ScreenUtil.px2dip converts
     * the sum.
     */
    public static int getTabBarHeight(Context context) {
        PatchResult patchResult = EfixPatchProxy.invokeStaticOneArg(context, 298);
        if (patchResult.handled) {
            return ((Integer) patchResult.result).intValue();
        }
        try {
            int height = 0;
            if (AppSession.getInstance().getUserInfo().getBizType() == 2) {
                height = context.getResources().getDimensionPixelSize(R.dimen.station_rural_bottom_bar_height);
            } else {
                height = context.getResources().getDimensionPixelSize(R.dimen.station_city_bottom_bar_height) + context.getResources().getDimensionPixelSize(R.dimen.station_city_bottom_bar_divider_height);
            }
            return ScreenUtil.px2dip(height);
        } catch (Exception e) {
            PLog.e("LegoOpProvider", e);
        }

        // Reached only when the resource lookup throws, and returns fixed dip values chosen by the
        // same biz type check. That check is outside the try, so an exception from it here
        // propagates to the caller.
        return AppSession.getInstance().getUserInfo().getBizType() == 2 ? 66 : 51;
    }

    /**
     * Backs op 4105. "register" subscribes eventDispatcher to one MessageCenter2 message name and
     * stores its script callback, "unregister" undoes both, and "send" posts a JsonMessage. A
     * second register of the same name replaces the stored callback. Every path that is not
     * handled by the proxy returns true, including unknown event names.
     */
    private Object handleMessageOp(List list, Context context) {
        PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 287);
        if (patchResult.handled) {
            return patchResult.result;
        }
        final String eventName;
        Logger.i("LegoOpProvider", "execute 4105 " + list);
        // The event name is null when the list is empty or its first item is null, and then none
        // of the branches match.
        eventName = (NullSafeOps.safeListSize(list)) > 0 && NullSafeOps.safeListGet(list, 0) != null ? NullSafeOps.safeListGet(list, 0).toString() : null;
        JSONObject arg1JsObj = new JSONObject();
        // The second argument is converted with nodeToJsonValue(..., true). Any callback read from
        // it is stored as it comes out and is later run only if it is a Parser.Node.
        if (NullSafeOps.safeListSize(list) > 1 && NullSafeOps.safeListGet(list, 1) instanceof Parser.Node) {
            arg1JsObj = (JSONObject) ValueConverter.nodeToJsonValue((Parser.Node) NullSafeOps.safeListGet(list, 1), true);
        }
        PLog.i("LegoOpProvider", "arg1JsObj: " + arg1JsObj.toString());
        if (TextUtils.equals("register", eventName)) {
            String name = "";
            if (arg1JsObj.has("name")) {
                name = arg1JsObj.optString("name");
            }
            // An empty name skips the subscription, so a register call without "name" has no
            // effect.
            if (!TextUtils.isEmpty(name) && eventDispatcher != null) {
                MessageCenter2.getInstance().registerReceivers(eventDispatcher, Collections.singletonList(name));
                if (arg1JsObj.has("callback")) {
                    // Without a "callback" key the name is still subscribed, but nothing is stored
                    // for the receiver to call.
                    NullSafeOps.safeHashMapPut(eventDispatcher.getCallbackMap(), name, arg1JsObj.opt("callback"));
                }
            }
        } else if (TextUtils.equals("unregister", eventName)) {
            String name = "";
            if (arg1JsObj.has("name")) {
                name = arg1JsObj.optString("name");
            }
            if (!TextUtils.isEmpty(name) && eventDispatcher != null) {
                MessageCenter2.getInstance().unregisterReceivers(eventDispatcher, Collections.singletonList(name));
                // The callback entry is removed together with the subscription, so a later
                // register starts without a callback.
                eventDispatcher.getCallbackMap().remove(name);
            }
        } else if (TextUtils.equals("send", eventName)) {
            if (!arg1JsObj.has("name")) {
                // A send without "name" returns without posting anything.
                return true;
            }
            String msgName = arg1JsObj.optString("name");
            PLog.i("LegoOpProvider", "send msg: " + msgName);
            JSONObject payload = new JSONObject();
            if (arg1JsObj.has("payload")) {
                // optJSONObject returns null when "payload" is present but is not an object, which
                // leads to the null case described below.
                payload = arg1JsObj.optJSONObject("payload");
            } else {
                PLog.w("LegoOpProvider", "do not have payload");
            }
            JsonMessage jsonMessage = new JsonMessage(msgName);
            // When the flag is on, which is the default, the payload becomes the message data
            // itself, and a null payload leaves it unset. When off, it is nested under a "payload"
            // key instead, so receivers see a different shape depending on the flag.
            if (AbTest.isTrue("ab_fix_lego_payload_50600", true)) {
                if (null != payload) {
                    jsonMessage.data = payload;
                }
            } else {
                jsonMessage.put("payload", payload);
            }
            MessageCenter2.getInstance().sendMessage(jsonMessage);
        }
        return true;
    }

    /**
     * Pushes a notification to the script through the receiver, which must have been created by
     * the constructor.
     */
    public void dispatchEvent(String topic, JSONObject payload) {
        if (EfixPatchProxy.invokeTwoArgs(topic, payload, this, 281).handled) return;
        eventDispatcher.dispatchNotification(topic, payload);
    }

    /**
     * Each call returns a new map. The functions in it read activity, opHost and eventDispatcher
     * only when they are invoked, not when the map is built.
     */
    public SparseArray<RawBridgeFunction> buildOpMap() {
        PatchResult patchResult = EfixPatchProxy.invokeNoArgs(this, 283);
        if (patchResult.handled) {
            return (SparseArray<RawBridgeFunction>) patchResult.result;
        }
        final SparseArray<RawBridgeFunction> opMap = new SparseArray<RawBridgeFunction>();
        //注册属性
        opMap.append(4097, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 250);
                if (patchResult.handled) return patchResult.result;
                JSONObject arg0JsObj = new JSONObject();
                if (list.size() > 0 && list.get(0) instanceof Parser.Node) {
                    Object arg0Obj = ValueConverter.nodeToJson((Parser.Node) list.get(0));
                    if (arg0Obj instanceof JSONObject) {
                        arg0JsObj = (JSONObject) arg0Obj;
                    }
                }
                Logger.i("LegoOpProvider", "execute 4097 arg0JsObj:%s", arg0JsObj);
                if (opHost != null) {
                    opHost.onCustomProperty(arg0JsObj);
                } else {
                    PLog.e("LegoOpProvider", "opHost is null");
                }
                if (opHost != null) {
                    opHost.onNativeEvent("complete", arg0JsObj);
                }
                return null;
            }
        });

        // 获取 Pdd 内置属性
        opMap.append(4098, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {

                return pageContext(list, context);
            }

            public JSONObject pageContext(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 265);
                if (patchResult.handled) {
                    return (JSONObject) patchResult.result;
                }
                if (opHost != null) {
                    return new JSONObject(opHost.getPageContext());
                }
                return new JSONObject();
            }
        });

        // 自定义 Call 方法
        opMap.append(4099, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {

                return customCall(list, context);
            }

            public Boolean customCall(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 269);
                if (patchResult.handled) {
                    return (Boolean) patchResult.result;
                }
                if (opHost != null) {
                    return opHost.handleCustomCall(list, context);
                }
                return true;
            }
        });

        // system
        opMap.append(4100, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 272);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                Logger.i("LegoOpProvider", "execute 4100 " + list);
                final String eventName;
                eventName = list.size() > 0 && list.get(0) != null ? list.get(0).toString() : null;
                if (activity != null) {
                    ActionHandler.openInstallSourceSettings(eventName, activity);
                }
                return true;
            }
        });

        //base
        opMap.append(4101, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 273);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                Logger.i("LegoOpProvider", "execute 4101 " + list);
                final String eventName;
                eventName = list.size() > 0 && list.get(0) != null ? list.get(0).toString() : null;
                if (activity != null) {
                    if (AbTest.isTrue("ab_polish_dial_50301", true)) {
                        MobileValidator.callPhone(activity, eventName);
                    } else {
                        ActionHandler.dialNumber(eventName, activity);
                    }
                }
                return true;
            }
        });

        //显示加载框 隐藏加载框  dialog  等系统级别UI操作
        opMap.append(4102, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 303);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                Logger.i("LegoOpProvider", "execute 4102 " + list);
                final String eventName;
                eventName = list.size() > 0 && list.get(0) != null ? list.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (list.size() > 1 && list.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) list.get(1));
                    Logger.i("LegoOpProvider", "arg1JsObj:" + arg1JsObj);
                }
                if (TextUtils.equals("showLoading", eventName)) {
                    String loadingStyle = "1";
                    String message = "";
                    if (arg1JsObj.has("loading_style")) {
                        loadingStyle = arg1JsObj.optString("loading_style");
                    }

                    if (arg1JsObj.has("message")) {
                        message = arg1JsObj.optString("message");
                    }

                    // A "loading_style" of "1", which is also the default, shows the plain loading
                    // message. Any other value uses the black ProgressStyle.
                    if (TextUtils.equals(loadingStyle, "1")) {
                        if (activity != null) {
                            activity.showMessage(message);
                        }
                    } else {
                        if (activity != null) {
                            activity.showMessageWithStyle(message, ProgressStyle.BLACK);
                        }
                    }
                } else if (TextUtils.equals("hideLoading", eventName)) {
                    if (activity != null) {
                        activity.hideMask();
                    }
                } else if (TextUtils.equals("getSafeAreaTopGap", eventName)) {
                    if (activity != null) {
                        int topGapPx = SystemBarUtils.getBarInfo(activity).statusBarHeight;
                        // The status bar height comes from SystemBarUtils in pixels and is
                        // returned to the script as a double in dp.
                        double topGapDp = DisplayUtil.pxToDpDouble(context, topGapPx);
                        PLog.i("LegoOpProvider", "getSafeAreaTopGap: " + topGapDp);
                        return topGapDp;
                    }
                    // Without an activity this returns the integer 0, whereas the normal path
                    // returns a double, so the script may see either numeric type.
                    return 0;
                } else if (TextUtils.equals("getSafeAreaBottomGap", eventName)) {
                    // The bottom safe-area gap is always 0.
                    return 0;
                } else if (TextUtils.equals("getBottomOperateBarHeight", eventName)) {
                    if (activity != null) {
                        int bottomOperateBarHeightPx = SystemBarUtils.getBarInfo(activity).navigationBarHeight;
                        double bottomOperateBarHeightDp = DisplayUtil.pxToDpDouble(context, bottomOperateBarHeightPx);
                        PLog.i("LegoOpProvider", "getBottomOperateBarHeight: " + bottomOperateBarHeightDp);
                        return bottomOperateBarHeightDp;
                    }
                    return 0;
                } else if (TextUtils.equals("datePicker", eventName)) {
                    // 选择时间框
                    long startTime = TimeStamp.getRealLocalTimeV2();
                    if (arg1JsObj.has("start_time")) {
                        startTime = arg1JsObj.optLong("start_time");
                    }
                    long maxStartTime = TimeStamp.getRealLocalTimeV2();
                    if (arg1JsObj.has("min_time")) {
                        maxStartTime = arg1JsObj.optLong("min_time");
                    }
                    long maxEndTime = TimeStamp.getRealLocalTimeV2();
                    // The 90-day default range, and any "max_range" value, is passed only to the
                    // range dialog.
                    long rangeDay = 90;

                    if (arg1JsObj.has("max_range")) {
                        rangeDay = arg1JsObj.optLong("max_range");
                    }
                    boolean isMoment = false;
                    if (arg1JsObj.has("is_moment")) {
                        isMoment = arg1JsObj.optBoolean("is_moment");
                    }

                    // When "moment_accuracy" is absent, an empty array is used, which gives a
                    // zero-length boolean[]. When it is present but not an array, optJSONArray
                    // returns null and accuracyTarget stays null.
                    JSONArray accuracyTargetArray = null;
                    boolean[] accuracyTarget = null;
                    try {
                        if (arg1JsObj.has("moment_accuracy")) {
                            accuracyTargetArray = arg1JsObj.optJSONArray("moment_accuracy");
                        } else {
                            accuracyTargetArray = new JSONArray();
                        }
                        if (accuracyTargetArray != null) {
                            accuracyTarget = new boolean[accuracyTargetArray.length()];
                            for (int i = 0; i < accuracyTargetArray.length(); i++) {
                                // A non-boolean element makes getBoolean throw. The exception is
                                // logged, and the array keeps the entries filled so far, with
                                // false for the rest.
                                accuracyTarget[i] = accuracyTargetArray.getBoolean(i);
                            }
                        }
                    } catch (Exception e) {
                        PLog.e("LegoOpProvider", e);
                    }

                    PLog.i("LegoOpProvider", "datePicker startTime: " + startTime + ", maxStartTime: " + maxStartTime + ", rangeDay: " + rangeDay + ", isMoment: " + isMoment + ", accuracyTargetArray: " + Arrays.toString(accuracyTarget));
                    if (activity == null) {
                        return 0;
                    }
                    if (isMoment) {
                        SingleTimePickerDialog singleTimePickerDialog = new SingleTimePickerDialog(activity,
                                maxStartTime,
                                maxEndTime,
                                new SingleTimePickerDialog.TimeSelectListener() {
                                    @Override
                                    public void onTimeSelected(long selectTime) {
                                        if (EfixPatchProxy.invokeLongArg(selectTime, this, 279).handled) {
                                            return;
                                        }
                                        PLog.i("LegoOpProvider", "callback NBDatePick selectTime: " + selectTime);
                                        JSONObject legoObj = new JSONObject();
                                        try {
                                            legoObj.putOpt("select_time", selectTime);
                                        } catch (JSONException e) {
                                            PLog.e("LegoOpProvider", Log.getStackTraceString(e));
                                        }
                                        // The selected time reaches the script as the "NBDatePick"
                                        // notification with a single "select_time" field.
                                        LegoOpProvider.this.eventDispatcher.dispatchNotification("NBDatePick", legoObj);
                                    }
                                }, (accuracyTarget == null || accuracyTarget.length != 6) ? new boolean[]{true, true, true, true, true, false} : accuracyTarget);
                        singleTimePickerDialog.show(startTime);

                    } else {
                        // Shows the range picker. Its b callback reports the chosen start and end
                        // times, and the c index callback is ignored.
                        TimeRangeDialog timeRangeDialog = new TimeRangeDialog(activity, maxStartTime, maxEndTime, new a_2() {
                            @Override
                            public void b(long selectedStartTime, long selectedEndTime) {
                                if (EfixPatchProxy.invokeTwoArgs(selectedStartTime, selectedEndTime, this, 280).handled) {
                                    return;
                                }
                                PLog.i("LegoOpProvider", "callback NBMultiScanDatePick startTime: " + selectedStartTime + ", endTime: " + selectedEndTime);
                                JSONObject legoObj = new JSONObject();
                                try {
                                    legoObj.putOpt("start_time", selectedStartTime);
                                    legoObj.putOpt("end_time", selectedEndTime);
                                } catch (JSONException e) {
                                    PLog.e("LegoOpProvider", Log.getStackTraceString(e));
                                }
                                // Both ends of the range go to the script as the
                                // "NBMultiScanDatePick" notification.
                                LegoOpProvider.this.eventDispatcher.dispatchNotification("NBMultiScanDatePick", legoObj);
                            }

                            @Override
                            public void c(int selectIndex) {
                            }
                        }, rangeDay);
                        timeRangeDialog.show(startTime);
                    }//range select
                } else if (TextUtils.equals("ocrScan", eventName)) {
                    PLog.i("LegoOpProvider", "pull ocr page");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("from_lego", true);
                    // Opens the scan page with "from_lego" set to true and request code 100, so
                    // any result is delivered to the activity rather than to this op.
                    Router.build("super_scan_page").with(bundle).requestCode(100).go(activity);
                } else if (TextUtils.equals("copyToClipboard", eventName)) {
                    String content = "";
                    if (arg1JsObj.has("content")) {
                        content = arg1JsObj.optString("content");
                    }
                    PLog.i("LegoOpProvider", "copyToClipboard: " + content);
                    // A missing "content" copies an empty string.
                    ClipboardUtil.copyText(content);
                } else if ("showLegoPopup".equals(eventName)) {
                    // Builds a dialog entity from "lego_url" and the "data" string, which is
                    // parsed into a JsonElement, and shows it attached to the current activity.
                    // The host's page context, or an empty map, is used as its params.
                    DialogContentEntity dialogContentEntity = new DialogContentEntity();
                    dialogContentEntity.legoUrl = arg1JsObj.optString("lego_url");
                    dialogContentEntity.customContent = (JsonElement) com.valdanor.pinduoduo.basekit.util.JSONFormatUtils.fromJson(arg1JsObj.optString("data"), JsonElement.class);
                    showLegoDialog(context, dialogContentEntity, true, opHost != null ? opHost.getPageContext() : new HashMap<>());
                } else if ("refreshSendTab".equals(eventName)) {
                    ChatEventListener chatEventListener;
                    // The refresh reaches the activity only when it implements ChatEventListener;
                    // otherwise refreshSendTab gets null and does nothing.
                    if (activity instanceof ChatEventListener) {
                        chatEventListener = (ChatEventListener) activity;
                    } else {
                        chatEventListener = null;
                    }
                    refreshSendTab(chatEventListener, arg1JsObj);
                } else if ("getTabBarHeight".equals(eventName)) {
                    int tabBarHeight = getTabBarHeight(context);
                    return tabBarHeight;
                }
                return 0;
            }
        });

        //页面操作
        opMap.append(4103, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 301);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                Logger.i("LegoOpProvider", "execute 4103 " + list);
                final String eventName;
                eventName = list.size() > 0 && list.get(0) != null ? list.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (list.size() > 1 && list.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) list.get(1));
                    Logger.i("LegoOpProvider", "arg1JsObj:" + arg1JsObj);
                }

                if (TextUtils.equals("back", eventName)) {
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                } else if (TextUtils.equals("hideNavigationBar", eventName)) {
                    if (opHost != null && opHost.getActionHandler() != null) {
                        opHost.getActionHandler().onJsonReceivedHide();
                    }
                } else if (TextUtils.equals("setTitle", eventName)) {
                    String title = "";
                    if (arg1JsObj.has("title")) {
                        title = arg1JsObj.optString("title");
                    }
                    if (opHost != null && opHost.getActionHandler() != null && !TextUtils.isEmpty(title)) {
                        opHost.getActionHandler().onActionStart(title);
                    }
                } else if ("backToPage".equals(eventName)) {
                    String pageName = arg1JsObj.optString("page_name");
                    // An empty "page_name" routes to the main activity.
                    String route = TextUtils.isEmpty(pageName) ? LogoutHelper.getMainActivityRoute() : pageName;

                    Router.build(route)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .go(context);
                } else if ("clickAction".equals(eventName)) {
                    if (opHost != null) {
                        // "clickAction" hands the whole argument object to the host's onDataReady.
                        opHost.onDataReady(arg1JsObj);
                    }
                }
                return true;
            }
        });

        //toast view
        opMap.append(4104, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 299);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                final String eventName;
                eventName = list.size() > 0 && list.get(0) != null ? list.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (list.size() > 1 && list.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) list.get(1));
                }
                Logger.i("LegoOpProvider", "execute 4104 arg0:%s, arg1JsObj:%s", eventName, arg1JsObj);
                if ("showToast".equals(eventName)) {
                    //toast
                    String content = "";
                    if (arg1JsObj.has("content")) {
                        content = arg1JsObj.optString("content");
                    }
                    boolean showInWindow = false;
                    if (arg1JsObj.has("show_in_window")) {
                        showInWindow = arg1JsObj.optBoolean("show_in_window");
                    }
                    if (!TextUtils.isEmpty(content)) {
                        if (showInWindow) {//全屏，toast不被遮住
                            // "show_in_window" uses the application context. The other path needs
                            // the calling context to be an Activity, and otherwise shows nothing.
                            ToastUtil.showWithContext(PddActivityThread.getApplication(), content);
                        } else {//页面级，跟随页面关闭
                            if (context instanceof Activity) {
                                ToastUtil.showInActivity((Activity) context, content);
                            }
                        }
                    }
                }
                return true;
            }
        });

        //消息处理
        opMap.append(4105, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 289);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                return handleMessageOp(list, context);
            }
        });

        //系统信息
        opMap.append(4107, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) throws JSONException {

                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 255);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                Logger.i("LegoOpProvider", "execute 4107 " + list);
                final String eventName;
                eventName = list.size() > 0 && list.get(0) != null ? list.get(0).toString() : null;
                if ("userInfo".equals(eventName)) {
                    JSONObject userInfoJsonObject = new JSONObject();
                    userInfoJsonObject.putOpt("uid", AppSession.getInstance().getUserInfo().getUid());
                    userInfoJsonObject.putOpt("name", AppSession.getInstance().getUserInfo().getName());
                    userInfoJsonObject.putOpt("mobile", AppSession.getInstance().getUserInfo().getMobile());
                    userInfoJsonObject.putOpt("pddid", AppSession.getInstance().getPddId());
                    userInfoJsonObject.putOpt("type", AppSession.getInstance().getUserInfo().getType());
                    userInfoJsonObject.putOpt("status", AppSession.getInstance().getUserInfo().getStatus());

                    userInfoJsonObject.putOpt("siteCode", AppSession.getInstance().getUserInfo().getSiteCode());
                    userInfoJsonObject.putOpt("currentBizType", AppSession.getInstance().getUserInfo().getBizType());
                    userInfoJsonObject.putOpt("accessToken", AppSession.getInstance().getUserInfo().getAccessToken());
                    return userInfoJsonObject;
                } else if ("chatInfo".equals(eventName)) {
                    // For "chatInfo" it asks the router for the "ms_chat_info_op" Supplier. When
                    // that yields null, or for any other event name, the op returns true.
                    Supplier mobileSupplier = Router.build("ms_chat_info_op").getModuleService(Supplier.class);
                    JSONObject chatJsonObject = (JSONObject) mobileSupplier.get();
                    if (chatJsonObject != null) {
                        return chatJsonObject;
                    }
                }
                return true;
            }
        });

        // 音频播放与微信分享
        opMap.append(4108, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 266);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                Logger.i("LegoOpProvider", "execute 4108 " + list);
                final String eventName;
                eventName = list.size() > 0 && list.get(0) != null ? list.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (list.size() > 1 && list.get(1) instanceof Parser.Node) {
                    // Like op 4105, this uses nodeToJsonValue(..., true). A "wx_share_callback" is
                    // passed to invokeCallback, which runs it only if it is still a Parser.Node.
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJsonValue((Parser.Node) list.get(1), true);
                }
                if (TextUtils.equals("audioPlay", eventName)) {
                    String audioName = "";
                    if (arg1JsObj.has("audio_name")) {
                        audioName = arg1JsObj.optString("audio_name");
                    }
                    // A missing "audio_name" asks the player for an empty name.
                    StationAudioPlayer.getInstance().playByName(context, audioName);
                } else if (TextUtils.equals("audioListPlay", eventName)) {
                    JSONArray audioList = null;
                    if (arg1JsObj.has("audio_list")) {
                        audioList = arg1JsObj.optJSONArray("audio_list");
                    }
                    // A missing, non-array or empty "audio_list" is logged and returns without
                    // playing.
                    if (audioList == null || audioList.length() == 0) {
                        Logger.e("LegoOpProvider", "execute 4108 audioListPlay audio_list is empty");
                        return true;
                    }
                    List<String> audioNameList = new ArrayList<>();
                    for (int i = 0; i < audioList.length(); i++) {
                        String audioName = audioList.optString(i, "");
                        // Empty or non-string-convertible entries are dropped, and playback starts
                        // only if at least one name remains.
                        if (!TextUtils.isEmpty(audioName)) {
                            audioNameList.add(audioName);
                        }
                    }
                    if (!audioNameList.isEmpty()) {
                        AudioPlayDelegate audioPlayDelegate = new AudioPlayDelegate(null, "lego_audio_play", null);
                        audioPlayDelegate.playAudioList(audioNameList);
                    }
                } else if ("shareUrlToWx".equals(eventName)) {
                    String wxTitle = arg1JsObj.has("wx_title") ? arg1JsObj.optString("wx_title") : "";
                    String wxImage = arg1JsObj.has("wx_image") ? arg1JsObj.optString("wx_image") : "";
                    String wxDescription = arg1JsObj.has("wx_description") ? arg1JsObj.optString("wx_description") : "";
                    String wxInviteLink = arg1JsObj.has("wx_invite_link") ? arg1JsObj.optString("wx_invite_link") : "";
                    final Object callback = arg1JsObj.has("wx_share_callback") ? arg1JsObj.opt("wx_share_callback") : null;
                    WxShareHelper.ShareCallback shareCallback = new WxShareHelper.ShareCallback() {
                        @Override
                        public void onShareResult(boolean success, String message, String wxPath) {
                            if (EfixPatchProxy.invokeThreeArgs(success ? (byte) 1 : (byte) 0, message, wxPath, this, 258).handled) {
                                return;
                            }
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtil.showWithContext(context, message);
                            }
                            JSONObject params = new JSONObject();
                            try {
                                params.put("success", success);
                            } catch (JSONException e) {
                                Logger.e("LegoOpProvider", e);
                            }
                            invokeCallback(callback, params);
                        }
                    };
                    WxShareHelper.shareWebpageToWx(shareCallback, context, wxInviteLink, 0, wxImage, wxTitle, wxDescription);
                }
                return true;
            }
        });

        // Delegates value resolution to the host, and returns null when there is no host.
        opMap.append(4109, new RawBridgeFunction() {
            @Override
            public Object callRaw(List list, Context context) {
                PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(list, context, this, 263);
                if (patchResult.handled) {
                    return patchResult.result;
                }
                return opHost != null ? opHost.resolveCustomValue(list, context) : null;
            }
        });
        return opMap;
    }

    /**
     * call lego function
     */
    public void invokeCallback(Object callback, JSONObject result) {
        if (EfixPatchProxy.invokeTwoArgs(callback, result, this, 285).handled) {
            return;
        }
        // Without a host there is no script engine to evaluate the callback, so the call is only
        // logged.
        if (opHost == null) {
            PLog.e("LegoOpProvider", "opHost is null");
            return;
        }
        // Callbacks stored from JSON that are not Parser.Node instances, including null, are
        // skipped.
        if (!(callback instanceof Parser.Node)) {
            Logger.i("LegoOpProvider", "callBack is not Parser.Node, skip execute");
            return;
        }
        // The result JSON is handed to the engine together with the callback node. Any failure
        // during evaluation is logged and not passed to the caller.
        try {
            opHost.getLegoContext().getScriptEngine()
                    .evaluateNodeWithJson((Parser.Node) callback, result);
        } catch (Exception di) {
            Logger.e("LegoOpProvider", di);
        }
    }
}
