/*
 * Hosts a Lego V8 container fragment taken from the router and installs the native operations that
 * its scripts can call. In initViews, an A/B flag picks the operation map: either the one built by
 * LegoOpProvider, or createNativeOperations, a SparseArray keyed by hex op codes such as 0x1001.
 * Script callbacks are stored by message name in a LegoMessageReceiver, which is registered with
 * MessageCenter2. Both callJsCallback and onReceive look a callback up by name and evaluate it
 * with a JSON argument on the fragment's script engine. The printer helper is created on first use
 * and shared by op 0x100d and the provider's resolveCustomValue. Scan results come back through
 * onActivityResult, and the receiver is unregistered in onDestroy.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.audio2.AudioPlayDelegate;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.interfaces.ChatEventListener;
import com.valdanor.station.biztools.interfaces.ScrollableView;
import com.valdanor.station.biztools.lego.LegoActionHandler;
import com.valdanor.station.biztools.lego.LegoHost;
import com.valdanor.station.biztools.lego.LegoOpProvider;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.utils.SystemBarUtils;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.scan_component.LegoPrinterOpsHelper;
import com.valdanor.station.uikit.widgets.SingleTimePickerDialog;
import com.valdanor.station.uikit.widgets.TimeRangeDialog;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.ClipboardUtil;
import com.valdanor.toast.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that implements ScrollableView by asking the hosted fragment whether it is scrolled to
 * the bottom.
 */
public class LegoV8ContainerActivity extends BaseStationActivity implements ScrollableView {
    /**
     * Created in initViews only when the routed fragment is a LegoV8ContainerFragment, so it can
     * be null. The register and unregister message ops check it before use.
     */
    protected LegoMessageReceiver messageReceiver2;
    /**
     * Read once when the instance is built. It is true unless the abandon flag is on. It decides
     * both which op map is installed and how scan results reach the script.
     */
    private boolean useBizTools = !AbTest.isTrue("ab_union_lego_op_abandon_53001", false);
    /**
     * Non-null only when useBizTools is true and the routed fragment had the expected type.
     */
    private LegoOpProvider bizToolsHelper;
    /**
     * Stays null if routing threw or returned a fragment of another type. Every getter below falls
     * back to super or to a default in that case.
     */
    private LegoV8ContainerFragment containerFragment;
    /**
     * Created and started lazily by getPrinterOpsHelper. The stopScan op resets it to null, so the
     * next printer op builds and starts a new one.
     */
    private LegoPrinterOpsHelper printerOpsHelper;

    /**
     * 执行js端回调
     */
    private void callJsCallback(String name, JSONObject arg) {
        // The callback is looked up by name in the receiver's map, the same map that the 0x1009
        // register op fills. A null receiver or fragment, or a stored value that is not a
        // Parser.Node, throws inside the try and is only logged.
        PLog.i("LegoV8ContainerActivity", "name: " + name + ", arg: " + arg);
        try {
            // The script engine belongs to the fragment's LegoContext, so callbacks run in the
            // same script context that registered them.
            ExpressionEvaluator jsBridgeInvoker = containerFragment.getLegoContext().getScriptEngine();
            Object callBack = messageReceiver2.getCallbacks().get(name);
            jsBridgeInvoker.evaluateNodeWithJson((Parser.Node) callBack, arg);
        } catch (Exception e) {
            Logger.e("LegoV8ContainerActivity", e);
        }
    }

    /**
     * 获取LegoPrinterOpsHelper，可复用
     */
    private LegoPrinterOpsHelper getPrinterOpsHelper() {
        // The first call builds the helper and starts it, and later calls return that same
        // instance. Only the checkStatus and showPicker printer ops go through here.
        if (printerOpsHelper == null) {
            printerOpsHelper = new LegoPrinterOpsHelper(this);
            printerOpsHelper.start();
        }
        return printerOpsHelper;
    }

    /**
     * @return 原生方法
     */
    private SparseArray<RawBridgeFunction> createNativeOperations(final LegoV8ContainerFragment container) {
        // Each entry maps an op code to a RawBridgeFunction that receives the script's argument
        // list. Ops 0x1006 to 0x100c read the operation name from args[0] and, where they need
        // options, convert args[1] to JSON.
        SparseArray<RawBridgeFunction> sparseArray = new SparseArray<>();
        // 关闭页面0x1001
        sparseArray.append(0x1001, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4097");
                // Closes this activity, and with it the hosted fragment, without returning a
                // value.
                finish();
                return null;
            }
        });
        // 获取页面参数0x1002
        sparseArray.append(0x1002, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4098");
                // Reads the containerFragment field, not the captured parameter. The page params
                // map is copied into a new JSONObject, and an empty object is returned when there
                // is no fragment.
                return containerFragment == null ? new JSONObject() : new JSONObject(containerFragment.getPageParams());
            }
        });
        // Performs no action; it always returns true.
        sparseArray.append(0x1003, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4099");
                return true;
            }
        });
        sparseArray.append(0x1004, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4100 " + args);
                // With no first argument, or a null one, url is null and is passed on to
                // RouteNavigator as null.
                String url = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                RouteNavigator.getInstance().navigateByUrl(LegoV8ContainerActivity.this, url);
                return true;
            }
        });
        sparseArray.append(0x1005, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4101 " + args);
                String url = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                // The page's popup for url, as op 4102 "showLegoPopup" opens one (OpFactory).
                DialogContentEntity content = new DialogContentEntity();
                content.legoUrl = url;
                // Opens the popup for the given url on this activity, using the same dialog entry
                // point that LegoOpProvider exposes.
                LegoOpProvider.showLegoDialog(LegoV8ContainerActivity.this, content, false, null);
                return true;
            }
        });
        // UI界面操作0x1006
        sparseArray.append(0x1006, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4102 " + args);
                // A missing or null operation name matches no branch, so the call returns 0. When
                // args[1] is not a Parser.Node, options stay an empty object and every lookup
                // below falls back to its default.
                String operate = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (args.size() > 1 && args.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) args.get(1));
                    Logger.i("LegoV8ContainerActivity", "arg1JsObj:" + arg1JsObj);
                }
                if (TextUtils.equals("showLoading", operate)) {
                    // The loading style defaults to "1", which shows the plain mask; any other
                    // value shows the black style. Example:
                    // {"loading_style":"2","message":"Saving"} calls
                    // showMessageWithStyle("Saving", BLACK).
                    String loadingStyle = arg1JsObj.has("loading_style") ? arg1JsObj.optString("loading_style") : "1";
                    String message = arg1JsObj.has("message") ? arg1JsObj.optString("message") : "";
                    if (TextUtils.equals(loadingStyle, "1")) {
                        showMessage(message);
                    } else {
                        showMessageWithStyle(message, ProgressStyle.BLACK);
                    }
                } else if (TextUtils.equals("hideLoading", operate)) {
                    hideMask();
                } else if (TextUtils.equals("getSafeAreaTopGap", operate)) {
                    // The status bar height comes in pixels from SystemBarUtils and is returned in
                    // dp, as a double.
                    double safeAreaTopGap = DisplayUtil.pxToDpDouble(context, SystemBarUtils.getBarInfo(LegoV8ContainerActivity.this).statusBarHeight);
                    PLog.i("LegoV8ContainerActivity", "getSafeAreaTopGap: " + safeAreaTopGap);
                    return safeAreaTopGap;
                } else if (TextUtils.equals("getSafeAreaBottomGap", operate)) {
                    // The bottom safe-area gap is reported as 0, whatever the device.
                    return 0;
                } else if (TextUtils.equals("getBottomOperateBarHeight", operate)) {
                    // Uses the navigation bar height, converted to dp in the same way as the top
                    // gap.
                    double bottomOperateBarHeight = DisplayUtil.pxToDpDouble(context, SystemBarUtils.getBarInfo(LegoV8ContainerActivity.this).navigationBarHeight);
                    PLog.i("LegoV8ContainerActivity", "getBottomOperateBarHeight: " + bottomOperateBarHeight);
                    return bottomOperateBarHeight;
                } else if (TextUtils.equals("datePicker", operate)) {  //时间选择器
                    // start_time and min_time default to the current time. curTime is passed to
                    // both dialogs along with minTime.
                    long startTime = arg1JsObj.has("start_time") ? arg1JsObj.optLong("start_time") : TimeStamp.getRealLocalTimeV2();
                    long minTime = arg1JsObj.has("min_time") ? arg1JsObj.optLong("min_time") : TimeStamp.getRealLocalTimeV2();
                    long curTime = TimeStamp.getRealLocalTimeV2();
                    // max_range defaults to 90 and is used only by the range dialog.
                    long maxRange = arg1JsObj.has("max_range") ? arg1JsObj.optLong("max_range") : 90L;
                    // is_moment chooses between the single-time picker and the start/end range
                    // dialog.
                    boolean isMoment = arg1JsObj.has("is_moment") && arg1JsObj.optBoolean("is_moment");
                    JSONArray accuracyTargetArray = null;
                    boolean[] momentAccuracy = null;
                    try {
                        // A missing key gives an empty array. A key whose value is not an array
                        // gives null. Either way, the default accuracy flags are used below.
                        if (arg1JsObj.has("moment_accuracy")) {
                            accuracyTargetArray = arg1JsObj.optJSONArray("moment_accuracy");
                        } else {
                            accuracyTargetArray = new JSONArray();
                        }
                        if (accuracyTargetArray != null) {
                            momentAccuracy = new boolean[accuracyTargetArray.length()];
                            for (int i = 0; i < accuracyTargetArray.length(); i++) {
                                // getBoolean throws on an element that is not a boolean; the catch
                                // below only logs it. Any entries after that element stay false,
                                // in an array that keeps the full length.
                                momentAccuracy[i] = accuracyTargetArray.getBoolean(i);
                            }
                        }
                    } catch (Exception e) {
                        PLog.e("LegoV8ContainerActivity", e);
                    }
                    PLog.i("LegoV8ContainerActivity", "datePicker startTime: " + startTime + ", maxStartTime: " + minTime + ", rangeDay: " + maxRange + ", isMoment: " + isMoment + ", accuracyTargetArray: " + Arrays.toString(momentAccuracy));
                    if (isMoment) {
                        // The selected time is sent to the script callback registered under
                        // "NBDatePick", as {"select_time": ...}.
                        SingleTimePickerDialog dialog = new SingleTimePickerDialog(LegoV8ContainerActivity.this, minTime, curTime, new SingleTimePickerDialog.TimeSelectListener() {
                            @Override
                            public void onTimeSelected(long selectTime) {
                                PLog.i("LegoV8ContainerActivity", "callback NBDatePick selectTime: " + selectTime);
                                JSONObject arg = new JSONObject();
                                try {
                                    arg.putOpt("select_time", selectTime);
                                } catch (JSONException e) {
                                    PLog.e("LegoV8ContainerActivity", Log.getStackTraceString(e));
                                }
                                callJsCallback("NBDatePick", arg);
                            }
                        }, momentAccuracy == null || momentAccuracy.length != 6 ? new boolean[]{true, true, true, true, true, false} : momentAccuracy);
                        // The picker opens at startTime, which may be the script's start_time or
                        // the current time.
                        dialog.show(startTime);
                    } else {
                        // maxRange is passed as the last constructor argument. The chosen bounds
                        // are sent to the callback registered under "NBMultiScanDatePick".
                        TimeRangeDialog rangeDialog = new TimeRangeDialog(LegoV8ContainerActivity.this, minTime, curTime, new com.bigkoo.pickerview.a_2() {
                            @Override
                            public void b(final long startTime, final long endTime) {
                                PLog.i("LegoV8ContainerActivity", "callback NBMultiScanDatePick startTime: " + startTime + ", endTime: " + endTime);
                                JSONObject arg = new JSONObject();
                                try {
                                    arg.putOpt("start_time", startTime);
                                    arg.putOpt("end_time", endTime);
                                } catch (JSONException e) {
                                    PLog.e("LegoV8ContainerActivity", Log.getStackTraceString(e));
                                }
                                callJsCallback("NBMultiScanDatePick", arg);
                            }

                            @Override
                            public void c(int i) {
                            }
                        }, maxRange);
                        rangeDialog.show(startTime);
                    }
                } else if (TextUtils.equals("ocrScan", operate)) {
                    PLog.i("LegoV8ContainerActivity", "pull ocr page");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("from_lego", true);
                    Router.build("super_scan_page").with(bundle).requestCode(100).go(LegoV8ContainerActivity.this);
                } else if (TextUtils.equals("copyToClipboard", operate)) {
                    // A missing content key copies an empty string.
                    String content = arg1JsObj.has("content") ? arg1JsObj.optString("content") : "";
                    PLog.i("LegoV8ContainerActivity", "copyToClipboard: " + content);
                    ClipboardUtil.copy(content);
                } else if ("refreshSendTab".equals(operate)) {
                    // The check passes only when this instance, through its base class or a
                    // subclass, implements ChatEventListener. Otherwise null is passed on to the
                    // provider.
                    ChatEventListener chatEventListener = null;
                    if (LegoV8ContainerActivity.this instanceof ChatEventListener) {
                        chatEventListener = (ChatEventListener) LegoV8ContainerActivity.this;
                    }
                    LegoOpProvider.refreshSendTab(chatEventListener, arg1JsObj);
                } else if ("getTabBarHeight".equals(operate)) {
                    // Unlike the other branches, this one returns the provider's value instead of
                    // 0.
                    return LegoOpProvider.getTabBarHeight(context);
                }
                // Every other path ends here and returns 0: showLoading, hideLoading, datePicker,
                // ocrScan, copyToClipboard, refreshSendTab and unknown names.
                return 0;
            }
        });
        // 页面操作0x1007
        sparseArray.append(0x1007, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4103 " + args);
                // Page operations. Every branch, including an unknown operation name, returns
                // true.
                String operate = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (args.size() > 1 && args.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) args.get(1));
                    Logger.i("LegoV8ContainerActivity", "arg1JsObj:" + arg1JsObj);
                }
                if (TextUtils.equals("back", operate)) {
                    // Goes through the activity's normal back handling, so any override of
                    // onBackPressed still applies.
                    onBackPressed();
                } else if (TextUtils.equals("hideNavigationBar", operate)) {  //隐藏顶部导航栏
                    // Uses the captured container parameter and does nothing when it is null.
                    SafeInvoker.runIfNotNull(container, LegoV8ContainerFragment::onJsonReceivedHide);
                } else if (TextUtils.equals("setTitle", operate)) {
                    String title = arg1JsObj.has("title") ? arg1JsObj.optString("title") : "";
                    // An empty or missing title leaves the current title unchanged.
                    if (container != null && !TextUtils.isEmpty(title)) {
                        container.onActionStart(title);
                    }
                } else if ("backToPage".equals(operate)) {
                    // optString gives "" for a missing page_name, so the default page from
                    // LogoutHelper is used.
                    String pageName = arg1JsObj.optString("page_name");
                    // With CLEAR_TOP and SINGLE_TOP, Android closes the activities above the
                    // target if it is already in the task. The existing instance then receives the
                    // intent instead of a new one being created.
                    Router.build(TextUtils.isEmpty(pageName) ? LogoutHelper.getDefaultPage() : pageName)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .go(context);
                }
                return true;
            }
        });
        // 消息操作0x1008
        sparseArray.append(0x1008, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4104 " + args);
                String operate = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (args.size() > 1 && args.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) args.get(1));
                }
                if (TextUtils.equals("showToast", operate)) {
                    String content = arg1JsObj.has("content") ? arg1JsObj.optString("content") : "";
                    // show_in_window shows the toast through the application context; otherwise
                    // the toast is tied to this activity.
                    boolean showInWindow = arg1JsObj.has("show_in_window") && arg1JsObj.optBoolean("show_in_window");
                    // Empty or missing content shows no toast.
                    if (!TextUtils.isEmpty(content)) {
                        if (showInWindow) {
                            ToastUtil.showInWindow(getApplicationContext(), content);
                        } else {
                            ToastUtil.show(LegoV8ContainerActivity.this, content);
                        }
                    }
                }
                return true;
            }
        });
        // 消息通道操作0x1009
        sparseArray.append(0x1009, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4105 " + args);
                // Message channel operations. The register op stores script callbacks, and both
                // callJsCallback and LegoMessageReceiver.onReceive later invoke them.
                String operate = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (args.size() > 1 && args.get(1) instanceof Parser.Node) {
                    // Unlike the other ops, this one converts with nodeToJsonValue and a true
                    // flag. The callback value stored below is later cast to Parser.Node when it
                    // is invoked; any other type makes that cast throw, and the error is only
                    // logged.
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJsonValue((Parser.Node) args.get(1), true);
                }
                PLog.i("LegoV8ContainerActivity", "arg1JsObj: " + arg1JsObj.toString());
                if (TextUtils.equals("register", operate)) {
                    String name = arg1JsObj.has("name") ? arg1JsObj.optString("name") : "";
                    if (!TextUtils.isEmpty(name) && messageReceiver2 != null) {
                        // The receiver is subscribed to this one name. Registering the same name
                        // again replaces the stored callback. A register call without "callback"
                        // still subscribes, but onReceive then ignores the message because no key
                        // is stored.
                        MessageCenter2.getInstance().registerReceivers(messageReceiver2, Collections.singletonList(name));
                        if (arg1JsObj.has("callback")) {
                            Object callback = arg1JsObj.opt("callback");
                            messageReceiver2.getCallbacks().put(name, callback);
                        }
                    }
                } else if (TextUtils.equals("unregister", operate)) {
                    String name = arg1JsObj.has("name") ? arg1JsObj.optString("name") : "";
                    if (!TextUtils.isEmpty(name) && messageReceiver2 != null) {
                        // Unsubscribes the name and drops its callback, so neither onReceive nor
                        // callJsCallback can reach it any more.
                        MessageCenter2.getInstance().unregisterReceivers(messageReceiver2, Collections.singletonList(name));
                        messageReceiver2.getCallbacks().remove(name);
                    }
                } else if (TextUtils.equals("send", operate)) {
                    // Without a name, nothing is sent; the op still reports true.
                    if (!arg1JsObj.has("name")) {
                        return true;
                    }
                    String messageName = arg1JsObj.optString("name");
                    PLog.i("LegoV8ContainerActivity", "send msg: " + messageName);
                    JSONObject payload = new JSONObject();
                    if (arg1JsObj.has("payload")) {
                        // optJSONObject returns null when payload is not an object, so payload can
                        // be null from here on.
                        payload = arg1JsObj.optJSONObject("payload");
                    } else {
                        PLog.w("LegoV8ContainerActivity", "do not have payload");
                    }

                    JsonMessage jsonMessage = new JsonMessage(messageName);
                    // With the flag on, which is the default, the payload becomes the message
                    // data. Example: {"name":"refresh","payload":{"id":1}} sends "refresh" with
                    // data {"id":1}. A null payload leaves the data that JsonMessage starts with.
                    // With the flag off, the payload is nested under a "payload" key.
                    if (AbTest.isTrue("ab_fix_lego_payload_50600", true)) {
                        if (payload != null) {
                            jsonMessage.data = payload;
                        }
                    } else {
                        jsonMessage.put("payload", payload);
                    }

                    MessageCenter2.getInstance().sendMessage(jsonMessage);

                }
                return true;
            }
        });
        // 获取用户信息0x100b
        sparseArray.append(0x100b, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) throws JSONException {
                Logger.i("LegoV8ContainerActivity", "execute 4107 " + args);
                String name = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                // Only "userInfo" returns data; any other name returns true. putOpt skips null
                // values, so user fields that are null are left out of the object.
                if ("userInfo".equals(name)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("uid", AppSession.getInstance().getUserInfo().getUid());
                    jsonObject.putOpt("name", AppSession.getInstance().getUserInfo().getName());
                    jsonObject.putOpt("mobile", AppSession.getInstance().getUserInfo().getMobile());
                    jsonObject.putOpt("pddid", AppSession.getInstance().getPddId());
                    jsonObject.putOpt("type", AppSession.getInstance().getUserInfo().getType());
                    jsonObject.putOpt("status", AppSession.getInstance().getUserInfo().getStatus());
                    jsonObject.putOpt("siteCode", AppSession.getInstance().getUserInfo().getSiteCode());
                    jsonObject.putOpt("currentBizType", AppSession.getInstance().getUserInfo().getCurrentBizType());
                    return jsonObject;
                } else {
                    return true;
                }
            }
        });
        //媒体操作0x100c
        sparseArray.append(0x100c, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                Logger.i("LegoV8ContainerActivity", "execute 4108 " + args);
                String operate = args.size() > 0 && args.get(0) != null ? args.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (args.size() > 1 && args.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) args.get(1));
                }
                if (TextUtils.equals("audioPlay", operate)) {
                    String audioName = arg1JsObj.has("audio_name") ? arg1JsObj.optString("audio_name") : "";
                    // A missing audio_name is passed to the player as an empty string.
                    StationAudioPlayer.getInstance().playByName(context, audioName);
                } else if (TextUtils.equals("audioListPlay", operate)) {
                    JSONArray audioList = arg1JsObj.has("audio_list") ? arg1JsObj.optJSONArray("audio_list") : null;
                    // A missing, non-array or empty audio_list is logged and ignored.
                    if (audioList == null || audioList.length() == 0) {
                        Logger.e("LegoV8ContainerActivity", "execute 4108 audioListPlay audio_list is empty");
                        return true;
                    }
                    List<String> playList = new ArrayList<>();
                    for (int i = 0; i < audioList.length(); i++) {
                        String audioUrl = audioList.optString(i, "");
                        // Empty entries are skipped. Example: ["a.mp3","","b.mp3"] plays two
                        // files.
                        if (!TextUtils.isEmpty(audioUrl)) {
                            playList.add(audioUrl);
                        }
                    }
                    if (!playList.isEmpty()) {
                        // A new delegate is built for each call, and it plays only the filtered
                        // list.
                        AudioPlayDelegate delegate = new AudioPlayDelegate(null, "lego_audio_play", null);
                        delegate.playAudioList(playList);
                    }
                }
                return true;
            }
        });
        //打印机操作0x100d
        sparseArray.append(0x100d, new RawBridgeFunction() {
            @Override
            public Object callRaw(List args, Context context) {
                // This op and the provider's resolveCustomValue share the same printer dispatch,
                // so both paths use one helper instance.
                return executePrinterOp(args, context);
            }
        });
        return sparseArray;
    }

    @Override
    public void initViews() {
        try {
            // The fragment is built by the router from this activity's intent extras. If routing
            // throws, the catch reports the error and no fragment is added.
            Fragment fragment = (Fragment) Router.build("pdd_lego_v8_container").with(getIntent().getExtras()).getFragment(this);
            // A fragment of any other type is still added below, but without ops, receiver or
            // printer wiring.
            if (fragment instanceof LegoV8ContainerFragment) {
                containerFragment = (LegoV8ContainerFragment) fragment;

                if (useBizTools) {
                    // The host passes the page params, the fragment as action handler, its
                    // LegoContext and the printer dispatch to the provider. onCustomProperty
                    // finishes the activity whatever data it is given.
                    bizToolsHelper = new LegoOpProvider(this, new LegoHost() {

                        @Override
                        public void onCustomProperty(JSONObject data) {
                            finish();
                        }

                        @Override
                        public Map<String, String> getPageContext() {
                            return getPageParams();
                        }

                        @Override
                        public LegoActionHandler getActionHandler() {
                            return containerFragment;
                        }

                        @Override
                        public LegoContext getLegoContext() {
                            return containerFragment != null ? containerFragment.getLegoContext() : null;
                        }

                        @Override
                        public Object resolveCustomValue(List list, Context context) {
                            return executePrinterOp(list, context);
                        }
                    });
                    // 注册lego op
                    containerFragment.setViewRegistry(bizToolsHelper.buildOpMap());
                } else {
                    // 添加lego op
                    containerFragment.setViewRegistry(createNativeOperations(containerFragment));
                }

                // Created after the op map, so the message ops always find a receiver for this
                // fragment. It holds the fragment only weakly.
                messageReceiver2 = new LegoMessageReceiver(containerFragment);

            }
            // commitAllowingStateLoss lets the add go through even after the activity state has
            // been saved. A transaction made that late can be lost if the activity is restored.
            getSupportFragmentManager().beginTransaction().add(R.id.app_lego_container, fragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.i("LegoV8ContainerActivity", "initView", e);
            CrashPlugin.getInstance().reportHandled(e);
        }
    }

    @Override
    public String getPageSn() {
        // The fragment's page sn takes priority; the base activity's value is used only when there
        // is no fragment.
        return containerFragment != null ? containerFragment.getPageSn() : super.getPageSn();
    }

    @Override
    public Map<String, String> getPageParams() {
        return containerFragment != null ? containerFragment.getPageParams() : super.getPageParams();
    }

    /**
     * The fragment's page_context has changed the page's sn: the activity's own tracking params
     * take it over.
     */
    public void onPageInfoChanged() {
        // getPageSn reads from the fragment when one exists, so the stored params pick up its
        // current sn.
        NullSafeOps.safeMapPut(pageParams, "page_sn", getPageSn());
    }

    public Object executePrinterOp(List args, Context context) {
        // A missing or null first argument gives "", which falls through to the unknown-method log
        // and returns null.
        String prtOp = NullSafeOps.size(args) > 0 && NullSafeOps.get(args, 0) != null ? NullSafeOps.get(args, 0).toString() : "";
        Logger.i("LegoV8ContainerActivity", "execute 4109 prtOp " + prtOp + " " + args);
        if (NullSafeOps.equal("checkStatus", prtOp)) {
            // checkStatus and showPicker create and start the helper if needed.
            getPrinterOpsHelper().checkPrinterStatus();
        } else if (NullSafeOps.equal("showPicker", prtOp)) {
            //展示 打印机 picker
            getPrinterOpsHelper().showPrinterDialog();
        } else if (NullSafeOps.equal("print", prtOp)) {
            //执行 打印
            String data = NullSafeOps.size(args) > 1 && NullSafeOps.get(args, 1) != null ? NullSafeOps.get(args, 1).toString() : null;
            // Printing uses the static entry point with args[1] as a string, or null, so it does
            // not create the helper.
            LegoPrinterOpsHelper.pushRepoPrint(data);
        } else if (NullSafeOps.equal("stopScan", prtOp)) {
            //销毁 打印机
            if (printerOpsHelper != null) {
                printerOpsHelper.printerStopScan();
                printerOpsHelper.stop();
                printerOpsHelper = null;
            }
        } else if (NullSafeOps.equal("getPrinterState", prtOp)) {
            // The only branch that returns a value; every other operation returns null.
            return LegoPrinterOpsHelper.getPrinterState();
        } else {
            Logger.e("LegoV8ContainerActivity", "execute 4109 prtOp unknown method: " + prtOp);
        }
        return null;
    }

    @Override
    public boolean isAtBottom() {
        // Reports false when there is no fragment.
        return containerFragment != null && containerFragment.isScrolledToBottom();
    }

    @Override
    public int getLayoutId() {
        return R.layout.app_lego_page;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request code 100, the code the ocrScan op uses, with data
        // present are forwarded.
        if (resultCode == Activity.RESULT_OK && requestCode == 100 && data != null) {
            // Reads "qrcode" when it is non-empty, and otherwise reads "waybillCode". Example: an
            // empty qrcode with a waybillCode of "YT123" sends {"code":"YT123"}.
            String code = data.getStringExtra(TextUtils.isEmpty(data.getStringExtra("qrcode")) ? "waybillCode" : "qrcode");
            JSONObject arg = new JSONObject();
            try {
                arg.putOpt("code", code);
            } catch (JSONException e) {
                PLog.e("LegoV8ContainerActivity", Log.getStackTraceString(e));
            }
            // The result takes the same path as the installed ops: a provider event when
            // LegoOpProvider supplied them, or the stored "NBMultiScanFetchCode" callback
            // otherwise.
            if (useBizTools) {
                if (bizToolsHelper != null) {
                    bizToolsHelper.dispatchEvent("NBMultiScanFetchCode", arg);
                }
            } else {
                callJsCallback("NBMultiScanFetchCode", arg);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Done before super.onDestroy, so no further message reaches a receiver whose fragment is
        // going away. messageReceiver2 may be null here if the fragment type did not match.
        MessageCenter2.getInstance().unregisterAll(messageReceiver2);
        super.onDestroy();
    }

    /**
     * Bridges MessageCenter2 messages to script callbacks. It keeps the name-to-callback map that
     * the 0x1009 ops fill and that callJsCallback reads.
     */
    @Deprecated
    public static class LegoMessageReceiver implements MessageReceiver {
        /**
         * The weak reference does not keep the fragment alive. Once it is cleared, get() returns
         * null and the resulting exception in onReceive is caught and logged.
         */
        WeakReference<LegoV8ContainerFragment> fragmentRef;
        /**
         * Maps a message name to the callback value stored by the register op. The value is cast
         * to Parser.Node when it is invoked.
         */
        HashMap<String, Object> callbacks = new HashMap<>();

        public LegoMessageReceiver(LegoV8ContainerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public HashMap<String, Object> getCallbacks() {
            return callbacks;
        }

        @Override
        public void onReceive(JsonMessage message) {
            PLog.i("LegoV8ContainerActivity", "onReceive message: " + message.name);
            // Messages without a stored callback are ignored, including names that were registered
            // without one.
            if (!callbacks.containsKey(message.name)) {
                return;
            }
            try {
                ExpressionEvaluator jsBridgeInvoker = fragmentRef.get().getLegoContext().getScriptEngine();
                JSONObject data = null;
                // For this event, the payload is a JSON string under "data" and is parsed into an
                // object. Example: {"data":"{\"k\":1}"} yields {"k":1}. A parse failure leaves
                // data null, which becomes an empty object.
                if (TextUtils.equals(message.name, "h5_notification_event")) {
                    String dataStr = message.data == null ? "" : message.data.optString("data");
                    try {
                        data = new JSONObject(dataStr);
                    } catch (Exception e) {
                        PLog.e("LegoV8ContainerActivity", Log.getStackTraceString(e));
                    }
                } else if (AbTest.isTrue("ab_pro_lego_message_payload_50600", true)) {
                    data = message.data;
                }
                if (data == null) {
                    data = new JSONObject();
                }
                PLog.i("LegoV8ContainerActivity", "legoExecuteData: " + data);
                // Any evaluation error is caught below and logged with the message name.
                jsBridgeInvoker.evaluateNodeWithJson((Parser.Node) callbacks.get(message.name), data);
            } catch (Exception e) {
                PLog.e("LegoV8ContainerActivity", "message name: " + message.name + ", e: " + Log.getStackTraceString(e));
            }
        }
    }
}
