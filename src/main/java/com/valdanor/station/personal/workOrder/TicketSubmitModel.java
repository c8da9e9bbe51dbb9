/*
 * Builds a JSON body for a ticket submission, posts it, and turns the reply into a SubmitResult
 * with a status code for the caller. submit is the short form and delegates to submitWithDetails
 * with no appeal details. The type picks both the endpoint and whether conversation images are
 * sent, and optional fields are added only when they have content. For network failures and server
 * replies alike, error codes 3013 and 3014 map to status 2, success maps to 1, and anything else
 * maps to 3.
 */
package com.valdanor.station.personal.workOrder;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.InsurancePopupEntity;
import com.valdanor.station.personal.callback.ResultCallback;
import com.valdanor.station.functional.ConsumerUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketSubmitModel {


    /**
     * Inner class, so instances are created within TicketSubmitModel. appealInfo is filled
     * whenever the reply carries popup info, even when the status is not 1.
     */
    public class SubmitResult {
        public int status;       //状态 1=成功，2=错误码3013/3014，3=其它失败
        public String message;
        public InsurancePopupEntity.InsurancePopupWrapper.InsurancePopupInfo appealInfo;
    }

    /**
     *
     * @param templateNo 模板code
     * @param type 模板类型
     * @param imgUrls 图片地址
     * @param conversationImgUrls 回复时附带的图片地址
     * @param fillList 工单信息
     * @param content 内容
     * @param callback 回调
     */
    public void submit(String templateNo, int type, List<String> imgUrls, List<String> conversationImgUrls,
                       List<String> fillList,  String content, String ticketNo, ResultCallback<SubmitResult> callback) {
        // The empty strings and the 0 mean none of the mail appeal or change-shipping keys are
        // added to the body.
        submitWithDetails(templateNo, type, imgUrls, conversationImgUrls, fillList,  content, ticketNo, callback, "", "", "", "", 0);
    }


    public void submitWithDetails(String templateNo, int type, List<String> imgUrls, List<String> conversationImgUrls,
                                  List<String> fillList, String content, String ticketNo, ResultCallback<SubmitResult> callback,
                                  String mailAppealType, String appealType, String changeMailOrderSn, String changeShippingName, int changeShippingId) {
        String submitUrl = "/api/orion/ticket/appeal";
        // Type 1 posts to reply, type 3 posts to remarks, and any other value, e.g. 2 or 0, posts
        // to appeal.
        if (type == 1) {
            submitUrl = "/api/orion/ticket/reply";
        } else if (type == 3) {
            submitUrl = "/api/orion/ticket/remarks";
        }

        try {
            JSONObject mapObj = new JSONObject();
            if(!TextUtils.isEmpty(content)) {
                mapObj.put("content", content);
            }
            // ticket_no and template_id are always put. In org.json, putting a null value removes
            // the key, so a null ticket number is left out of the body.
            mapObj.put("ticket_no", ticketNo);
            mapObj.put("template_id", templateNo);
            if (!TextUtils.isEmpty(mailAppealType)) {
                mapObj.put("mail_appeal_type", mailAppealType);
            }
            if (!TextUtils.isEmpty(appealType)) {
                mapObj.put("appeal_type", appealType);
            }
            if (!TextUtils.isEmpty(changeMailOrderSn)) {
                mapObj.put("change_mail_order_sn", changeMailOrderSn);
            }
            if (!TextUtils.isEmpty(changeShippingName)) {
                mapObj.put("change_shipping_name", changeShippingName);
                // change_shipping_id is sent only together with a non-empty change_shipping_name,
                // so changeShippingId is never sent on its own.
                mapObj.put("change_shipping_id", changeShippingId);
            }
            // Each list is copied into a JSONArray in order; a null or empty list leaves its key
            // out.
            if (imgUrls != null && imgUrls.size() > 0) {
                JSONArray imgUrlsArr = new JSONArray();
                for (String url : imgUrls) {
                    imgUrlsArr.put(url);
                }
                mapObj.put("image_urls",imgUrlsArr);
            }
            // Conversation images are sent only for replies (type 1); for other types they are
            // ignored even when given.
            if (type == 1 && conversationImgUrls != null && conversationImgUrls.size() > 0) {
                JSONArray conIms = new JSONArray();
                for (String url : conversationImgUrls) {
                    conIms.put(url);
                }
                mapObj.put("conn_img_urls", conIms);
            }
            if (fillList != null && fillList.size() > 0) {
                JSONArray fillIms = new JSONArray();
                for (String f : fillList) {
                    fillIms.put(f);
                }
                mapObj.put("fill_list", fillIms);
            }
            PLog.i("SubmitModel", "map: %s", mapObj.toString());
            RequestUtil.postRaw(submitUrl, null, mapObj.toString(), new JsonCallback<InsurancePopupEntity>() {

                @Override
                public void onFailure(int code, String msg) {
                    super.onFailure(code, msg);
                    SubmitResult result = new SubmitResult();
                    result.message = msg;
                    // On a network-level failure, e.g. code 3013, the result has status 2 and the
                    // transport message; any other code gives status 3.
                    if (code == 3013 || code == 3014) {
                        result.status = 2;
                        ConsumerUtil.acceptIfNonNull(callback, c -> notifyNetworkAppealRequired(result, c));
                    } else {
                        //其它失败
                        result.status = 3;
                        ConsumerUtil.acceptIfNonNull(callback, c -> notifyNetworkFailure(result, c));
                    }
                }

                @Override
                public void onSuccess(int i, InsurancePopupEntity insurancePopupEntity) {
                    super.onSuccess(i, insurancePopupEntity);
                    SubmitResult result = new SubmitResult();
                    // A null body is reported to the caller as a general failure.
                    if (insurancePopupEntity == null) {
                        // message stays null here, since there is no reply text to copy.
                        result.status = 3;
                        ConsumerUtil.acceptIfNonNull(callback, c -> notifyResponseFailure(result, c));
                        return;
                    }
                    // Popup info is kept for every non-null reply, before success is checked.
                    if (insurancePopupEntity.result != null && insurancePopupEntity.result.insurancePopupInfo != null) {
                        result.appealInfo = insurancePopupEntity.result.insurancePopupInfo;
                    }
                    if (insurancePopupEntity.success) {
                        result.status = 1;
                        ConsumerUtil.acceptIfNonNull(callback, c -> notifySuccess(result
                                , c));
                    } else {
                        // A reply with success false and errorCode 3013 or 3014 maps to status 2,
                        // as in the network case, and carries the server's errorMsg.
                        if (insurancePopupEntity.errorCode == 3013
                        || insurancePopupEntity.errorCode == 3014) {
                            result.status = 2;
                            result.message = insurancePopupEntity.errorMsg;
                            ConsumerUtil.acceptIfNonNull(callback, c -> notifyResponseAppealRequired(result, c));
                        } else {
                            //失败
                            result.status = 3;
                            result.message = insurancePopupEntity.errorMsg;
                            ConsumerUtil.acceptIfNonNull(callback, c -> notifyResponseFailure(result, c));
                        }
                    }
                }

                // The five notify helpers all forward the same result to the callback; they differ
                // only in naming the path that produced it.
                private void notifySuccess(SubmitResult result, ResultCallback<SubmitResult> c) {
                    c.onCallback(result);
                }

                private void notifyResponseAppealRequired(SubmitResult result, ResultCallback<SubmitResult> c) {
                    c.onCallback(result);
                }

                private void notifyResponseFailure(SubmitResult result, ResultCallback<SubmitResult> c) {
                    c.onCallback(result);
                }

                private void notifyNetworkAppealRequired(SubmitResult result, ResultCallback<SubmitResult> c) {
                    c.onCallback(result);
                }

                private void notifyNetworkFailure(SubmitResult result, ResultCallback<SubmitResult> c) {
                    c.onCallback(result);
                }
            });
        } catch (Exception e) {
            // A failure while building or posting the body is only logged, and the callback is not
            // called, so the caller gets no result for it.
            PLog.e("SubmitModel", "submit error, ", e);
        }

    }
}
