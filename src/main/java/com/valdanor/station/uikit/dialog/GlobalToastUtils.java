package com.valdanor.station.uikit.dialog;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Window;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.audio2.AudioPlayDelegate;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.StationLegoDialog;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Turns the toast field of an HTTP response into a toast, dialog or audio playback chosen by the
 * toast's type string.
 */
public class GlobalToastUtils {

    public interface ToastShowListener {
        void onToastShow();
    }

    public static void show(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity) {
        showWithWindow(stationBaseHttpEntity, fragmentActivity, (Window) null);
    }

    public static void showWithWindow(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, Window window) {
        showToast(stationBaseHttpEntity, fragmentActivity, null, null, null, null, false, window, 0);
    }

    public static <T> void showWithCallback(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> valueConsumer) {
        showWithAllCallbacks(stationBaseHttpEntity, fragmentActivity, valueConsumer, null, null);
    }

    /**
     * The name inbound's shelf list uses for showWithCallback.
     */
    public static <T> void showSuccessToast(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> valueConsumer) {
        showWithCallback(stationBaseHttpEntity, fragmentActivity, valueConsumer);
    }

    public static <T> void showWithCallbacks(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> valueConsumer, ValueConsumer valueConsumer2) {
        showWithAllCallbacks(stationBaseHttpEntity, fragmentActivity, valueConsumer, valueConsumer2, null);
    }

    public static <T> void showWithAllCallbacks(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> valueConsumer, ValueConsumer valueConsumer2, ValueConsumer valueConsumer3) {
        showToast(stationBaseHttpEntity, fragmentActivity, valueConsumer, valueConsumer2, valueConsumer3, null, false, null, 0);
    }

    public static <T> void showWithListener(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> valueConsumer, ValueConsumer valueConsumer2, ValueConsumer valueConsumer3, ToastShowListener toastShowListener, boolean z, Window window) {
        showToast(stationBaseHttpEntity, fragmentActivity, valueConsumer, valueConsumer2, valueConsumer3, toastShowListener, z, window, 0);
    }

    /**
     * Does nothing when the entity or activity is null. A window, when given, routes plain toasts
     * into that window instead of the activity.
     */
    public static <T> void showToast(StationBaseHttpEntity stationBaseHttpEntity, final FragmentActivity fragmentActivity, final ValueConsumer<T> valueConsumer, final ValueConsumer valueConsumer2, final ValueConsumer valueConsumer3, ToastShowListener toastShowListener, boolean z, Window window, int i) {
        String str;
        if (stationBaseHttpEntity != null && fragmentActivity != null) {
            SuccessToast successToast3 = stationBaseHttpEntity.toast;
            final SuccessToast successToast4 = successToast3;
            // Without a toast object, only a failed response shows its error message; a successful
            // one shows nothing and plays no audio.
            if (successToast3 == null) {
                if (!stationBaseHttpEntity.success) {
                    if (window != null) {
                        ToastHelper.showToastInWindow(fragmentActivity, window, stationBaseHttpEntity.errorMsg);
                    } else {
                        ToastUtil.showActivityText(fragmentActivity, stationBaseHttpEntity.errorMsg);
                    }
                    if (toastShowListener != null) {
                        toastShowListener.onToastShow();
                        return;
                    }
                    return;
                }
                return;
            }
            // Types "3" and "9" behave identically: a plain message toast followed by the show
            // listener.
            if (TextUtils.equals(successToast4.type, "3")) {
                if (window != null) {
                    ToastHelper.showToastInWindow(fragmentActivity, window, successToast4.message);
                } else {
                    ToastUtil.showActivityText(fragmentActivity, successToast4.message);
                }
                if (toastShowListener != null) {
                    toastShowListener.onToastShow();
                }
            } else if (TextUtils.equals(successToast4.type, "9")) {
                if (window != null) {
                    ToastHelper.showToastInWindow(fragmentActivity, window, successToast4.message);
                } else {
                    ToastUtil.showActivityText(fragmentActivity, successToast4.message);
                }
                if (toastShowListener != null) {
                    toastShowListener.onToastShow();
                }
            } else if (TextUtils.equals(successToast4.type, "4")) {
                // Confirm dialogs need ext; without it the method returns before any audio is
                // played.
                if (successToast4.ext == null) {
                    return;
                }
                StandardNormalDialog standardNormalDialog2 = new StandardNormalDialog();
                // Each field falls back to null when ext has no object form or lacks the key.
                String safeGetAsString = (successToast4.ext.getAsJsonObject() == null || successToast4.ext.getAsJsonObject().get("title") == null) ? null : successToast4.ext.getAsJsonObject().get("title").getAsString();
                String asString = (successToast4.ext.getAsJsonObject() == null || successToast4.ext.getAsJsonObject().get("content") == null) ? null : successToast4.ext.getAsJsonObject().get("content").getAsString();
                if (successToast4.ext.getAsJsonObject() == null || successToast4.ext.getAsJsonObject().get("confirm") == null) {
                    str = null;
                } else {
                    str = successToast4.ext.getAsJsonObject().get("confirm").getAsString();
                }
                standardNormalDialog2.setContent(safeGetAsString, asString, str, "\u53d6\u6d88");
                standardNormalDialog2.show(fragmentActivity.getSupportFragmentManager(), "ConfirmDialog");
                // The listener is set after show; confirming passes the string "4" to the first
                // consumer.
                standardNormalDialog2.setListener(() -> acceptConfirm(valueConsumer));
            } else if (TextUtils.equals(successToast4.type, "5")) {
                if (successToast4.ext == null) {
                    return;
                }
                StandardNormalDialog standardNormalDialog3 = new StandardNormalDialog();
                standardNormalDialog3.setContent((successToast4.ext.getAsJsonObject() == null || successToast4.ext.getAsJsonObject().get("title") == null) ? null : successToast4.ext.getAsJsonObject().get("title").getAsString(), (successToast4.ext.getAsJsonObject() == null || successToast4.ext.getAsJsonObject().get("content") == null) ? null : successToast4.ext.getAsJsonObject().get("content").getAsString(), "\u6211\u77e5\u9053\u4e86", null);
                standardNormalDialog3.show(fragmentActivity.getSupportFragmentManager(), "ConfirmOnlyDialog");
            } else if (TextUtils.equals(successToast4.type, "10")) {
                // Type "10" uses the layout variant, passing the caller's int through along with
                // alignment.
                StandardToastDialog standardToastDialog = new StandardToastDialog();
                standardToastDialog.setToastWithLayout(successToast4, 10, i);
                standardToastDialog.setAlignLeft(z);
                standardToastDialog.setListener(new StandardToastDialog.ToastDialogListener() {
                    @Override
                    public void onButtonClick(SuccessToast.Button button) {
                        // Type "10" checks the ext type before copying history_click, while type
                        // "11" only checks for null.
                        if (successToast4.ext instanceof JsonObject) {
                            button.history_click = successToast4.ext.getAsJsonObject().get("history_click");
                        }
                        ValueConsumer valueConsumer5 = valueConsumer;
                        if (valueConsumer5 != null) {
                            valueConsumer5.accept(button);
                        }
                    }

                    @Override
                    public void onDismissed() {
                        // Dismissal feeds the second consumer; type "11" registers no dismiss
                        // handler.
                        if (valueConsumer2 != null) {
                            valueConsumer2.accept(null);
                        }
                    }

                    @Override
                    public void onCloseClicked() {
                        ValueConsumer valueConsumer5 = valueConsumer3;
                        if (valueConsumer5 != null) {
                            valueConsumer5.accept(null);
                        }
                    }
                });
                standardToastDialog.show(fragmentActivity.getSupportFragmentManager(), "StandardToastDialog");
            } else if (TextUtils.equals(successToast4.type, "11")) {
                StandardToastDialog standardToastDialog2 = new StandardToastDialog();
                standardToastDialog2.setToast(successToast4, 11);
                standardToastDialog2.setListener(new StandardToastDialog.ToastDialogListener() {
                    @Override
                    public void onButtonClick(SuccessToast.Button button) {
                        if (successToast4.ext != null) {
                            button.history_click = successToast4.ext.getAsJsonObject().get("history_click");
                        }
                        ValueConsumer valueConsumer5 = valueConsumer;
                        if (valueConsumer5 != null) {
                            valueConsumer5.accept(button);
                        }
                    }

                    @Override
                    public void onCloseClicked() {
                        ValueConsumer valueConsumer5 = valueConsumer3;
                        if (valueConsumer5 != null) {
                            valueConsumer5.accept(null);
                        }
                    }
                });
                standardToastDialog2.show(fragmentActivity.getSupportFragmentManager(), "StandardToastDialog");
            } else if (TextUtils.equals(successToast4.type, "12")) {
                try {
                    // Rich toast parses the message as HTML, with toastfont tags setting text
                    // size; failures are logged and the listener still runs.
                    ToastUtil.showActivitySpanned(fragmentActivity, window, Html.fromHtml(successToast4.message, null, new FontTagHandler("toastfont")));
                } catch (Exception e) {
                    PLog.e("GlobalToastUtils", "toast show with activity: " + NullSafeOps.safeExceptionMessage(e));
                }
                if (toastShowListener != null) {
                    toastShowListener.onToastShow();
                }
            } else if (NullSafeOps.safeStringEquals("20", successToast4.type)) {
                // Type "20" needs ext and a BaseStationActivity, whose page params seed the
                // dialog's parameters.
                if (successToast4.ext == null || !(fragmentActivity instanceof BaseStationActivity)) {
                    Logger.e("GlobalToastUtils", "toast.ext=%s, activity=%s", successToast4.ext, fragmentActivity);
                    return;
                }
                final StationLegoDialog stationLegoDialog = new StationLegoDialog(fragmentActivity);
                // Copies page params so the page_sn override below leaves the activity's own map
                // unchanged.
                HashMap hashMap = new HashMap(((BaseStationActivity) fragmentActivity).getPageParams());
                DialogContentEntity fromJson = JSONFormatUtils.fromJson(successToast4.ext, DialogContentEntity.class);
                if (fromJson != null) {
                    fromJson.visible = false;
                    String str2 = fromJson.hostPageSn;
                    // A host page sn from the content replaces page_sn; otherwise the activity's
                    // existing page_sn is used.
                    if (!TextUtils.isEmpty(str2)) {
                        NullSafeOps.safeMapPut(hashMap, "page_sn", str2);
                    } else {
                        str2 = (String) NullSafeOps.safeMapGet(hashMap, "page_sn");
                    }
                    stationLegoDialog.setData(fromJson, hashMap, str2);
                }
                stationLegoDialog.setDisplayFlags(true, true);
                stationLegoDialog.setClickCallback(new ValueConsumer<JSONObject>() {
                    public void accept(JSONObject jSONObject) {
                        try {
                            JSONObject jSONObject2 = jSONObject;
                            String optString = jSONObject2.optString("popup_key");
                            // Popups other than the two custom ones map the click JSON straight to
                            // a button for the first consumer.
                            if (!TextUtils.equals(optString, "good_custom_popup") && !TextUtils.equals(optString, "good_custom_popup_v2")) {
                                SuccessToast.Button button = JsonUtil.fromJson(jSONObject2.toString(), SuccessToast.Button.class);
                                if (button != null) {
                                    ((ValueConsumer) valueConsumer).accept(button);
                                    return;
                                }
                                return;
                            }
                            boolean optBoolean = jSONObject2.optBoolean("has_closed");
                            boolean optBoolean2 = jSONObject2.optBoolean("has_jumped");
                            String optString2 = jSONObject2.optString("schema_url");
                            SuccessToast.Button button2 = new SuccessToast.Button();
                            // Only an unjumped click with a schema URL becomes a jump event (1);
                            // all else is event 0.
                            if (!optBoolean2 && !TextUtils.isEmpty(optString2)) {
                                button2.event_type = 1;
                                button2.schema = optString2;
                            } else {
                                button2.event_type = 0;
                            }
                            if (valueConsumer != null) {
                                ((ValueConsumer) valueConsumer).accept(button2);
                            }
                            // The dialog is closed here only if the popup has not closed itself.
                            if (!optBoolean) {
                                stationLegoDialog.close(fragmentActivity);
                            }
                        } catch (Exception e2) {
                            Logger.e("GlobalToastUtils", e2);
                        }
                    }
                });
                stationLegoDialog.show();
            } else {
                if (successToast4.ext == null) {
                    return;
                }
                StandardNormalDialog standardNormalDialog4 = new StandardNormalDialog();
                standardNormalDialog4.setContent((successToast4.ext.getAsJsonObject() == null || successToast4.ext.getAsJsonObject().get("title") == null) ? null : successToast4.ext.getAsJsonObject().get("title").getAsString(), (successToast4.ext.getAsJsonObject() == null || successToast4.ext.getAsJsonObject().get("content") == null) ? null : successToast4.ext.getAsJsonObject().get("content").getAsString(), "\u53bb\u5145\u503c", "\u77e5\u9053\u4e86");
                standardNormalDialog4.setListener(() -> openAppUrl(successToast4, fragmentActivity));
                standardNormalDialog4.show(fragmentActivity.getSupportFragmentManager(), "RechargeConfirmDialog");
            }
            // Audio plays after any dialog or toast is shown, but early returns above skip it.
            if (successToast4.audio_list != null && NullSafeOps.safeListSize(successToast4.audio_list) != 0) {
                // Under this flag each name is played in turn by the chosen player; otherwise the
                // whole list goes to one delegate.
                if (AbTest.isTrue("ab_audio_url_list_51000", false)) {
                    Iterator safeListIterator = NullSafeOps.safeListIterator(successToast4.audio_list);
                    while (safeListIterator.hasNext()) {
                        String str3 = (String) safeListIterator.next();
                        if (AbUtils.isAudioPlayOptEnabled()) {
                            AudioManager2.getInstance().playByName(fragmentActivity, str3);
                        } else {
                            StationAudioPlayer.getInstance().playByName(fragmentActivity, str3);
                        }
                    }
                    return;
                }
                new AudioPlayDelegate(null, null, null).playAudioList(successToast4.audio_list);
            }
        }
    }

    private static boolean acceptConfirm(ValueConsumer valueConsumer) {
        if (valueConsumer != null) {
            valueConsumer.accept("4");
        }
        return true;
    }

    private static boolean openAppUrl(SuccessToast successToast, FragmentActivity fragmentActivity) {
        if (successToast.ext.getAsJsonObject() != null && successToast.ext.getAsJsonObject().get("app_url") != null) {
            RouteNavigator.getInstance().navigateByUrl(fragmentActivity, successToast.ext.getAsJsonObject().get("app_url").getAsString());
        }
        return true;
    }
}
