/*
 * Shows the detail screen for one rural-station package. It reads an order key and an entry scene
 * from the launching intent, posts to one of three detail endpoints chosen by that scene, and
 * draws the returned order into the header, the receiver-phone row, labels, action buttons and a
 * two-page pager of operation logs and tracking. Light binding, photo upload, page-button results
 * and several activity results all end in queryPacketInfo, which replaces detailResult and redraws
 * through showDetail. The receiver's full phone and name are fetched only on demand and then
 * cached on the order. Label printing goes straight to a connected Bluetooth printer or, failing
 * that, through a printer picker dialog.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.Callback;
import com.valdanor.station.biztools.image.ImageUploader;
import com.valdanor.station.biztools.packetDetail.ReceiverMobileApi;
import com.valdanor.station.biztools.packetDetail.RuralSensitiveDataResponse;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonHandler;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonLayout;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;
import com.valdanor.station.rural.foundation.label.RuralPackageLabelLayout;
import com.valdanor.station.rural.foundation.label.model.SelectedLabels;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.station.uikit.widgets.TagContainer;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.PageStatsUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the printer picker's listener, so a printer chosen in the dialog prints the labels saved
 * earlier by onPrintLabelsClick. Also passed to OperateLogPager as its operate callback.
 */
public class RuralPacketDetailActivity extends BaseStationActivity implements View.OnClickListener, OnPrinterSelectedListener, OperateLogPager.OperateCallback {

    private static final String TAG = "RuralPacketDetailActivity";
    private TextView titleText, subText;
    private TextView exceptionText;
    private TextView phoneText;
    private TextView hintText, subTipText;
    private TextView phoneSubText;
    private ImageView phoneIcon;
    private ImageView phoneIconAlt;
    private ImageView callIcon;
    private View callContainer;

    private View lightContainer;
    private TextView lightContentText;
    private View buttonsContainer;

    private ViewGroup backContainer;
    private TextView titleLabel;

    private TextView remarkText;
    private TextView addressText;
    private TextView detailText;
    private TagContainer labelContainer;
    private RuralPackageLabelLayout labelLayout;
    private RuralPageButtonLayout buttonLayout;

    private RuralPackageTabItemView trackTab;
    private RuralPackageTabItemView infoTab;
    private ViewPager pager;

    /**
     * Key read from the site_order_sn extra. requestDetail sends it as delivery_order_sn,
     * package_id or site_order_sn depending on searchScene, and requestSensitiveData sends it
     * unchanged. When it is empty, both detail loaders return without any request.
     */
    private String siteOrderSn;
    private OperateLogPager pagerAdapter;
    //入口场景，决定详情请求的接口与参数
    private int searchScene;

    /**
     * Set when a page button reports code 1, so the refresh waits until onResume brings this
     * screen back to the front instead of running at once.
     */
    private boolean needRefresh;

    /**
     * Local path resolved from the URI of a request-10003 result; it is uploaded only when the
     * path is non-empty.
     */
    private String pickedImagePath;
    /**
     * Set by the pager before it starts a camera capture, and read on request 10002. If it is
     * still empty when the result arrives, nothing is uploaded.
     */
    private String pendingPhotoPath;

    /**
     * These three fields are filled by the pager's ActionListener and read only when the uploaded
     * image URL comes back. The most recent action before the upload finishes therefore decides
     * the action, image id and package sent.
     */
    private String imageAction;
    private String imageId;
    private String imageSiteOrderSn;
    /**
     * Starts as an empty instance so getDeliveryEntity and showDetail never dereference a null
     * holder before the first response arrives. After that, each successful detail load replaces
     * it.
     */
    private DetailEntity.ResultDTO detailResult = new DetailEntity.ResultDTO();
    /**
     * Shared by the button row and the contact label layout. It receives the order's columnName on
     * every showDetail and reports outcomes back through pageButtonListener.
     */
    private RuralPageButtonHandler pageButtonAdapter = new RuralPageButtonHandler(this);
    private PrinterListDialog printerDialog;

    /**
     * Result code 1 only marks needRefresh, deferring the reload to onResume; any other code
     * reloads the detail at once without setting an activity result. A selection of labels is
     * handed to the print flow.
     */
    private com.valdanor.station.rural.foundation.label.ResultCallback pageButtonListener = new com.valdanor.station.rural.foundation.label.ResultCallback() {
        @Override
        public void onResult(int i, String... modifyDeliveryList) {
            if (i == 1) {
                needRefresh = true;
            } else {
                queryPacketInfo(false);
            }
        }

        @Override
        public void onSelected(List<String> selectedLabels) {
            onPrintLabelsClick(selectedLabels);
        }

    };
    /**
     * Holds a copy of the labels to print, so onPrinterSelected, which arrives later from the
     * dialog, still has them. Each print click clears and refills it.
     */
    private List<String> printLabels = new ArrayList<>();

    /**
     * Reloads the same detail request, used here only for its trackInfos, and pushes the outcome
     * into the pager. Nothing is sent when siteOrderSn is empty. A black progress mask covers the
     * screen until either callback hides it.
     */
    private void loadExpressTrace() {
        if (TextUtils.isEmpty(siteOrderSn)) {
            return;
        }
        showMessageWithStyle("", ProgressStyle.BLACK);
        requestDetail(new JsonCallback<DetailEntity>() {
            public void handleDetail(int code, DetailEntity detailEntity) {
                hideMask();
                // A non-null, successful entity with trace entries clears the error state. A
                // successful entity whose result or list is null or empty shows the no-trace
                // message, and a missing or unsuccessful entity shows the system-error message.
                if (detailEntity != null && detailEntity.success) {
                    DetailEntity.ResultDTO detailResult = detailEntity.result;
                    if (detailResult != null) {
                        pagerAdapter.setTrackInfos(detailResult.trackInfos);
                        pagerAdapter.setStatus(false, "");
                    }
                    if (detailResult == null || detailResult.trackInfos == null || detailResult.trackInfos.isEmpty()) {
                        pagerAdapter.setStatus(true, "暂无轨迹，请稍后重试");
                    }
                } else {
                    pagerAdapter.setStatus(true, "系统异常，请刷新重试");
                }
            }

            @Override
            public void onFailure(int error, String errorMsg) {
                Logger.i(TAG, "requestExpressTrace error:" + error + ", errorMsg:" + errorMsg);
                hideMask();
                pagerAdapter.setStatus(true, "系统异常，请刷新重试");
            }

            // The cast is a no-op; it only routes the typed body into handleDetail, so the mask is
            // hidden on both success and failure paths.
            @Override
            public void onSuccess(int code, DetailEntity bodyObject) {
                DetailEntity response = (DetailEntity) bodyObject;
                handleDetail(code, response);
            }
        });
    }

    /**
     * Keeps exactly one tab highlighted: true selects the track tab and false the info tab. The
     * pager page is not changed here.
     */
    private void setTabSelected(boolean track) {
        trackTab.setSelect(track);
        infoTab.setSelect(!track);
    }

    /**
     * Reloads the package detail and redraws the screen. showSetResult is true only on the first
     * load and after a successful photo upload; in those cases setPackageResult records the
     * package id for the caller. A failure shows the server message as a toast.
     */
    private void queryPacketInfo(boolean showSetResult) {
        if (TextUtils.isEmpty(siteOrderSn)) {
            return;
        }
        showMessageWithFlag("queryPacketInfo", true);
        requestDetail(new JsonCallback<DetailEntity>() {
            @Override
            public void onFailure(int error, String errorMsg) {
                super.onFailure(error, errorMsg);
                ToastUtil.showInActivity(RuralPacketDetailActivity.this, errorMsg);
                hideMask();
            }

            @Override
            public void onSuccess(int code, DetailEntity bodyObject) {
                DetailEntity response = (DetailEntity) bodyObject;
                onDetailResult(code, response);
            }

            public void onDetailResult(int code, DetailEntity detailEntity) {
                // The base callback sees the response before the mask is hidden and the views are
                // redrawn. A null entity only hides the mask, and an entity with a null result
                // toasts its errorMsg.
                super.onSuccess(code, detailEntity);
                hideMask();
                if (detailEntity != null) {
                    DetailEntity.ResultDTO detailResult = detailEntity.result;
                    if (detailResult != null) {
                        showDetail(detailResult);
                        if (showSetResult) {
                            setPackageResult();
                        }
                    } else {
                        ToastUtil.showInActivity(RuralPacketDetailActivity.this, detailEntity.errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Scene 2 posts the key as a delivery order sn and scene 1 as a candidate package id. Every
     * other value, including the -1 used when the extra is missing, posts it as a site order sn to
     * the page-detail endpoint. All three paths share the same callback type.
     */
    private void requestDetail(JsonCallback<DetailEntity> callback) {
        Map<String, String> formData = new HashMap<>();
        if (searchScene == 2) {
            NullSafeOps.safeMapPut(formData, "delivery_order_sn", siteOrderSn);
            RequestUtil.postForm("/logistics/codelivery/delivery/order/detail", null, formData, callback);
        } else if (searchScene == 1) {
            NullSafeOps.safeMapPut(formData, "package_id", siteOrderSn);
            RequestUtil.postForm("/logistics/codelivery/candidate_package/detail", null, formData, callback);
        } else {
            NullSafeOps.safeMapPut(formData, "site_order_sn", siteOrderSn);
            RequestUtil.postForm("/logistics/codelivery/package/page/detail", null, formData, callback);
        }
    }

    /**
     * Any positive scene (1 or 2) reads deliveryOrder, and zero or the default -1 reads
     * deliverySiteOrder. This keeps the chosen object in line with the endpoint requestDetail
     * picked. It returns null when that field is absent.
     */
    private com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder getDeliveryEntity() {
        return this.searchScene > 0 ? detailResult.deliveryOrder : detailResult.deliverySiteOrder;
    }

    /**
     * Treats phoneIcon as the active icon whenever it is visible, and the alternate icon
     * otherwise. Its selected state tells onPhoneIconClick whether the full number is showing.
     */
    private ImageView getActivePhotoIcon() {
        if (this.phoneIcon.getVisibility() == View.VISIBLE) {
            return this.phoneIcon;
        } else {
            return this.phoneIconAlt;
        }
    }

    /**
     * Joins the number and name with one space, leaving out whichever is empty, and checks whether
     * the joined text plus a 40dp margin would exceed the display width. If it would, the number
     * stays on phoneText, the name moves to phoneSubText, and the alternate icon replaces the
     * inline one.
     */
    private void setPhoneText(String phoneNumber, String name) {
        String text = (TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber + " ") + (!TextUtils.isEmpty(name) ? name : "");
        // For example, text measuring 300px plus 40dp (120px at density 3) gives 420px; on a
        // 400px-wide display that is too wide, so the split layout is used. The same text at 270px
        // gives 390px and stays on one line.
        if (this.phoneText.getPaint().measureText(text) + ScreenUtil.dip2px(40.0f) > ScreenUtil.getDisplayWidth()) {
            NullSafeOps.safeSetImageVisibility(this.phoneIcon, View.GONE);
            NullSafeOps.safeSetImageVisibility(this.phoneIconAlt, View.VISIBLE);
            this.phoneSubText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(this.phoneText, phoneNumber);
            NullSafeOps.safeSetText(this.phoneSubText, name);
            return;
        }
        NullSafeOps.safeSetText(this.phoneText, text);
        this.phoneSubText.setVisibility(View.GONE);
        NullSafeOps.safeSetImageVisibility(this.phoneIcon, View.VISIBLE);
        NullSafeOps.safeSetImageVisibility(this.phoneIconAlt, View.GONE);
    }

    /**
     * Returns result code 200 with the package id to whichever screen opened this one. Later calls
     * overwrite the earlier result.
     */
    private void setPackageResult() {
        Intent intent = new Intent();
        intent.putExtra("package_detail_package_id", this.siteOrderSn);
        setResult(200, intent);
    }

    /**
     * Binds a light to the current order. The order's site order sn and tracking number, the light
     * sn and any extra form data are posted as JSON. Both the outcome and a report event are
     * recorded, and a successful bind reloads the detail.
     */
    private void bindLight(String lightSn, Map<String, Object> formData) {
        Map<String, Object> params = new HashMap<>();
        if (getDeliveryEntity() != null) {
            NullSafeOps.safeMapPut(params, "site_order_sn", getDeliveryEntity().siteOrderSn);
            NullSafeOps.safeMapPut(params, "tracking_number", getDeliveryEntity().trackingNumber);
        }
        NullSafeOps.safeMapPut(params, "light_sn", lightSn);
        if (formData != null) {
            // Extra form data is merged last, so on a resubmit its keys replace site_order_sn,
            // tracking_number or light_sn if the server's confirm parameters repeat them.
            params.putAll(formData);
        }
        RequestUtil.postJsonMap("/logistics/codelivery/light/bind", null, params, new JsonCallback<StationBaseHttpEntity>() {
            private final Map<String, String> reportParams = new HashMap<>();
            private final Map<String, String> errorParams = new HashMap<>();

            {
                // This initializer runs when the callback object is built, before the request is
                // sent. The package id and waybill therefore come from params as they stand then;
                // a missing key becomes the text "null" through String.valueOf.
                NullSafeOps.safeMapPut(reportParams, "dimension", "button");
                NullSafeOps.safeMapPut(reportParams, "type", "unbind");
                NullSafeOps.safeMapPut(reportParams, "page_name", PageStatsUtil.getCurrentPagePath());

                NullSafeOps.safeMapPut(errorParams, "package_id", String.valueOf(NullSafeOps.safeMapGet(params, "site_order_sn")));
                NullSafeOps.safeMapPut(errorParams, "waybill_code", String.valueOf(NullSafeOps.safeMapGet(params, "tracking_number")));
            }

            // Sends one report event using whatever success, error and toast fields each outcome
            // path has added to the two maps.
            private void reportBind() {
                PmmReportUtil.reportPmm(92285, reportParams, errorParams);
            }

            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
                // 上报绑定结果
                NullSafeOps.safeMapPut(reportParams, "success", "0");
                NullSafeOps.safeMapPut(reportParams, "err_code", code + "");
                NullSafeOps.safeMapPut(errorParams, "err_msg", error);
                reportBind();
                ToastUtil.showInActivity(RuralPacketDetailActivity.this, error);
            }

            @Override
            public void onSuccess(int code, StationBaseHttpEntity bodyObject) {
                StationBaseHttpEntity response = (StationBaseHttpEntity) bodyObject;
                handleBindResult(code, response);
            }

            // Calls the base success handler first; a null body stops before any report is sent.
            // Otherwise it reports the server's success flag, error code and message, then shows
            // the server toast with its buttons, and finally reloads the detail only when success
            // is true.
            public void handleBindResult(int code, StationBaseHttpEntity response) {
                super.onSuccess(code, response);
                if (response == null) {
                    return;
                }
                NullSafeOps.safeMapPut(reportParams, "success", response.success ? "1" : "0");
                NullSafeOps.safeMapPut(reportParams, "err_code", response.errorCode + "");
                NullSafeOps.safeMapPut(errorParams, "err_msg", response.errorMsg);
                if (response.toast != null) {
                    NullSafeOps.safeMapPut(reportParams, "toast_type", response.toast.type);
                    // need_confirm is 1 only when the toast type is one of 10, 11 or 20; any other
                    // type, or a missing toast, reports 0.
                    NullSafeOps.safeMapPut(reportParams, "need_confirm", Arrays.asList("10", "11", "20").contains(response.toast.type) ? "1" : "0");
                } else {
                    NullSafeOps.safeMapPut(reportParams, "need_confirm", "0");
                }
                reportBind();

                // 展示 toast 并处理按钮
                RuralGlobalToastUtils.showToastCallback(response, RuralPacketDetailActivity.this, new RuralGlobalToastUtils.ToastCallback() {
                    @Override
                    public void accept(Object data) {
                        handleButton((SuccessToast.Button) data);
                    }

                    // Event type 1 opens the button's schema through the router. Types 1001 and
                    // 1011 call bindLight again with the same light sn plus the confirm parameters
                    // parsed from the toast. Each resubmit builds a new callback and so sends its
                    // own report. Other types, and a null button, do nothing.
                    public void handleButton(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }
                        switch (button.event_type) {
                            case 1: // 跳转
                                RouteNavigator.getInstance().navigateByUrl(RuralPacketDetailActivity.this, button.schema);
                                break;
                            case 1001:
                            case 1011: // 重新提交
                                if (response.toast != null) {
                                    bindLight(lightSn, response.toast.parseExtConformParams());
                                }
                                break;
                        }
                    }
                });

                // Runs right after the toast is shown, without waiting for any button choice. A
                // resubmit chosen from the toast will reload again on its own success.
                if (response.success) {
                    queryPacketInfo(false);
                }
            }

        });
    }

    /**
     * Works in two steps: the local file is uploaded to get a URL, and that URL is posted with the
     * action, image id and package set earlier by the pager. A successful post reloads the detail
     * with showSetResult true, so the caller also gets the package result.
     */
    private void uploadImage(String imagePath) {
        ImageUploader imageUploader = new ImageUploader(true);
        imageUploader.uploadPath(imagePath, new Callback() {
            public void onImageUrl(String imgUrl) {
                Map<String, Object> formData = new HashMap<>();
                // Reads the activity fields only when the URL arrives, not when the upload starts,
                // so a pager action in between changes what is sent.
                NullSafeOps.safeMapPut(formData, "action", RuralPacketDetailActivity.this.imageAction);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("img_url", imgUrl);
                    jsonObject.put("image_id", RuralPacketDetailActivity.this.imageId);
                    jsonObject.put("site_order_sn", RuralPacketDetailActivity.this.imageSiteOrderSn);
                    List<JSONObject> jsonObjectList = new ArrayList<>();
                    jsonObjectList.add(jsonObject);
                    NullSafeOps.safeMapPut(formData, "img_list", jsonObjectList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestUtil.postJsonMap("/logistics/codelivery/action/upload/img", null, formData, new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onFailure(int code, String error) {
                        ToastUtil.showInActivity(RuralPacketDetailActivity.this, "暂时无法上传照片，请稍后重试");
                        PLog.i(TAG, "upload errorCode:" + code + ", errorMsg:" + error);
                    }

                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity bodyObject) {
                        handleUploadResult(code, (StationBaseHttpEntity) bodyObject);
                    }

                    // A null body only logs. Otherwise the server toast is shown, and then either
                    // the detail reloads or the errorMsg is toasted as well.
                    public void handleUploadResult(int code, StationBaseHttpEntity response) {
                        super.onSuccess(code, response);
                        PLog.i(TAG, "upload code:" + code + ", response:" + (response != null ? response.success : ""));
                        if (response == null) {
                            return;
                        }
                        RuralGlobalToastUtils.showToast(response, RuralPacketDetailActivity.this);
                        if (response.success) {
                            queryPacketInfo(true);
                        } else {
                            ToastUtil.showInActivity(RuralPacketDetailActivity.this, response.errorMsg);
                        }
                    }

                });
            }

            @Override
            public void onCallback(Object imageUrl) {
                this.onImageUrl((String) imageUrl);
            }
        });
    }

    /**
     * Toggles the phone row between the order's receiver fields and the full values cached in
     * remarkText and signText. Throttled clicks and a missing order are ignored. The selected
     * state on both icons records which view is showing.
     */
    private void onPhoneIconClick() {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        DeliveryOrder order = getDeliveryEntity();
        if (order == null) {
            return;
        }
        // When the active icon is already selected the full values are showing, so both icons are
        // cleared and the receiver fields are shown again.
        if (this.getActivePhotoIcon().isSelected()) {
            this.phoneIcon.setSelected(false);
            this.phoneIconAlt.setSelected(false);
            this.setPhoneText(order.receiverMobile, order.receiverName);
        } else if (TextUtils.isEmpty(order.signText) && TextUtils.isEmpty(order.remarkText)) {
            this.requestSensitiveData(1, data -> this.applySensitiveData(order, data));
        } else {
            this.phoneIcon.setSelected(true);
            this.phoneIconAlt.setSelected(true);
            this.setPhoneText(order.remarkText, order.signText);
        }

    }

    /**
     * Fetches the receiver's full mobile and name for the current key. It returns early once the
     * activity is destroyed. The order is captured before the call, so type 1 writes its cache
     * into the object that was current at request time, even if showDetail replaces detailResult
     * meanwhile.
     */
    private void requestSensitiveData(int type, SensitiveDataCallback callback) {
        if (isDestroyed()) {
            PLog.i(TAG, "requestRealInfo activity is destroyed ");
            return;
        }
        DeliveryOrder order = getDeliveryEntity();
        String trackingNumbers = siteOrderSn;
        PLog.i(TAG, "siteOrderSn=%s", siteOrderSn);
        ReceiverMobileApi.queryReceiverMobile(trackingNumbers, new JsonCallback<RuralSensitiveDataResponse>() {
            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
                ToastUtil.showInActivity(RuralPacketDetailActivity.this, error);
            }

            @Override
            public void onSuccess(int code, RuralSensitiveDataResponse bodyObject) {
                RuralSensitiveDataResponse sensitiveDataResponse = (RuralSensitiveDataResponse) bodyObject;
                handleResponse(code, sensitiveDataResponse);
            }

            public void handleResponse(int code, RuralSensitiveDataResponse sensitiveDataResponse) {
                super.onSuccess(code, sensitiveDataResponse);
                if (sensitiveDataResponse == null) {
                    return;
                }
                // The callback runs only when the body reports success with a non-null result. A
                // failed body toasts and logs its errorMsg, and a network failure toasts the
                // error; in both cases the callback is skipped.
                if (sensitiveDataResponse.result != null && sensitiveDataResponse.success) {
                    if (type == 1) {
                        String mobile = sensitiveDataResponse.result.mobile;
                        if (!TextUtils.isEmpty(mobile)) {
                            // An empty mobile or name leaves the earlier cached value untouched
                            // instead of clearing it.
                            order.setRemarkText(mobile);
                        }
                        if (!TextUtils.isEmpty(sensitiveDataResponse.result.customerName)) {
                            order.setSignText(sensitiveDataResponse.result.customerName);
                        }
                    }
                    callback.callback(sensitiveDataResponse.result);
                } else {
                    ToastUtil.showInActivity(RuralPacketDetailActivity.this, sensitiveDataResponse.errorMsg);
                    PLog.e(TAG, sensitiveDataResponse.errorMsg + "");
                }
            }
        });
    }

    /**
     * The parameter shadows the printLabels field. A null or empty list only logs and prints
     * nothing; otherwise the codes go to the named printer.
     */
    private void printLabels(List<String> printLabels, String printerName) {
        Logger.i(TAG, "start print");
        if (printLabels == null || NullSafeOps.safeListSize(printLabels) == 0) {
            return;
        }
        RuralBaseUtils.printPackageCodes(printLabels, printerName, null);
    }

    /**
     * Saves the selected labels first, because the dialog path prints them later from the field. A
     * connected socket whose device is non-null prints at once using the device name. Otherwise
     * the picker dialog is shown.
     */
    private void onPrintLabelsClick(List<String> printLabels) {
        this.printLabels.clear();
        this.printLabels.addAll(printLabels);
        Logger.i(TAG, "tv_print_label click");
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i(TAG, "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            if (bluetoothDevice != null) {
                Logger.i(TAG, "bluetoothDevice != null");
                printLabels(printLabels, bluetoothDevice.getName());
                return;
            }
        }
        Logger.i(TAG, "show print dialog");
        // The dialog is created once and then reused, with this activity as its listener.
        if (printerDialog == null) {
            printerDialog = new PrinterListDialog();
            printerDialog.setPrinterSelectedListener(this);
        }
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            Logger.i(TAG, "printerListDialog.show");
            printerDialog.show(fragmentManager, null);
        }
    }

    /**
     * The fetched data is not read directly. This relies on requestSensitiveData having already
     * copied it into the order. If both fields are still empty, for example because the server
     * returned neither value, the row stays as it was and the icons remain unselected.
     */
    private void applySensitiveData(DeliveryOrder order, RuralSensitiveDataResponse.SensitiveData data) {
        if (!TextUtils.isEmpty(order.signText) || !TextUtils.isEmpty(order.remarkText)) {
            phoneIcon.setSelected(true);
            phoneIconAlt.setSelected(true);
            setPhoneText(order.remarkText, order.signText);
        }
    }

    /**
     * Type 2 skips the order cache and passes the fetched result straight to the dialer. Failures
     * only toast.
     */
    private void onCallClick(View view) {
        requestSensitiveData(2, data -> dialPhone(data));
    }

    private void dialPhone(RuralSensitiveDataResponse.SensitiveData data) {
        RuralBaseUtils.dialPhone(this, data.mobile);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Selecting page 1 also fires onPageSelected, which sets the tab state again and loads the
     * trace.
     */
    private void onInfoTabClick(View view) {
        setTabSelected(false);
        pager.setCurrentItem(1, true);
    }

    /**
     * Switches to page 0 with animation; onPageSelected then highlights the track tab without
     * loading the trace.
     */
    private void onTrackTabClick(View view) {
        setTabSelected(true);
        pager.setCurrentItem(0, true);
    }

    private void setPendingPhotoPath(String photoPath) {
        pendingPhotoPath = photoPath;
    }

    /**
     * Shows the order's labels in the tag container. A null or empty label list hides the
     * container instead of leaving stale tags visible.
     */
    private void showLabels(DeliveryOrder deliveryOrder) {
        List<RuralLabelDtoEntity> labels = new ArrayList<>();
        List<RuralLabelDtoEntity> labelList = deliveryOrder.labelList;
        if (labelList != null && !labelList.isEmpty()) {
            labels.addAll(labelList);
        }

        if (labels.isEmpty()) {
            labelContainer.setVisibility(View.GONE);
            return;
        }

        labelContainer.setVisibility(View.VISIBLE);
        LabelViewBuilder.addLabels(labelContainer, labels);
    }

    /**
     * Builds the pager adapter. Its photo-path and action callbacks fill the fields that
     * uploadImage and onActivityResult read later, and its trace-click callback reloads the trace.
     * It then connects both tabs and swipes to the tab state.
     */
    private void setupViews() {
        pagerAdapter = new OperateLogPager(this, photoPath -> setPendingPhotoPath(photoPath), new OperateLogPager.ActionListener() {

            @Override
            public void onAction(String action, String imageId, String packageId) {
                imageAction = action;
                RuralPacketDetailActivity.this.imageId = imageId;
                imageSiteOrderSn = packageId;
            }
        }, this);
        pagerAdapter.setTraceClickCallback(new ResultCallback() {
            @Override
            public void accept(Object data) {
                loadExpressTrace();
            }
        });
        pager.setAdapter(pagerAdapter);
        trackTab.setOnClickListener(view -> onTrackTabClick(view));
        infoTab.setOnClickListener(view -> onInfoTabClick(view));
        // Keeps the tabs in step with swipes as well as taps. Any page other than 0 also triggers
        // loadExpressTrace, so each visit to that page makes a new detail request.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    setTabSelected(true);
                } else {
                    setTabSelected(false);
                    loadExpressTrace();
                }
            }
        });
    }

    @Override
    public void initViews() {
        // Binds every view used elsewhere and then wires the pager. beforeContentLoad and
        // showDetail dereference these fields, so this must run before them.
        titleText = this.findViewById(R.id.tv_detail_title);
        this.exceptionText = this.findViewById(R.id.tv_detail_exception);
        this.phoneText = this.findViewById(R.id.tv_detail_phone);
        this.phoneSubText = this.findViewById(R.id.tv_detail_phone_sub);
        this.phoneIcon = this.findViewById(R.id.iv_detail_phone);
        this.phoneIconAlt = this.findViewById(R.id.iv_detail_phone_alt);
        this.hintText = this.findViewById(R.id.tv_detail_hint);
        this.subTipText = this.findViewById(R.id.tv_detail_sub_tip);
        this.subText = this.findViewById(R.id.tv_detail_sub);
        this.titleLabel = this.findViewById(R.id.tv_detail_title_label);
        this.backContainer = this.findViewById(R.id.ll_detail_back);
        this.labelContainer = this.findViewById(R.id.tc_detail_labels);
        this.labelLayout = this.findViewById(R.id.ll_detail_label_layout);
        this.buttonLayout = this.findViewById(R.id.ll_detail_buttons);
        this.buttonsContainer = this.findViewById(R.id.fl_detail_buttons_container);
        this.trackTab = this.findViewById(R.id.tab_detail_track);
        this.infoTab = this.findViewById(R.id.tab_detail_info);
        this.pager = this.findViewById(R.id.vp_detail_pager);
        this.remarkText = this.findViewById(R.id.tv_detail_remark);
        this.addressText = this.findViewById(R.id.tv_detail_address);
        this.detailText = this.findViewById(R.id.tv_detail_text);
        this.lightContainer = this.findViewById(R.id.ll_detail_light);
        this.lightContentText = this.findViewById(R.id.tv_detail_light_content);
        this.callIcon = this.findViewById(R.id.iv_detail_call);
        this.callContainer = this.findViewById(R.id.ll_detail_call);
        this.setupViews();
    }

    @Override
    public String getPageSn() {
        return "127939";
    }

    /**
     * Reads the key and scene from the intent before the first load. That load passes true, so the
     * caller receives the package result as soon as the first detail succeeds. The button listener
     * is attached after the request starts; it only matters once the buttons exist.
     */
    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        this.backContainer.setOnClickListener(v -> onBackClick(v));
        this.siteOrderSn = this.getIntent().getStringExtra("site_order_sn");
        // A missing extra gives -1, which selects the site-order endpoint and deliverySiteOrder.
        this.searchScene = this.getIntent().getIntExtra("pure_search_scene", -1);
        this.queryPacketInfo(true);
        pageButtonAdapter.setLabelListener(pageButtonListener);
        // Scene 1 hides the info tab only; page 1 of the pager is still reachable by swiping.
        if (searchScene == 1) {
            infoTab.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    /**
     * Stores the new result and draws the order picked for the current scene. A null order leaves
     * the views as they were. Several views are overridden later in the method for scenes 1 and 2.
     */
    public void showDetail(DetailEntity.ResultDTO detailEntity) {
        this.detailResult = detailEntity;
        DeliveryOrder order = getDeliveryEntity();
        if (order == null) {
            return;
        }
        pageButtonAdapter.setSiteOrderStatus(order.columnName);
        showLabels(order);
        hintText.setVisibility(View.GONE);
        // The showNoPickCode flag only sets the initial visibility; a non-empty pickCode always
        // shows the tip with its text.
        subTipText.setVisibility(order.showNoPickCode ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(order.pickCode)) {
            NullSafeOps.safeSetText(subTipText, order.pickCode);
            subTipText.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(order.detailAddress)) {
            subText.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetText(subText, order.detailAddress);
            subText.setVisibility(View.VISIBLE);
        }
        NullSafeOps.safeSetText(titleLabel, "包裹详情");

        if (!TextUtils.isEmpty(order.remark)) {
            remarkText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(remarkText, "备注：" + order.remark);
        } else {
            remarkText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(order.failTagDesc)) {
            exceptionText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(exceptionText, "异常类型：" + order.failTagDesc);
        } else {
            exceptionText.setVisibility(View.GONE);
        }

        // Copies the bound light sn onto the order, but only when it is non-empty.
        if (!TextUtils.isEmpty(detailResult.lightSn)) {
            order.tipText = detailResult.lightSn;
        }

        if (!TextUtils.isEmpty(detailResult.lightContent)) {
            NullSafeOps.safeSetText(lightContentText, detailResult.lightContent);
            NullSafeOps.safeMapPutVisibility(lightContainer, View.VISIBLE);
        } else {
            NullSafeOps.safeMapPutVisibility(lightContainer, View.GONE);
        }

        if (detailResult.showPhoneIcon) {
            NullSafeOps.safeSetImageVisibility(callIcon, View.VISIBLE);
            NullSafeOps.safeMapPutVisibility(callContainer, View.VISIBLE);
            callIcon.setOnClickListener(v -> onCallClick(v));
        } else {
            NullSafeOps.safeSetImageVisibility(callIcon, View.GONE);
            NullSafeOps.safeMapPutVisibility(callContainer, View.GONE);
        }

        // Uses the order's color string and falls back to the fixed default when ColorUtil cannot
        // parse it.
        titleText.setTextColor(ColorUtil.parseColorOrDefault(order.statusDescColor, 0xCD000000));
        NullSafeOps.safeSetText(titleText, order.statusDesc);
        NullSafeOps.safeSetText(addressText, order.trackingNumber);
        NullSafeOps.safeSetText(detailText, order.shippingName);
        // With no mobile, a placeholder text is shown and both icons are hidden, so the unmask
        // toggle cannot be reached.
        if (TextUtils.isEmpty(order.receiverMobile)) {
            NullSafeOps.safeSetText(phoneText, "未输入手机号");
            phoneSubText.setVisibility(View.GONE);
            NullSafeOps.safeSetImageVisibility(phoneIcon, View.GONE);
            NullSafeOps.safeSetImageVisibility(phoneIconAlt, View.GONE);
        } else {
            setPhoneText(order.receiverMobile, order.receiverName);
        }
        // Each redraw resets both icons to unselected, so the row starts on the receiver fields
        // again; the cached full values stay on the order.
        phoneIcon.setSelected(false);
        phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhoneIconClick();
            }
        });
        phoneIconAlt.setSelected(false);
        phoneIconAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhoneIconClick();
            }
        });

        // Scene 2 prefers the delivery status text and puts gmtModified into the exception line,
        // whose visibility still follows failTagDesc. It hides both icons unless full mobiles are
        // allowed. Scene 1 hides only the inline icon, so the alternate icon may still appear when
        // setPhoneText has split the row.
        if (searchScene == 2) {
            if (!TextUtils.isEmpty(order.deliveryOrderStatusDesc)) {
                NullSafeOps.safeSetText(titleText, order.deliveryOrderStatusDesc);
            }
            NullSafeOps.safeSetText(exceptionText, order.gmtModified);
            if (!order.allowCompleteMobile) {
                NullSafeOps.safeSetImageVisibility(phoneIcon, View.GONE);
                NullSafeOps.safeSetImageVisibility(phoneIconAlt, View.GONE);
            }
        } else if (searchScene == 1) {
            NullSafeOps.safeSetImageVisibility(phoneIcon, View.GONE);
        }
        pagerAdapter.setOperateLogs(detailResult);

        // For example, on a 1080px display at density 3, 16dp is 48px, giving 1032px for the
        // contact labels; the button row gets 24dp (72px) less, 960px.
        int maxWidth = ScreenUtil.getDisplayWidth(this) - ScreenUtil.dip2px(16);
        if (order.buttonList == null || NullSafeOps.safeListSize(order.buttonList) == 0) {
            NullSafeOps.safeMapPutVisibility(buttonsContainer, View.GONE);
        } else {
            NullSafeOps.safeMapPutVisibility(buttonsContainer, View.VISIBLE);
            buttonLayout.setLabels(order.buttonList, new SelectedLabels(order), pageButtonAdapter, maxWidth - ScreenUtil.dip2px(24));
        }

        // Builds a fresh SelectedLabels separate from the one passed to the button row, so the two
        // layouts do not share one selection.
        SelectedLabels selectedLabels = new SelectedLabels(order);
        labelLayout.fillLabels(detailResult.contactButtonList, selectedLabels, pageButtonAdapter, maxWidth);
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_packet_detail;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 600, 10001 and 1300 only refresh. 10002 uploads the
        // photo whose path was stored earlier. 10003 resolves the picked image from the returned
        // URI. 1600 binds the returned light.
        if (resultCode == RESULT_OK && requestCode == 600) {
            queryPacketInfo(false);
            return;
        }
        if (resultCode == RESULT_OK && (requestCode == 10001 || requestCode == 1300)) {
            queryPacketInfo(false);
            return;
        }
        if (requestCode == 10002 && resultCode == RESULT_OK) {
            if (TextUtils.isEmpty(pendingPhotoPath)) {
                return;
            }
            uploadImage(pendingPhotoPath);
            return;
        }
        if (requestCode == 10003 && resultCode == RESULT_OK && data != null) {
            // A URI that cannot be resolved to a path stops here without any upload.
            pickedImagePath = UriUtil.getPathFromUri(this, data.getData());
            if (TextUtils.isEmpty(pickedImagePath)) {
                return;
            }
            uploadImage(pickedImagePath);
            return;
        }
        if (requestCode == 1600 && resultCode == RESULT_OK && data != null) {
            // A missing light_sn extra is still posted, as a null value.
            String lightSnStr = data.getStringExtra("light_sn");
            bindLight(lightSnStr, null);
        }
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
    }

    @Override
    public void onPrinterSelected(PrinterDevice printerDevice) {
        printLabels(printLabels, printerDevice.getPrinterName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            queryPacketInfo(false);
        }
    }

    /**
     * Receives the sensitive-data result on a successful lookup; callers either cache and show it
     * or dial it.
     */
    private interface SensitiveDataCallback {
        void callback(RuralSensitiveDataResponse.SensitiveData sensitiveData);
    }
}
