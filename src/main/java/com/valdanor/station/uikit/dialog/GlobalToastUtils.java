/*
 * Presents the toast that a server response entity carries. The toast type string selects one of
 * these: a plain text toast, a confirm or notice dialog, a configurable toast dialog, an
 * HTML-sized toast, a templated popup, or by default a recharge dialog. Any audio names on the
 * toast are then played. Every public overload funnels into showToast, filling unused callbacks
 * with null, alignLeft with false and layoutStyle with 0. Button, dismiss and close consumers are
 * captured by dialog listeners and run later on user action, while ToastShowListener runs right
 * after a text toast.
 */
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

public class GlobalToastUtils {

    /**
     * Called right after a text toast is shown (types 3, 9 and 12, and the failure message), not
     * when a dialog opens.
     */
    public interface ToastShowListener {
        void onToastShow();
    }

    public static void show(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity) {
        showWithWindow(stationBaseHttpEntity, fragmentActivity, null);
    }

    /**
     * A non-null window makes text toasts appear in that window instead of on the activity.
     */
    public static void showWithWindow(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, Window window) {
        showToast(stationBaseHttpEntity, fragmentActivity, null, null, null, null, false, window, 0);
    }

    /**
     * The button consumer gets the string "4" from a type 4 confirm, and a SuccessToast.Button
     * from types 10, 11 and 20.
     */
    public static <T> void showWithCallback(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> buttonConsumer) {
        showWithAllCallbacks(stationBaseHttpEntity, fragmentActivity, buttonConsumer, null, null);
    }

    /**
     * The name inbound's shelf list uses for showWithCallback.
     */
    public static <T> void showSuccessToast(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> buttonConsumer) {
        showWithCallback(stationBaseHttpEntity, fragmentActivity, buttonConsumer);
    }

    public static <T> void showWithCallbacks(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> buttonConsumer, ValueConsumer dismissConsumer) {
        showWithAllCallbacks(stationBaseHttpEntity, fragmentActivity, buttonConsumer, dismissConsumer, null);
    }

    public static <T> void showWithAllCallbacks(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> buttonConsumer, ValueConsumer dismissConsumer, ValueConsumer closeConsumer) {
        showToast(stationBaseHttpEntity, fragmentActivity, buttonConsumer, dismissConsumer, closeConsumer, null, false, null, 0);
    }

    public static <T> void showWithListener(StationBaseHttpEntity stationBaseHttpEntity, FragmentActivity fragmentActivity, ValueConsumer<T> buttonConsumer, ValueConsumer dismissConsumer, ValueConsumer closeConsumer, ToastShowListener toastShowListener, boolean alignLeft, Window window) {
        showToast(stationBaseHttpEntity, fragmentActivity, buttonConsumer, dismissConsumer, closeConsumer, toastShowListener, alignLeft, window, 0);
    }

    /**
     * Nothing is shown when the entity or activity is null. Branches that return early, such as on
     * a missing ext, also skip the audio step at the end.
     */
    public static <T> void showToast(StationBaseHttpEntity stationBaseHttpEntity, final FragmentActivity fragmentActivity, final ValueConsumer<T> buttonConsumer, final ValueConsumer dismissConsumer, final ValueConsumer closeConsumer, ToastShowListener toastShowListener, boolean alignLeft, Window window, int layoutStyle) {
        String confirmText;
        if (stationBaseHttpEntity != null && fragmentActivity != null) {
            final SuccessToast toast = stationBaseHttpEntity.toast;
            // Without a toast object, only a failed response shows its error message. A successful
            // one shows nothing and plays no audio.
            if (toast == null) {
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
            // Types 3 and 9 are handled identically as plain text toasts.
            if (TextUtils.equals(toast.type, "3")) {
                if (window != null) {
                    ToastHelper.showToastInWindow(fragmentActivity, window, toast.message);
                } else {
                    ToastUtil.showActivityText(fragmentActivity, toast.message);
                }
                if (toastShowListener != null) {
                    toastShowListener.onToastShow();
                }
            } else if (TextUtils.equals(toast.type, "9")) {
                if (window != null) {
                    ToastHelper.showToastInWindow(fragmentActivity, window, toast.message);
                } else {
                    ToastUtil.showActivityText(fragmentActivity, toast.message);
                }
                if (toastShowListener != null) {
                    toastShowListener.onToastShow();
                }
            } else if (TextUtils.equals(toast.type, "4")) {
                if (toast.ext == null) {
                    return;
                }
                StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
                // Title, content and confirm text each fall back to null when ext lacks the key,
                // while the cancel text is fixed.
                String title = (toast.ext.getAsJsonObject() == null || toast.ext.getAsJsonObject().get("title") == null) ? null : toast.ext.getAsJsonObject().get("title").getAsString();
                String content = (toast.ext.getAsJsonObject() == null || toast.ext.getAsJsonObject().get("content") == null) ? null : toast.ext.getAsJsonObject().get("content").getAsString();
                if (toast.ext.getAsJsonObject() == null || toast.ext.getAsJsonObject().get("confirm") == null) {
                    confirmText = null;
                } else {
                    confirmText = toast.ext.getAsJsonObject().get("confirm").getAsString();
                }
                standardNormalDialog.setContent(title, content, confirmText, "\u53d6\u6d88");
                standardNormalDialog.show(fragmentActivity.getSupportFragmentManager(), "ConfirmDialog");
                // The listener is attached after show. Pressing confirm passes "4" to the button
                // consumer through acceptConfirm.
                standardNormalDialog.setListener(() -> acceptConfirm(buttonConsumer));
            } else if (TextUtils.equals(toast.type, "5")) {
                if (toast.ext == null) {
                    return;
                }
                StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
                // A notice with one fixed button: the second button text is null and no listener
                // is set, so no consumer is called.
                standardNormalDialog.setContent((toast.ext.getAsJsonObject() == null || toast.ext.getAsJsonObject().get("title") == null) ? null : toast.ext.getAsJsonObject().get("title").getAsString(), (toast.ext.getAsJsonObject() == null || toast.ext.getAsJsonObject().get("content") == null) ? null : toast.ext.getAsJsonObject().get("content").getAsString(), "\u6211\u77e5\u9053\u4e86", null);
                standardNormalDialog.show(fragmentActivity.getSupportFragmentManager(), "ConfirmOnlyDialog");
            } else if (TextUtils.equals(toast.type, "10")) {
                StandardToastDialog standardToastDialog = new StandardToastDialog();
                // Type 10 applies layoutStyle and alignLeft and wires all three consumers. Type 11
                // below uses neither setting and has no dismiss hook.
                standardToastDialog.setToastWithLayout(toast, 10, layoutStyle);
                standardToastDialog.setAlignLeft(alignLeft);
                standardToastDialog.setListener(new StandardToastDialog.ToastDialogListener() {
                    @Override
                    public void onButtonClick(SuccessToast.Button button) {
                        // history_click from the toast's ext is copied onto the clicked button
                        // before it reaches the consumer, so the consumer receives both together.
                        if (toast.ext instanceof JsonObject) {
                            button.history_click = toast.ext.getAsJsonObject().get("history_click");
                        }
                        if (buttonConsumer != null) {
                            ((ValueConsumer) buttonConsumer).accept(button);
                        }
                    }

                    @Override
                    public void onDismissed() {
                        if (dismissConsumer != null) {
                            dismissConsumer.accept(null);
                        }
                    }

                    @Override
                    public void onCloseClicked() {
                        if (closeConsumer != null) {
                            closeConsumer.accept(null);
                        }
                    }
                });
                standardToastDialog.show(fragmentActivity.getSupportFragmentManager(), "StandardToastDialog");
            } else if (TextUtils.equals(toast.type, "11")) {
                StandardToastDialog standardToastDialog = new StandardToastDialog();
                standardToastDialog.setToast(toast, 11);
                standardToastDialog.setListener(new StandardToastDialog.ToastDialogListener() {
                    @Override
                    public void onButtonClick(SuccessToast.Button button) {
                        // Here ext only has to be non-null before it is read as an object, unlike
                        // the instanceof test in type 10.
                        if (toast.ext != null) {
                            button.history_click = toast.ext.getAsJsonObject().get("history_click");
                        }
                        if (buttonConsumer != null) {
                            ((ValueConsumer) buttonConsumer).accept(button);
                        }
                    }

                    @Override
                    public void onCloseClicked() {
                        if (closeConsumer != null) {
                            closeConsumer.accept(null);
                        }
                    }
                });
                standardToastDialog.show(fragmentActivity.getSupportFragmentManager(), "StandardToastDialog");
            } else if (TextUtils.equals(toast.type, "12")) {
                try {
                    // The message is parsed as HTML, with toastfont tags such as <toastfont
                    // size="16px"> sized through FontTagHandler. A failure is logged and the show
                    // listener still runs.
                    ToastUtil.showActivitySpanned(fragmentActivity, window, Html.fromHtml(toast.message, null, new FontTagHandler("toastfont")));
                } catch (Exception e) {
                    PLog.e("GlobalToastUtils", "toast show with activity: " + NullSafeOps.safeExceptionMessage(e));
                }
                if (toastShowListener != null) {
                    toastShowListener.onToastShow();
                }
            } else if (NullSafeOps.safeStringEquals("20", toast.type)) {
                // The popup needs ext and a BaseStationActivity, whose page params it copies.
                // Otherwise the case is logged and nothing happens, audio included.
                if (toast.ext == null || !(fragmentActivity instanceof BaseStationActivity)) {
                    Logger.e("GlobalToastUtils", "toast.ext=%s, activity=%s", toast.ext, fragmentActivity);
                    return;
                }
                final StationLegoDialog stationLegoDialog = new StationLegoDialog(fragmentActivity);
                // A copy, so writing page_sn below leaves the activity's own map unchanged.
                HashMap pageParams = new HashMap(((BaseStationActivity) fragmentActivity).getPageParams());
                DialogContentEntity dialogContent = JSONFormatUtils.fromJson(toast.ext, DialogContentEntity.class);
                if (dialogContent != null) {
                    dialogContent.visible = false;
                    String pageSn = dialogContent.hostPageSn;
                    // A host page sn from the dialog content wins and is written into the params;
                    // otherwise the page's existing page_sn is used. For example, dialog host "p1"
                    // makes both the params entry and pageSn "p1".
                    if (!TextUtils.isEmpty(pageSn)) {
                        NullSafeOps.safeMapPut(pageParams, "page_sn", pageSn);
                    } else {
                        pageSn = (String) NullSafeOps.safeMapGet(pageParams, "page_sn");
                    }
                    stationLegoDialog.setData(dialogContent, pageParams, pageSn);
                }
                stationLegoDialog.setDisplayFlags(true, true);
                stationLegoDialog.setClickCallback(new ValueConsumer<JSONObject>() {
                    public void accept(JSONObject clickData) {
                        try {
                            String popupKey = clickData.optString("popup_key");
                            // Clicks from any other popup are parsed straight into a
                            // SuccessToast.Button and forwarded. A parse that gives null forwards
                            // nothing.
                            if (!TextUtils.equals(popupKey, "good_custom_popup") && !TextUtils.equals(popupKey, "good_custom_popup_v2")) {
                                SuccessToast.Button button = JsonUtil.fromJson(clickData.toString(), SuccessToast.Button.class);
                                if (button != null) {
                                    ((ValueConsumer) buttonConsumer).accept(button);
                                    return;
                                }
                                return;
                            }
                            boolean hasClosed = clickData.optBoolean("has_closed");
                            boolean hasJumped = clickData.optBoolean("has_jumped");
                            String schemaUrl = clickData.optString("schema_url");
                            SuccessToast.Button popupButton = new SuccessToast.Button();
                            // When the popup supplies a schema_url it did not open itself, the
                            // button gets event_type 1 and that schema so the consumer can act on
                            // it. Otherwise the button gets event_type 0.
                            if (!hasJumped && !TextUtils.isEmpty(schemaUrl)) {
                                popupButton.event_type = 1;
                                popupButton.schema = schemaUrl;
                            } else {
                                popupButton.event_type = 0;
                            }
                            if (buttonConsumer != null) {
                                ((ValueConsumer) buttonConsumer).accept(popupButton);
                            }
                            // The dialog is closed here only if the popup did not report closing
                            // itself.
                            if (!hasClosed) {
                                stationLegoDialog.close(fragmentActivity);
                            }
                        } catch (Exception e) {
                            Logger.e("GlobalToastUtils", e);
                        }
                    }
                });
                stationLegoDialog.show();
            } else {
                // Any other type, including a missing one, is a recharge prompt that needs ext.
                // Its confirm button opens ext's app_url.
                if (toast.ext == null) {
                    return;
                }
                StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
                standardNormalDialog.setContent((toast.ext.getAsJsonObject() == null || toast.ext.getAsJsonObject().get("title") == null) ? null : toast.ext.getAsJsonObject().get("title").getAsString(), (toast.ext.getAsJsonObject() == null || toast.ext.getAsJsonObject().get("content") == null) ? null : toast.ext.getAsJsonObject().get("content").getAsString(), "\u53bb\u5145\u503c", "\u77e5\u9053\u4e86");
                standardNormalDialog.setListener(() -> openAppUrl(toast, fragmentActivity));
                standardNormalDialog.show(fragmentActivity.getSupportFragmentManager(), "RechargeConfirmDialog");
            }
            // Audio plays after the toast or dialog has been started; an empty or missing list
            // plays nothing.
            if (toast.audio_list != null && NullSafeOps.safeListSize(toast.audio_list) != 0) {
                // With the test flag on, each name is played in list order by one of two players,
                // chosen per name. With it off, the whole list goes to AudioPlayDelegate.
                if (AbTest.isTrue("ab_audio_url_list_51000", false)) {
                    Iterator audioNames = NullSafeOps.safeListIterator(toast.audio_list);
                    while (audioNames.hasNext()) {
                        String audioName = (String) audioNames.next();
                        if (AbUtils.isAudioPlayOptEnabled()) {
                            AudioManager2.getInstance().playByName(fragmentActivity, audioName);
                        } else {
                            StationAudioPlayer.getInstance().playByName(fragmentActivity, audioName);
                        }
                    }
                    return;
                }
                new AudioPlayDelegate(null, null, null).playAudioList(toast.audio_list);
            }
        }
    }

    /**
     * The string "4" matches the type of the confirm dialog that calls this, and the result is
     * always true.
     */
    private static boolean acceptConfirm(ValueConsumer valueConsumer) {
        if (valueConsumer != null) {
            valueConsumer.accept("4");
        }
        return true;
    }

    /**
     * Navigates only when ext is a JSON object holding app_url, and always returns true. ext is
     * non-null here because the caller checks it before building the dialog.
     */
    private static boolean openAppUrl(SuccessToast successToast, FragmentActivity fragmentActivity) {
        if (successToast.ext.getAsJsonObject() != null && successToast.ext.getAsJsonObject().get("app_url") != null) {
            RouteNavigator.getInstance().navigateByUrl(fragmentActivity, successToast.ext.getAsJsonObject().get("app_url").getAsString());
        }
        return true;
    }
}
