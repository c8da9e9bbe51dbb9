/*
 * Shows the feedback that a station HTTP response asks for. With no toast object, it only shows
 * the error message of a failed call. Otherwise the toast type picks a plain toast, a button
 * dialog, an HTML rich toast or a lego dialog, and then any audio names in the toast are played.
 * Button clicks and dialog closes reach the caller through ToastCallback, and a window, when
 * given, hosts the plain and rich toasts instead of the activity.
 */
package com.valdanor.station.rural.foundation.UiComponent;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Window;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.audio2.AudioPlayDelegate;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.StationLegoDialog;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.uikit.dialog.FontTagHandler;
import com.valdanor.station.uikit.dialog.StandardToastDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RuralGlobalToastUtils {

    /**
     * onCancel and onDismiss default to no-ops, so callers can implement only accept.
     */
    public interface ToastCallback<T> {
        void accept(T value);

        default void onCancel() {
        }
        default void onDismiss() {
        }
    }

    /**
     * The three wrappers below pass null for the window, the callback, or both.
     */
    public static void showToast(StationBaseHttpEntity entity, FragmentActivity activity) {
        showGlobalToast(entity, activity, null, null);
    }

    public static void showToastWindow(StationBaseHttpEntity entity, FragmentActivity activity, Window window) {
        showGlobalToast(entity, activity, window, null);
    }

    public static void showToastCallback(StationBaseHttpEntity entity, FragmentActivity activity, ToastCallback<SuccessToast.Button> callback) {
        showGlobalToast(entity, activity, null, callback);
    }

    public static <T> void showGlobalToast(StationBaseHttpEntity entity, FragmentActivity activity, Window window, final ToastCallback<SuccessToast.Button> toastCallback) {
        // When either argument is null, nothing is shown and no audio plays.
        if (entity == null || activity == null) {
            return;
        }
        // A successful call without a toast shows nothing.
        if (entity.toast == null) {
            if (!entity.success) {
                // 接口内部失败后弹窗一个错误信息
                if (window != null) {
                    ToastHelper.showToastInWindow(activity,window,entity.errorMsg);
                } else {
                    ToastUtil.showInActivity(activity, entity.errorMsg);
                }
            }
            return;
        }
        SuccessToast toast = entity.toast;
        // A type that matches none of the branches shows nothing but still reaches the audio step
        // below.
        if (TextUtils.equals(toast.type, "3")) {
            if (window != null) {
                ToastHelper.showToastInWindow(activity,window,toast.message);
            } else {
                ToastUtil.showInActivity(activity, toast.message);
            }
        } else if (TextUtils.equals(toast.type, "10")) {
            StandardToastDialog standardToastDialog = new StandardToastDialog();
            // The type string is also passed as a number, which is 10 in this branch.
            standardToastDialog.setToast(toast, SafeCalls.parseIntSafely(toast.type));
            // Listener mapping: a button click goes to accept, onDismissed goes to onCancel, and
            // the close icon goes to onDismiss.
            standardToastDialog.setListener(new StandardToastDialog.ToastDialogListener() {
                @Override
                public void onButtonClick(SuccessToast.Button button) {
                    if (toastCallback != null) {
                        toastCallback.accept(button);
                    }
                }

                @Override
                public void onDismissed() {
                    if (toastCallback != null) {
                        toastCallback.onCancel();
                    }
                }

                @Override
                public void onCloseClicked() {
                    if (toastCallback != null) {
                        toastCallback.onDismiss();
                    }
                }
            });
            standardToastDialog.show(activity.getSupportFragmentManager(), "RuralStandardToastDialog");
        } else if (TextUtils.equals(toast.type, "12")) {
            try {
                // toast.message is parsed as HTML with a FontTagHandler for toastfont tags. A
                // failure is logged, and the audio step still runs.
                ToastUtil.showRichInWindow(activity, window, Html.fromHtml(toast.message, null, new FontTagHandler("toastfont")));
            } catch (Exception e) {
                PLog.e("RuralGlobalToastUtils", "toast show with activity: " + NullSafeOps.safeExceptionMessage(e));
            }
        } else if (NullSafeOps.safeStringEquals("20", toast.type) &&
                AbTest.isTrue("ab_station_rural_global_toast_50900", true)) {
            // Type 20 is handled only while the ab_station_rural_global_toast_50900 switch is on,
            // and that switch defaults to true. It needs the ext JSON and a BaseStationActivity
            // for the page params. If either is missing the method returns here, so the audio list
            // is skipped too.
            if (toast.ext == null || !(activity instanceof BaseStationActivity)) {
                Logger.e("RuralGlobalToastUtils", "toast.ext=%s, activity=%s", toast.ext, activity);
                return;
            }
            StationLegoDialog dialog = new StationLegoDialog(activity);
            BaseStationActivity stationActivity = (BaseStationActivity) activity;
            // This is a copy of the page params, so the page_sn override below leaves the
            // activity's map untouched.
            Map<String, String> params = new HashMap<>(stationActivity.getPageParams());
            // When parsing yields null, setData is skipped, but the dialog is still configured and
            // shown.
            DialogContentEntity entity1 = JSONFormatUtils.fromJson(toast.ext, DialogContentEntity.class);
            if (entity1 != null) {
                entity1.visible = false;
                // The dialog's own hostPageSn wins over the page's page_sn. For example, a
                // hostPageSn X replaces page_sn in params, while an empty one makes popupSn reuse
                // the page's page_sn.
                String popupSn = entity1.hostPageSn;
                if (!TextUtils.isEmpty(popupSn)) {
                    NullSafeOps.safeMapPut(params, "page_sn", popupSn);
                } else {
                    popupSn = (String) NullSafeOps.safeMapGet(params, "page_sn");
                }
                dialog.setData(entity1, params, popupSn);
            }
            dialog.setDisplayFlags(true, true);
            dialog.setClickCallback(new ValueConsumer() {
                @Override
                public void accept(Object result) {
                    handleResult((JSONObject) result);
                }
                public void handleResult(JSONObject jsonObject) {
                    try {
                        // Results with popup_key come from the popup itself. Any other result is
                        // parsed as a button JSON and handed straight to toastCallback.
                        if (jsonObject.has("popup_key")) {
                            boolean hasClosed = jsonObject.optBoolean("has_closed");
                            boolean hasJumped = jsonObject.optBoolean("has_jumped");
                            String schema = jsonObject.optString("schema_url");

                            SuccessToast.Button callbackButton = new SuccessToast.Button();
                            // For example, has_jumped false with schema_url set gives event_type 1
                            // carrying the schema, while has_jumped true or an empty schema gives
                            // 0.
                            if (!hasJumped && !TextUtils.isEmpty(schema)) {
                                // 未执行跳转
                                callbackButton.event_type = 1;
                                callbackButton.schema = schema;
                            } else {
                                callbackButton.event_type = 0;
                            }
                            // With no toastCallback, the button is dropped and the dialog still
                            // closes.
                            if (toastCallback != null) {
                                toastCallback.accept(callbackButton);
                            }
                            // The dialog is closed here only when the popup reports that it has
                            // not closed itself.
                            if (!hasClosed) {
                                dialog.close(activity);
                            }
                        } else {
                            final SuccessToast.Button button = JsonUtil.fromJson(jsonObject.toString(), SuccessToast.Button.class);
                            if (button != null) {
                                toastCallback.accept(button);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while handling the result, including a failed cast or
                        // parse, is logged and not rethrown.
                        Logger.e("RuralGlobalToastUtils", e);
                    }
                }
            });
            dialog.show();
        }
        // Audio plays after every branch that did not return early, whatever the toast type.
        if (toast.audio_list != null && NullSafeOps.safeListSize(toast.audio_list)!= 0) { //播放语音
            // With the ab_station_rural_audio_list_protect_51100 switch on (default false), each
            // name is played one by one: through AudioManager2 when isAudioPlayOpt holds, and
            // through StationAudioPlayer otherwise. With the switch off, AudioPlayDelegate takes
            // the whole list.
            if (AbTest.isTrue("ab_station_rural_audio_list_protect_51100", false)) {
                Iterator iterator = NullSafeOps.safeIterator(toast.audio_list);
                while (iterator.hasNext()) {
                    String name = (String) iterator.next();
                    if (AbUtils.isAudioPlayOpt()){
                        com.valdanor.station.audio.AudioManager2.getInstance().playByName(activity,name);
                        continue;
                    }
                    StationAudioPlayer.getInstance().playByName(activity,name);
                }
            }else {
                AudioPlayDelegate delegate = new AudioPlayDelegate(null,null,null);
                delegate.playAudioList(toast.audio_list);
            }
        }
    }
}
