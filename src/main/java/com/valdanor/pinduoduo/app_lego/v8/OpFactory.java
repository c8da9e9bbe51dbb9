/*
 * Provides custom bridge actions for lego pages as a SparseArray keyed by numeric method ids. Each
 * RawBridgeFunction takes an action name from params[0] and, for most ids, a JSON object converted
 * from a Parser.Node at params[1]; it then dispatches on the name. Unknown names do nothing and
 * still return true. The instance and factory passed in are captured, so an asynchronous result,
 * such as a share outcome, can be sent back to a script callback through executeLegoCallback.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.lego.service.ILegoActionProvider;
import com.valdanor.pinduoduo.lego.service.ILegoFactory;
import com.valdanor.pinduoduo.lego.service.LegoInstance;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.router.ModuleService;
import com.valdanor.router.Router;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.lego.LegoOpProvider;
import com.valdanor.station.biztools.utils.share.WxShareHelper;
import com.valdanor.toast.ToastUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class OpFactory implements ILegoActionProvider, ModuleService {

    private static final String TAG = "Lego.OpFactory";

    @Override
    public SparseArray<RawBridgeFunction> buildActions(LegoInstance instance, ILegoFactory factory, Map<String, String> config) {
        return buildCustomAction2s(instance, factory, config);
    }

    public SparseArray<RawBridgeFunction> buildCustomAction2s(LegoInstance instance, ILegoFactory factory, Map<String, String> pageContext) {
        // append is used with ids in ascending order (4098 to 4108), which suits
        // SparseArray.append because each new key is larger than the existing ones.
        SparseArray<RawBridgeFunction> action2s = new SparseArray<>();

        action2s.append(4098, new RawBridgeFunction() {
            @Override
            public JSONObject callRaw(List params, Context context) {
                Logger.i(TAG, "execute 4098, pageContext:" + pageContext);
                // Ignores params and wraps the captured page context map in a new JSONObject on
                // each call.
                return new JSONObject(pageContext);
            }
        });
        action2s.append(4102, new RawBridgeFunction() {
            @Override
            public Object callRaw(List params, Context context) {
                String action = null;
                // A missing or null first parameter leaves the action null, which matches no name
                // and falls through to return true.
                if (params.size() > 0 && params.get(0) != null) {
                    action = params.get(0).toString();
                }

                JSONObject params1JSON = new JSONObject();
                // The second parameter is converted only when it is a Parser.Node. Otherwise the
                // object stays empty, and optString returns "" for every key.
                if (params.size() > 1 && params.get(1) instanceof Parser.Node) {
                    params1JSON = (JSONObject) ValueConverter.nodeToJson((Parser.Node) params.get(1));
                }
                Logger.i(TAG, "execute 4102 name:%s, param:%s", action, params1JSON);
                if ("showLegoPopup".equals(action)) {
                    DialogContentEntity content = new DialogContentEntity();
                    content.legoUrl = params1JSON.optString("lego_url");
                    String dataJsonStr = params1JSON.optString("data");
                    content.customContent = JSONFormatUtils.fromJson(dataJsonStr, JsonElement.class);
                    LegoOpProvider.showLegoDialog(context, content, false, null);
                }
                return true;
            }
        });

        action2s.append(4104, new RawBridgeFunction() {
            @Override
            public Object callRaw(List params, Context context) {
                String arg0 = (params.size() > 0 && params.get(0) != null) ? params.get(0).toString() : null;
                JSONObject arg1JsObj = new JSONObject();
                if (params.size() > 1 && params.get(1) instanceof Parser.Node) {
                    arg1JsObj = (JSONObject) ValueConverter.nodeToJson((Parser.Node) params.get(1));
                }
                Logger.i(TAG, "execute 4104 arg0:%s, arg1JsObj:%s", arg0, arg1JsObj);
                if ("showToast".equals(arg0)) {
                    String content = "";
                    if (arg1JsObj.has("content")) {
                        content = arg1JsObj.optString("content");
                    }
                    boolean isShowInWindow = false;
                    if (arg1JsObj.has("show_in_window")) {
                        isShowInWindow = arg1JsObj.optBoolean("show_in_window");
                    }
                    // Nothing is shown for empty content. With show_in_window false, the toast
                    // appears only when the context is an Activity and is dropped otherwise.
                    if (!TextUtils.isEmpty(content)) {
                        if (isShowInWindow) {
                            ToastUtil.showWithContext(context, content);
                        } else {
                            if (context instanceof Activity) {
                                ToastUtil.showInActivity((Activity) context, content);
                            }
                        }
                    }
                }
                return true;
            }
        });

        action2s.append(4107, new RawBridgeFunction() {
            @Override
            public Object callRaw(List params, Context context) throws JSONException {
                Logger.i(TAG, "execute 4107 " + params);
                String action = (params.size() > 0 && params.get(0) != null) ? params.get(0).toString() : null;
                if ("userInfo".equals(action)) {
                    // putOpt skips null values, so any user field that is null is left out of the
                    // returned object.
                    JSONObject userInfo = new JSONObject();
                    //uid
                    userInfo.putOpt("uid", AppSession.getInstance().getUserInfo().getUid());
                    //姓名
                    userInfo.putOpt("name", AppSession.getInstance().getUserInfo().getName());
                    //电话
                    userInfo.putOpt("mobile", AppSession.getInstance().getUserInfo().getMobile());
                    //拼多多uid
                    userInfo.putOpt("pddid", AppSession.getInstance().getPddId());
                    //账号类型
                    userInfo.putOpt("type", AppSession.getInstance().getUserInfo().getType());
                    //账号状态
                    userInfo.putOpt("status", AppSession.getInstance().getUserInfo().getStatus());
                    //网点编号
                    userInfo.putOpt("siteCode", AppSession.getInstance().getUserInfo().getSiteCode());
                    //业务类型
                    userInfo.putOpt("currentBizType", AppSession.getInstance().getUserInfo().getCurrentBizType());
                    //token
                    userInfo.putOpt("accessToken", AppSession.getInstance().getUserInfo().getAccessToken());

                    return userInfo;
                } else if ("chatInfo".equals(action)) {
                    JSONObject obj = null;
                    Supplier<JSONObject> supplier = Router.build("ms_chat_info_op").getModuleService(Supplier.class);
                    obj = supplier.get();
                    if (obj != null) {
                        return obj;
                    }
                }
                return true;
            }
        });

        action2s.append(4108, new RawBridgeFunction() {
            @Override
            public Object callRaw(List params, Context context) {
                Logger.i(TAG, "execute 4108 " + params);
                String action = (params.size() > 0 && params.get(0) != null) ? params.get(0).toString() : null;
                JSONObject param = new JSONObject();
                if (params.size() > 1 && params.get(1) instanceof Parser.Node) {
                    // Unlike the other actions, this one converts the node with nodeToJsonValue.
                    param = (JSONObject) ValueConverter.nodeToJsonValue((Parser.Node) params.get(1), true);
                }
                if (TextUtils.equals("audioPlay", action)) {
                    String audioName = "";
                    if (param.has("audio_name")) {
                        audioName = param.optString("audio_name");
                    }
                    // Called even when audio_name is missing, in which case the name is an empty
                    // string.
                    StationAudioPlayer.getInstance().playByName(context, audioName);
                } else if ("shareUrlToWx".equals(action)) {
                    String wxTitle = "";
                    if (param.has("wx_title")) {
                        wxTitle = param.optString("wx_title");
                    }
                    String wxImage = "";
                    if (param.has("wx_image")) {
                        wxImage = param.optString("wx_image");
                    }
                    String wxDescription = "";
                    if (param.has("wx_description")) {
                        wxDescription = param.optString("wx_description");
                    }
                    String wxInviteLink = "";
                    if (param.has("wx_invite_link")) {
                        wxInviteLink = param.optString("wx_invite_link");
                    }
                    //分享结果回调
                    Object wxShareCallback = null;
                    if (param.has("wx_share_callback")) {
                        wxShareCallback = param.opt("wx_share_callback");
                    }
                    // Copied because wxShareCallback is reassigned above, and an anonymous class
                    // can capture only effectively final locals.
                    Object finalWxShareCallback = wxShareCallback;
                    WxShareHelper.shareWebpageToWx(new WxShareHelper.ShareCallback() {
                        @Override
                        public void onShareResult(boolean z, String msg, String couponId) {
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.showWithContext(context, msg);
                            }
                            JSONObject result = new JSONObject();
                            try {
                                result.put("success", z);
                            } catch (JSONException e) {
                                Logger.e(TAG, e);
                            }
                            executeLegoCallback(instance, factory, finalWxShareCallback, result);
                        }
                    }, context, wxInviteLink, 0, wxImage, wxTitle, wxDescription);
                }
                return true;
            }
        });


        return action2s;
    }

    /**
     * Only a Parser.Node callback is run; anything else, including null, is logged and skipped.
     * The factory takes precedence over the instance. Exceptions, including CallJSException, are
     * logged and not rethrown, so a failing script never reaches the share callback's caller.
     */
    private static void executeLegoCallback(LegoInstance sdkEngine, ILegoFactory factory, Object callBack, JSONObject jsonObject) {
        if (!(callBack instanceof Parser.Node)) {
            Logger.i(TAG, "callBack is not Parser.Node, skip execute");
            return;
        }
        try {
            if (factory != null) {
                factory.callFunction(callBack, jsonObject);
            } else {
                if (sdkEngine != null) {
                    sdkEngine.callFunction(callBack, jsonObject);
                } else {
                    Logger.i(TAG, "sdkEngine is null, skip execute");
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }
}
