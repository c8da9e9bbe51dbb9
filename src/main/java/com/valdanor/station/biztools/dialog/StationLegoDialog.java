/*
 * Shows a full-screen lego page as an overlay dialog on top of an activity's window decor view.
 * setData must run first to supply the entity, page context and pageSn. show() then attaches or
 * reuses a hidden StationLegoView as the decor's last child and, on a posted runnable, loads a
 * lego fragment into it through the router-provided ILegoFactory. The loaded page calls back
 * through numbered custom actions; one of them matches the pageSn it reports against
 * HomeDialogUnion.curPageSn to decide visibility. startAutoClose can show a loading mask that a
 * main-thread timer or that visibility check hides, and close() cancels the timer, detaches the
 * overlay and removes the fragment.
 */
package com.valdanor.station.biztools.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melvetor.android.common.entity.ForwardProps;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.device.MultiWindowHelper;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.lego.service.ILegoActionProvider;
import com.valdanor.pinduoduo.lego.service.ILegoFactory;
import com.valdanor.pinduoduo.lego.service.events.LegoLifecycleListener;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.router.Router;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.report.HomeUnionDialogReport;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.lego.LegoHost;
import com.valdanor.station.biztools.lego.LegoNotificationReceiver;
import com.valdanor.station.biztools.lego.LegoOpProvider;
import com.valdanor.station.biztools.utils.ActionHandler;
import com.valdanor.station.biztools.utils.IntPair;
import com.valdanor.station.biztools.utils.SystemBarUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StationLegoDialog {
    /**
     * Receiver that handleMessageEvent registers with MessageCenter2 and whose callback map it
     * fills; while it is null, register and unregister requests are ignored.
     */
    protected LegoNotificationReceiver target;
    /**
     * Host context. The methods here test its type (Activity, FragmentActivity or
     * BaseStationActivity) before casting and stop early on a mismatch.
     */
    private Context context;
    /**
     * Cached overlay view. It stays null until ensureLegoView finds or creates one, and close
     * resets it to null, so the next ensureLegoView clears the view's children again.
     */
    private StationLegoView legoView;
    /**
     * Key/value pairs handed to the lego page through action 4098 and LegoHost.getPageContext. It
     * starts empty, and setData swaps a null argument for an empty map.
     */
    private Map<String, String> pageContext;
    private String pageSn;
    private DialogContentEntity entity;
    /**
     * Built by setData only for a valid entity; isDataReady requires both it and its type.
     */
    private ForwardProps forwardProps;
    private ValueConsumer<JSONObject> clickCallback;
    private EventListener eventListener;
    /**
     * Fragment returned by the last load, kept so close can remove it from the fragment manager.
     */
    private Fragment fragment;

    /**
     * Bound to the main looper so the auto-close timer runs on the UI thread, where the mask is
     * hidden.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Timer body armed by startAutoClose. When it fires it calls cancelAutoClose, which removes
     * this runnable again and hides the mask.
     */
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            cancelAutoClose();
        }
    };
    /**
     * True between startAutoClose showing the mask and cancelAutoClose handling it, so hideMask is
     * only attempted when a mask was actually shown.
     */
    private boolean autoCloseScheduled = false;
    /**
     * When true, the visibility check shows the view without requiring a matching pageSn.
     */
    private boolean forceVisible = false;
    /**
     * When true, show clears FLAG_TRANSLUCENT_STATUS after loading, unless the view's immersive
     * guard is enabled.
     */
    private boolean transparentStatus = false;
    /**
     * Passed to SystemBarUtils.getSystemBarSize when the overlay's padding is computed.
     */
    private boolean overlaySystemBars = false;

    public StationLegoDialog(Context context) {
        this.pageContext = new HashMap<>();
        this.context = context;
    }

    /**
     * Both the entity URL and the forwarded type must be non-empty. setData sets the type only for
     * a valid entity, so calling show without a valid setData makes either loader close instead of
     * loading.
     */
    private boolean isDataReady() {
        return entity != null && !TextUtils.isEmpty(entity.legoUrl)
                && forwardProps != null && !TextUtils.isEmpty(forwardProps.getType());
    }

    /**
     * Returns the overlay view, or null when the context is not an Activity or its decor view is
     * not a FrameLayout. A cached view is returned untouched. Otherwise the first StationLegoView
     * child of the decor is reused, or a new one is made, and its old children are cleared.
     * Because isShowing calls this too, asking isShowing after close attaches a fresh hidden view.
     */
    private View ensureLegoView(final Context context) {
        if (legoView != null) {
            return legoView;
        }
        if (!(context instanceof Activity)) {
            return null;
        }
        View windowDecorView = ((Activity) context).getWindow().getDecorView();
        if (!(windowDecorView instanceof FrameLayout)) {
            return null;
        }
        final FrameLayout rootView = (FrameLayout) windowDecorView;
        StationLegoView legoView = null;
        int childCount = rootView.getChildCount();
        // Only the first StationLegoView found is reused; close likewise removes only the first
        // one.
        for (int childIdx = 0; childIdx < childCount; childIdx++) {
            View childView = rootView.getChildAt(childIdx);
            if (childView instanceof StationLegoView) {
                legoView = (StationLegoView) childView;
                break;
            }
        }
        if (legoView == null) {
            legoView = new StationLegoView(rootView.getContext());
        }

        // The overlay must be the decor's last child so it draws above the activity content. A new
        // view, or one with other views added above it, is re-added at the end, full size and GONE
        // until the visibility check shows it. A view already on top keeps its current visibility.
        if (rootView.getChildAt(rootView.getChildCount() - 1) != legoView) {
            rootView.removeView(legoView);
            rootView.addView(legoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            legoView.setVisibility(View.GONE);
        }

        this.legoView = legoView;
        // Clears any earlier page's content before a new fragment is loaded into this container.
        this.legoView.removeAllViews();
        return this.legoView;
    }

    /**
     * Runs when the timer fires, when a loaded page reports visibility, and from close. The
     * callback is always removed. hideMask is only attempted when startAutoClose set the flag, and
     * it is skipped if the activity is finishing or destroyed.
     */
    private void cancelAutoClose() {
        handler.removeCallbacks(dismissTask);
        if (!autoCloseScheduled) {
            return;
        }
        if (context instanceof BaseStationActivity) {
            BaseStationActivity activity = (BaseStationActivity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.hideMask();
            }
            // The flag is reset even when hideMask was skipped, so a repeated call does nothing
            // more.
            autoCloseScheduled = false;
        }
    }

    /**
     * Older loader, used by show only when the ab_union_lego_op_abandon_53001 flag is true. It
     * configures the factory with inline numbered actions instead of LegoOpProvider and returns
     * the factory's fragment after loadInto. Invalid data, a non-FragmentActivity context or a
     * null view closes the dialog and returns null. Any exception during setup also closes it,
     * dismisses the factory if one was obtained, and returns null.
     */
    @Deprecated
    private Fragment loadFragmentViaRouter(View stationLegoView) {
        if (!isDataReady() || !(context instanceof FragmentActivity) || stationLegoView == null) {
            close(context);
            return null;
        }
        ILegoFactory legoFactory = null;
        try {
            // A null conversion result is swapped for an empty JSONObject when passed to data
            // below.
            JSONObject customDataJsonObj = JSONFormatUtils.jsonElementToJSONObject(entity.customContent);
            Bundle bundle = new Bundle();
            // Arguments for the loaded fragment: the page URL, no loading indicator, the pageSn
            // and lego_style 1.
            bundle.putSerializable("props", new ForwardProps(entity.legoUrl));
            bundle.putSerializable("disable_loading", true);
            bundle.putSerializable("page_sn", pageSn);
            bundle.putSerializable("lego_style", 1);

            legoFactory = Router.build("LegoFactory").getModuleService(ILegoFactory.class);
            // Action 4097 converts its first argument to a JSONObject when the argument is a node
            // that converts to an object; otherwise it uses an empty one. It then closes the
            // dialog and reports that object to the event listener as a complete event.
            legoFactory.url(entity.legoUrl)
                    .data(customDataJsonObj == null ? new JSONObject() : customDataJsonObj)
                    .customAction(4097, new RawBridgeFunction() {
                        @Override
                        public Object callRaw(List arguments, Context context) {
                            JSONObject arg0JsObj = new JSONObject();
                            if (!arguments.isEmpty() && arguments.get(0) instanceof Parser.Node) {
                                Object paramJsObjVal = ValueConverter.nodeToJson((Parser.Node) arguments.get(0));
                                if (paramJsObjVal instanceof JSONObject) {
                                    arg0JsObj = (JSONObject) paramJsObjVal;
                                }
                            }
                            Logger.i("StationLegoDialog", "execute 4097 arg0JsObj:%s", arg0JsObj);
                            close(StationLegoDialog.this.context);
                            if (eventListener != null) {
                                eventListener.onEvent("complete", arg0JsObj);
                            }
                            return null;
                        }
                    });

            final ILegoFactory finalLegoFactory = legoFactory;
            // Actions from the ms_op_provider service are added after 4097 and before the
            // remaining inline actions, and they receive pageContext.
            SparseArray<RawBridgeFunction> customActions = Router.build("ms_op_provider").getModuleService(ILegoActionProvider.class)
                    .buildActions(null, finalLegoFactory, pageContext);

            // A failure while copying the provided actions is only logged, so the page still loads
            // with the inline actions.
            try {
                SparseArray<RawBridgeFunction> opMap = customActions;
                for (int i = 0, size = opMap.size(); i < size; i++) {
                    legoFactory.customAction(opMap.keyAt(i), opMap.valueAt(i));
                }
            } catch (Exception e) {
                Logger.e("StationLegoDialog", e);
            }

            final View finalStationLegoView = stationLegoView;

            // Action 4098 returns pageContext as a new JSONObject built from the map's entries.
            return legoFactory.customAction(4098, new RawBridgeFunction() {
                @Override
                public Object callRaw(List arguments, Context context) {
                    Logger.i("StationLegoDialog", "execute 4098, pageContext:" + pageContext);
                    return new JSONObject(pageContext);
                }
            }).customAction(4099, new RawBridgeFunction() {
                @Override
                public Object callRaw(List arguments, Context context) {
                    // Any visibility report ends the loading mask early and stops its timer.
                    cancelAutoClose();
                    boolean visibilityChanged;
                    String pageSnFromLego = "";
                    if (!arguments.isEmpty() && arguments.get(0) instanceof Parser.Node) {
                        pageSnFromLego = ((Parser.Node) arguments.get(0)).toString();
                    }
                    // Same rule as updateVisibility: visible if forceVisible, or if the view
                    // exists and the non-empty pageSn from the page equals
                    // HomeDialogUnion.curPageSn. Example: with curPageSn A, a report of A shows
                    // the view, B closes the dialog, and an empty report leaves it hidden but
                    // open.
                    visibilityChanged = forceVisible
                            || !(finalStationLegoView == null
                            || TextUtils.isEmpty(pageSnFromLego)
                            || !TextUtils.equals(HomeDialogUnion.curPageSn, pageSnFromLego));
                    Logger.i("StationLegoDialog", "execute 4099, set visible:"
                            + visibilityChanged + ", cur pageSn:" + HomeDialogUnion.curPageSn
                            + ", pageSnFromLego: " + pageSnFromLego);
                    if (visibilityChanged) {
                        finalStationLegoView.setVisibility(View.VISIBLE);
                        finalStationLegoView.setClickable(true);
                    } else if (!TextUtils.isEmpty(pageSnFromLego)) {
                        close(StationLegoDialog.this.context);
                    }
                    // The outcome is reported whether or not the view was shown.
                    HomeUnionDialogReport.reportResult(entity, pageSn, visibilityChanged);
                    return visibilityChanged;
                }
            }).customAction(4100, new RawBridgeFunction() {
                @Override
                public Object callRaw(List arguments, Context context) {
                    Logger.i("StationLegoDialog", "execute 4100 " + arguments);
                    // Actions 4100 and 4101 pass the first argument as a string, or null when it
                    // is missing, to ActionHandler, and return true.
                    ActionHandler.openInstallSourceSettings(!arguments.isEmpty() && arguments.get(0) != null ? arguments.get(0).toString() : null, context);
                    return true;
                }
            }).customAction(4101, new RawBridgeFunction() {
                @Override
                public Object callRaw(List arguments, Context context) {
                    Logger.i("StationLegoDialog", "execute 4101 " + arguments);
                    ActionHandler.dialNumber(arguments.size() > 0 && arguments.get(0) != null ? arguments.get(0).toString() : null, context);
                    return true;
                }
            }).customAction(4103, new RawBridgeFunction() {
                @Override
                public Object callRaw(List arguments, Context context) {
                    // Action 4103 forwards its second argument to clickCallback only when the
                    // first argument is clickAction.
                    String arg0 = arguments.size() > 0 && arguments.get(0) != null ? arguments.get(0).toString() : null;
                    JSONObject arg1JsObj = new JSONObject();
                    if (arguments.size() > 1 && arguments.get(1) instanceof Parser.Node) {
                        Object paramJsObjVal = ValueConverter.nodeToJson((Parser.Node) arguments.get(1));
                        arg1JsObj = (JSONObject) paramJsObjVal;
                    }
                    Logger.i("StationLegoDialog", "execute 4103 arg0:%s, arg1JsObj:%s", arg0, arg1JsObj);
                    if (TextUtils.equals("clickAction", arg0)) {
                        if (clickCallback != null) {
                            clickCallback.accept(arg1JsObj);
                        }
                    }
                    return true;
                }
            }).customAction(4105, new RawBridgeFunction() {
                @Override
                public Object callRaw(List arguments, Context context) {
                    // Action 4105 handles message register, unregister and send requests.
                    return handleMessageEvent(arguments, context);
                }
            }).listener(new LegoLifecycleListener() {
                @Override
                public void onStart() {
                    Logger.d("StationLegoDialog", "onPageLoadStart");
                }

                @Override
                public void onFinish() {
                    Logger.i("StationLegoDialog", "onPageLoadFinish");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // A page load error closes the dialog and removes the overlay.
                    close(context);
                    Logger.i("StationLegoDialog", "onPageLoadError errorCode:" + errorCode + ", errorMsg:"
                            + errorMsg);
                }
            }).loadInto(context, ((FragmentActivity) context).getSupportFragmentManager(), stationLegoView.getId(), bundle)
                    .getFragment();
        } catch (Exception e) {
            close(context);
            SafeInvoker.acceptIfPresent(legoFactory, ILegoFactory::dismiss);
            Logger.i("StationLegoDialog", "getLegoFragment", e);
        }
        return null;
    }

    /**
     * Default loader used by show. It configures the factory like loadFragmentViaRouter but takes
     * its custom actions from LegoOpProvider, which calls back into this dialog through the
     * LegoHost below. It returns the fragment after loadInto. It returns null after closing the
     * dialog when data, context or view are unusable, or when setup throws.
     */
    private Fragment createLegoFragment(View stationLegoView) {
        if (!isDataReady() || !(context instanceof FragmentActivity) || stationLegoView == null) {
            close(context);
            return null;
        }
        ILegoFactory legoFactory = null;
        try {
            JSONObject customDataJsonObj = JSONFormatUtils.jsonElementToJSONObject(entity.customContent);
            Bundle bundle = new Bundle();
            bundle.putSerializable("props", new ForwardProps(entity.legoUrl));
            bundle.putSerializable("disable_loading", true);
            bundle.putSerializable("page_sn", pageSn);
            bundle.putSerializable("lego_style", 1);

            legoFactory = Router.build("LegoFactory").getModuleService(ILegoFactory.class);
            // Final copy so the LegoHost callbacks can reach the factory's LegoContext.
            final ILegoFactory finalLegoFactory = legoFactory;
            legoFactory.url(entity.legoUrl)
                    .data(customDataJsonObj == null ? new JSONObject() : customDataJsonObj)
                    .listener(new LegoLifecycleListener() {
                        @Override
                        public void onStart() {
                            Logger.d("StationLegoDialog", "onPageLoadStart");
                        }

                        @Override
                        public void onFinish() {
                            Logger.i("StationLegoDialog", "onPageLoadFinish");
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            close(context);
                            Logger.i("StationLegoDialog", "onPageLoadError errorCode:" + errorCode + ", errorMsg:"
                                    + errorMsg);
                        }
                    });

            final View finalStationLegoView = stationLegoView;
            // The op provider supplies the custom lego actions and calls back into this dialog.
            SparseArray<RawBridgeFunction> customActions = new LegoOpProvider(context, new LegoHost() {
                @Override
                public Map<String, String> getPageContext() {
                    return pageContext;
                }

                @Override
                public LegoContext getLegoContext() {
                    return finalLegoFactory != null ? finalLegoFactory.getLegoContext() : null;
                }

                @Override
                public boolean handleCustomCall(List arguments, Context context) {
                    // The provider's visibility call goes to updateVisibility, and its Boolean
                    // result is unboxed through UnboxGuard.
                    return UnboxGuard.safeUnbox(updateVisibility(arguments, context, finalStationLegoView));
                }

                @Override
                public void onDataReady(JSONObject data) {
                    if (clickCallback != null) {
                        clickCallback.accept(data);
                    }
                }

                @Override
                public void onCustomProperty(JSONObject prop) {
                    close(context);
                }

                @Override
                public void onNativeEvent(String event, JSONObject extra) {
                    if (eventListener != null) {
                        eventListener.onEvent(event, extra);
                    }
                }
            }).buildOpMap();

            // Copy failures are only logged, so the page still loads, possibly without some
            // actions.
            try {
                SparseArray<RawBridgeFunction> opMap = customActions;
                for (int i = 0, size = opMap.size(); i < size; i++) {
                    legoFactory.customAction(opMap.keyAt(i), opMap.valueAt(i));
                }
            } catch (Exception e) {
                Logger.e("StationLegoDialog", e);
            }

            // The overlay view's id is the container id passed with the activity's support
            // fragment manager.
            legoFactory.loadInto(context, ((FragmentActivity) context).getSupportFragmentManager(), stationLegoView.getId(), bundle);
            return legoFactory.getFragment();
        } catch (Exception e) {
            close(context);
            SafeInvoker.acceptIfPresent(legoFactory, ILegoFactory::dismiss);
            Logger.i("StationLegoDialog", "getLegoFragment", e);
        }
        return null;
    }

    /**
     * Decides whether the loaded page may be shown, taking the first argument as the pageSn it
     * reports. The page is visible when forceVisible is set, or when the view is non-null and that
     * pageSn is non-empty and equals HomeDialogUnion.curPageSn. Example: with curPageSn B, a
     * report of B shows the view and makes it clickable, and C closes the dialog. An empty report
     * closes only under the ab_always_close_lego_dialog_53000 flag (default false); otherwise the
     * view stays hidden. The result is reported and returned either way.
     */
    private Boolean updateVisibility(List arguments, Context context, View stationLegoView) {
        // The page has answered, so the loading mask and its timer are no longer needed.
        cancelAutoClose();
        String pageSnFromLego = "";
        if (!arguments.isEmpty() && NullSafeOps.safeListGet(arguments, 0) instanceof Parser.Node) {
            pageSnFromLego = ((Parser.Node) NullSafeOps.safeListGet(arguments, 0)).toString();
        }
        boolean contentLegalToShow = forceVisible
                || !(stationLegoView == null
                || TextUtils.isEmpty(pageSnFromLego)
                || !TextUtils.equals(HomeDialogUnion.curPageSn, pageSnFromLego));
        Logger.i("StationLegoDialog", "execute 4099, set visible:"
                + contentLegalToShow + ", cur pageSn:" + HomeDialogUnion.curPageSn
                + ", pageSnFromLego: " + pageSnFromLego);
        if (contentLegalToShow) {
            // 0 is View.VISIBLE.
            NullSafeOps.safeSetVisibility(stationLegoView, 0);
            stationLegoView.setClickable(true);
        } else if (!TextUtils.isEmpty(pageSnFromLego)
                || AbTest.isTrue("ab_always_close_lego_dialog_53000", false)) {
            close(this.context);
        }
        HomeUnionDialogReport.reportResult(entity, pageSn, contentLegalToShow);
        return contentLegalToShow;
    }

    /**
     * Handles action 4105. The first argument picks register, unregister or send, and the second,
     * converted to a JSONObject, carries name, callback and payload. Unknown types and missing
     * names do nothing, and the result is always true.
     */
    @Deprecated
    private Object handleMessageEvent(List arguments, Context context) {
        Logger.i("StationLegoDialog", "execute 4105 " + arguments);
        String opType = NullSafeOps.safeListSize(arguments) > 0 && NullSafeOps.safeListGet(arguments, 0) != null ? NullSafeOps.safeListGet(arguments, 0).toString() : null;
        JSONObject arg1JsObj = new JSONObject();
        if (NullSafeOps.safeListSize(arguments) > 1 && NullSafeOps.safeListGet(arguments, 1) instanceof Parser.Node) {
            Object paramJsObjVal = ValueConverter.nodeToJsonValue((Parser.Node) NullSafeOps.safeListGet(arguments, 1), true);
            arg1JsObj = (JSONObject) paramJsObjVal;
        }
        PLog.i("StationLegoDialog", "arg1JsObj: " + arg1JsObj.toString());

        if (TextUtils.equals("register", opType)) {
            String msgName = "";
            if (arg1JsObj.has("name")) {
                msgName = arg1JsObj.optString("name");
            }
            if (!TextUtils.isEmpty(msgName) && target != null) {
                // The receiver is registered for this single message name, and the page's callback
                // is stored in target's callback map under the same name.
                MessageCenter2.getInstance().registerReceivers(target, Collections.singletonList(msgName));
                if (arg1JsObj.has("callback")) {
                    NullSafeOps.safeHashMapPut(target.getCallbackMap(), msgName, arg1JsObj.opt("callback"));
                }
            }
        } else if (TextUtils.equals("unregister", opType)) {
            String msgName = "";
            if (arg1JsObj.has("name")) {
                msgName = arg1JsObj.optString("name");
            }
            if (!TextUtils.isEmpty(msgName) && target != null) {
                // Unregistering also drops the stored callback for that name.
                MessageCenter2.getInstance().unregisterReceivers(target,
                        Collections.singletonList(msgName));
                target.getCallbackMap().remove(msgName);
            }
        } else if (TextUtils.equals("send", opType)) {
            if (arg1JsObj.has("name")) {
                String name = arg1JsObj.optString("name");
                PLog.i("StationLegoDialog", "send msg: " + name);

                JSONObject payload = new JSONObject();
                if (arg1JsObj.has("payload")) {
                    // optJSONObject yields null when payload is not a JSON object.
                    payload = arg1JsObj.optJSONObject("payload");
                } else {
                    PLog.w("StationLegoDialog", "do not have payload");
                }

                final JsonMessage jsonMessage = new JsonMessage(name);
                // Under this flag (default true), a non-null payload becomes the message data
                // itself. Otherwise the payload, even a null one, is nested under a payload key.
                if (AbTest.isTrue("ab_fix_lego_payload_50600", true)) {
                    if (payload != null) {
                        jsonMessage.data = payload;
                    }
                } else {
                    jsonMessage.put("payload", payload);
                }
                MessageCenter2.getInstance().sendMessage(jsonMessage);
            }
        }
        return true;
    }

    /**
     * Default true; when false, multi-window states never suppress bottom padding.
     */
    private boolean isMultiWindowAdaptEnabled() {
        return AbTest.isTrue("ab_uni_popup_adapt_multi_window_6240", true);
    }

    /**
     * Pads the overlay so its content clears the system bars. A true applyTop or applyBottom sets
     * that side to 0; otherwise top takes systemBarSize.second and bottom takes
     * systemBarSize.first. Bottom is also 0 in multi-window, split-screen, freeform or
     * picture-in-picture when the adapt flag is on. Example: show passes true and false, so top is
     * 0 and bottom is first unless one of those window modes applies. Errors are logged and leave
     * the padding unchanged.
     */
    private void applySystemBarPadding(Context context, View target, boolean applyTop, boolean applyBottom) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        try {
            IntPair systemBarSize = SystemBarUtils.getSystemBarSize(activity, overlaySystemBars);
            int topPadding = applyTop ? 0 : systemBarSize.second;
            // isInPictureInPictureMode exists from API 24 (N), hence the version check before
            // calling it.
            boolean skip = isMultiWindowAdaptEnabled()
                    && (MultiWindowHelper.isInMultiWindow(activity)
                    || MultiWindowHelper.isInSplitScreen(activity)
                    || MultiWindowHelper.isInFreeformWindow(activity)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode()));
            int bottomPadding = (skip || applyBottom) ? 0 : systemBarSize.first;
            if (target != null) {
                target.setPadding(0, topPadding, 0, bottomPadding);
            }
        } catch (Exception e) {
            Logger.i("StationLegoDialog", "overlaySystemBars", e);
        }
    }

    /**
     * Safe to call repeatedly. It cancels the mask timer, forgets the cached view, removes the
     * first StationLegoView from the decor and, under a flag that defaults on, removes the loaded
     * fragment immediately. A non-Activity argument or a non-FrameLayout decor stops it after the
     * first two steps, leaving the fragment in place.
     */
    public void close(Context activity) {
        cancelAutoClose();
        legoView = null;
        if (!(activity instanceof Activity)) {
            return;
        }
        View windowDecorView = ((Activity) activity).getWindow().getDecorView();
        if (!(windowDecorView instanceof FrameLayout)) {
            return;
        }
        FrameLayout rootView = (FrameLayout) windowDecorView;
        int childCount = rootView.getChildCount();
        for (int childIdx = 0; childIdx < childCount; childIdx++) {
            View childView = rootView.getChildAt(childIdx);
            if (childView instanceof StationLegoView) {
                rootView.removeView(childView);
                break;
            }
        }

        // commitNowAllowingStateLoss removes the fragment synchronously, even after the activity
        // state was saved. Other failures are logged, and the reference is dropped either way.
        if (AbTest.isTrue("ab_station_lego_dialog_close_51300", true)
                && fragment != null) {
            try {
                ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Logger.e("StationLegoDialog", "close error: " + NullSafeOps.safeGetMessage(e));
            }
            fragment = null;
        }
        Logger.i("StationLegoDialog", "close");
    }

    public void setClickCallback(ValueConsumer<JSONObject> clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * forceVisible skips the pageSn match in the visibility check; transparentStatus lets show
     * clear the translucent status flag.
     */
    public void setDisplayFlags(boolean forceVisible, boolean transparentStatus) {
        this.forceVisible = forceVisible;
        this.transparentStatus = transparentStatus;
    }

    /**
     * Must run before show. An invalid entity is still stored, but the early return leaves
     * forwardProps, pageContext and pageSn unchanged. isDataReady then fails on the empty URL, so
     * show closes instead of loading.
     */
    public void setData(DialogContentEntity entity, Map<String, String> pageContext, String pageSn) {
        this.entity = entity;
        if (entity == null || TextUtils.isEmpty(entity.legoUrl)) {
            Logger.i("StationLegoDialog", "illegal entity");
            return;
        }
        forwardProps = new ForwardProps(entity.legoUrl);
        forwardProps.setType("pdd_lego_v8_container");
        forwardProps.setUrl(entity.legoUrl);
        this.pageContext = pageContext == null ? new HashMap<>() : pageContext;
        this.pageSn = pageSn;
        Logger.i("StationLegoDialog", "setData pageContext:" + pageContext + ", pageSn:" + pageSn);
    }

    /**
     * Not free of side effects: through ensureLegoView it may attach a hidden overlay to the decor
     * and clear its content.
     */
    public boolean isShowing() {
        View targetLegoView = ensureLegoView(context);
        return targetLegoView != null && targetLegoView.getVisibility() == View.VISIBLE;
    }

    /**
     * Gets or attaches the overlay, pads it, and posts the fragment load to a later main-thread
     * pass after the view has been added. The view stays hidden until the page's visibility call
     * allows it.
     */
    public void show() {
        Logger.i("StationLegoDialog", "show");
        final StationLegoView targetLegoView = (StationLegoView) ensureLegoView(context);

        // Runs before the null check; applySystemBarPadding tolerates a null view and a
        // non-Activity context.
        applySystemBarPadding(context, targetLegoView, true, false);

        if (targetLegoView == null) {
            return;
        }
        targetLegoView.setImmersiveGuardEnabled(AbTest.isTrue("ab_station_lego_dialog_immersive_5301", true));
        targetLegoView.post(new Runnable() {
            @Override
            public void run() {
                // With the flag at its default of false, createLegoFragment is used; when true,
                // loadFragmentViaRouter is used.
                if (!AbTest.isTrue("ab_union_lego_op_abandon_53001", false)) {
                    fragment = createLegoFragment(targetLegoView);
                } else {
                    fragment = loadFragmentViaRouter(targetLegoView);
                }
                Logger.i("StationLegoDialog", "show fragment:" + fragment);
                // The Activity cast holds because ensureLegoView only returns a view for an
                // Activity context.
                if (transparentStatus && !targetLegoView.getImmersiveGuardEnabled()) {
                    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        });
    }

    /**
     * Shows the loading mask only when entity.loadType is above 0 and the context is a live
     * BaseStationActivity. The flag argument is true when loadType is 2 or more, so 1 gives false
     * and 3 gives true. Only in that case is the timer armed.
     */
    public void startAutoClose() {
        if (entity == null || entity.loadType <= 0) {
            return;
        }
        if (!(context instanceof BaseStationActivity)) {
            return;
        }
        BaseStationActivity activity = (BaseStationActivity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.showMessageWithFlag("",
                entity.loadType >= 2,
                ProgressStyle.BLACK.label);
        autoCloseScheduled = true;
        // Hide the loading indicator if the lego page has not reported back within 15 seconds.
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, 15000L);
    }

    /**
     * Read only by applySystemBarPadding, so it takes effect on the next show.
     */
    public void setOverlaySystemBars(boolean overlaySystemBars) {
        this.overlaySystemBars = overlaySystemBars;
    }

    /**
     * Receives named events with JSON extras: complete from action 4097, and any event forwarded
     * through LegoOpProvider's onNativeEvent.
     */
    public interface EventListener {
        void onEvent(String event, JSONObject extra);
    }
}
