/*
 * Shows an account settings screen as a vertical list whose rows come from a server settings
 * request, and reloads that list on every resume. loadAccountSettings posts a parent code, drops
 * null rows and rows of type 3002 from the reply, and hands the rest to AccountAdapter. Each row
 * is drawn by AccountItemViewHolder.bindItem, which resets the row and then picks a binder by the
 * item's type code. Rows start actions such as editing the password, updating the mobile, binding
 * or unbinding WeChat, and adding or deleting a complaint mobile, mostly through dialogs and
 * router paths. A "wechat_bind_return" message stores its fields and onResume acts on them, while
 * a successful deletion posts "refresh_account_info" so the list reloads.
 */
package com.valdanor.station.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.dialog.BindAccountByTelDialog;
import com.valdanor.station.personal.dialog.BindedDialog;
import com.valdanor.station.personal.entity.SettingsResponse;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountManagement extends BaseStationActivity {

    private static final String TAG = "SettingDetailActivity";
    private TextView titleView;
    private View backView;
    private RecyclerView recyclerView;
    /**
     * Set from a "wechat_bind_return" message; onResume reads it to choose between BindedDialog
     * and the phone bind dialog.
     */
    private boolean weChatUsed;
    private String h5Url;
    /**
     * Raised by onReceive and lowered by onResume once a dialog has been shown, so one returned
     * bind result opens a dialog only once.
     */
    private boolean weChatReturned;
    /**
     * Token from the bind message, handed to BindAccountByTelDialog when WeChat is not yet used.
     */
    private String weChatToken;
    /**
     * Created in initViews; the settings callback writes into it, so it must exist before any
     * settings response arrives.
     */
    private AccountAdapter adapter;

    /**
     * 请求账号设置页的配置项
     *
     * @param stype 父级配置编码
     */
    private void loadAccountSettings(final String stype) {
         // The map is filled even when stype is empty, but it is only sent when stype has text:
         // "account_setting" posts parent_code=account_setting, while null or "" posts no form at
         // all.
         final Map<String,String> params=new HashMap<>();
         NullSafeOps.safeMapPut(params,"parent_code",stype);

        final Map<String,String> postForm=TextUtils.isEmpty(stype)?null:params;

        PLog.i(TAG,"requestH5Url");
        // The reply arrives later on the callback; a null response, result or basicSetting returns
        // early and leaves the current list on screen.
        RequestUtil.postForm("/api/orion/basic/app/setting/agg", null, postForm, new JsonCallback<SettingsResponse>(){

            @Override
            public void onSuccess(int httpCode,SettingsResponse response){
                super.onSuccess(httpCode,response);
                if(response==null){
                    return;
                }
                final  SettingsResponse.SettingsResult result =response.result;
                if(result==null){
                    return;
                }

                final  List<SettingsResponse.SettingItem> items=result.basicSetting;
                if(items==null){
                    return;
                }
                // 过滤空项和类型为 3002 的配置项
                for(int i = 0; i< NullSafeOps.safeListSize(items); i++){
                    if(NullSafeOps.safeListGet(items,i)==null ||NullSafeOps.safeListGet(items,i).getType()==3002){
                      items.remove(i);
                      i--;
                    }
                }

                // setItems copies these rows into the adapter's list and redraws every row.
                AccountManagement.this.adapter.setItems(items);
            }

            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
            }
        });

    }


    @Override
    public void initViews() {
        // The back arrow closes the screen the same way the system back key does.
        backView = findViewById(R.id.iv_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(titleView,"账号管理");
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new AccountAdapter();
        recyclerView.setAdapter(adapter);
        // A vertical, non-reversed list, so rows appear in the order the server returned them.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
    }



    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (intent == null) {
            return;
        }
        // A null intent returns early and keeps whatever value was stored before.
        h5Url = intent.getStringExtra("H5Url");
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_account_management;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only these two message names reach onReceive from this subscription.
        subscribeMessages(Arrays.asList(new String[]{"wechat_bind_return", "refresh_account_info"}));

    }

    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);

        PLog.i(TAG, "onReceive message: " + message.name);

        String name = message.name;
        if (name == null) {
            return;
        }
        switch (name) {
            case "wechat_bind_return":
                weChatReturned = true;
                // optBoolean and optString yield false and an empty string when a key is missing,
                // so a bare message leads to the phone bind dialog with an empty token.
                weChatUsed = message.data.optBoolean("weChatUsed");
                weChatToken = message.data.optString("weChatToken");
            // The bind case has no break, so a "wechat_bind_return" message also runs this check
            // and reloads the list when its data carries canRefresh true.
            case "refresh_account_info":
                if (message.data.optBoolean("canRefresh")) {
                    loadAccountSettings("account_setting");
                }
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.i(TAG, "onResume ");
        // Reloading on every resume keeps rows current after returning from password editing, bind
        // dialogs or a link opened from a row.
        loadAccountSettings("account_setting");
        if (weChatReturned) {
            PLog.i(TAG, "weChatReturn");
            // A WeChat account that is already used gets an informational dialog; otherwise the
            // user confirms their phone to bind it, with bind type 136 and the stored token.
            if (weChatUsed) {
                PLog.i(TAG, "微信已注册");
                BindedDialog dialog = new BindedDialog();
                dialog.show(this.getSupportFragmentManager(), null);
            } else {
                PLog.i(TAG, "微信去绑定");
                BindAccountByTelDialog dialog = new BindAccountByTelDialog();
                // The phone passed is the current session user's unmasked mobile, and the bind
                // type and token are set after the dialog has been shown.
                dialog.showWithPhone(AppSession.getInstance().getCurrentUser().getUnMosaicMobile(), this);
                dialog.setBindType(136);
                dialog.setWeChatToken(weChatToken);
            }
            weChatReturned = false;
        }
    }

    /**
     * Holds its own copy of the rows, so later changes to the list passed to setItems do not reach
     * the screen until setItems is called again.
     */
    public class AccountAdapter extends RecyclerView.Adapter<AccountItemViewHolder> {

        private List<SettingsResponse.SettingItem> items = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            // Every row shares view type 1 and the same item layout; rows differ only in what
            // bindItem shows.
            return 1;
        }

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(items);
        }

        /**
         * The argument must not be null, because addAll would throw; loadAccountSettings returns
         * before this call when its list is null.
         */
        void setItems(List<SettingsResponse.SettingItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public AccountItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AccountItemViewHolder holder, int position) {
            bindItemViewHolder(holder, position);
        }

        private AccountItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new AccountItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_setting_item, parent, false));
        }

        private void bindItemViewHolder(AccountItemViewHolder holder, int itemPosition) {
            // The row is looked up by position; bindItem returns at once for a null item.
            SettingsResponse.SettingItem item = NullSafeOps.safeListGet(items,itemPosition) ;
            holder.bindItem(item);
        }
    }

    /**
     * An inner class, so its listeners can call the activity's fragment manager, isFinishing,
     * isDestroyed and getApplicationContext directly.
     */
    class AccountItemViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private final TextView titleText;
        private final View rowView;
        private final TextView statusText;
        private final TextView valueText;
        private final TextView actionText;
        private final TextView subStatusText;
        private final ImageView arrowIcon;

        private AccountItemViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            titleText = itemView.findViewById(R.id.tv_setting_title);
            rowView = itemView.findViewById(R.id.rl_setting);
            statusText = itemView.findViewById(R.id.tv_status);
            valueText = itemView.findViewById(R.id.tv_value);
            actionText = itemView.findViewById(R.id.tv_action);
            subStatusText = itemView.findViewById(R.id.tv_sub_status);
            arrowIcon = itemView.findViewById(R.id.iv_arrow);
        }

        /**
         * 显示添加手机号弹窗
         */
        private void showAddMobileDialog(View view) {
            // A throttled tap returns without doing anything, which keeps rapid taps from opening
            // several dialogs.
            if (ClickThrottle.isThrottled()) return;
            // 检查Activity的状态
            if (isFinishing() || isDestroyed()) {
                Logger.e(TAG, "Activity is finishing or destroyed, cannot show dialog.");
                return;
            }
            // 创建并显示 BindAccountByTelDialog
            BindAccountByTelDialog dialog = new BindAccountByTelDialog();
            // The dialog starts with an empty phone, the title "添加手机号" and bind type 140.
            dialog.setup("", AccountManagement.this, "添加手机号", 140);
            dialog.showNow(getSupportFragmentManager(), "AddOtherComplaintMobileDialog");
            Logger.e(TAG, "Fragment is not ready or Activity is finishing, cannot show dialog.");
        }

        /**
         * 点击删除，弹窗确认
         */
        private void showDeleteConfirm(SettingsResponse.AccountInfo info, View view) {
            // Nothing is deleted until the user confirms; the confirm listener is what calls
            // deleteMobile.
            if(ClickThrottle.isThrottled()) return;
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent(null,"删除不可恢复，确定要删除吗？", "确定", "取消");
            dialog.setListener(() -> deleteMobile(info));
            dialog.showNow(getSupportFragmentManager(),null);
        }

        /**
         * Sends the full other complaint mobile, not the masked one shown in the row, and returns
         * true as soon as the request is queued, whatever the server answers later.
         */
        private boolean deleteMobile(SettingsResponse.AccountInfo info){
            Map<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "mobile", info.getOtherComplaintMobile());

            RequestUtil.postForm("/api/orion/ac/station/other/complaint/mobile/del", null, params, new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onSuccess(int httpCode, StationBaseHttpEntity response) {
                    // Only a non-null reply with success set counts as deleted; the refresh
                    // message then reaches onReceive, which reloads the settings because
                    // canRefresh is true.
                    if (response != null && response.success ) {
                        Logger.d(TAG, "success:true && error_code:0 备用手机号已删除", response.errorMsg);
                        ToastUtil.showShort("删除成功");

                        // 通知页面刷新账号信息
                        JsonMessage message = new JsonMessage("refresh_account_info");
                        message.put("canRefresh", true);
                        MessageCenter2.getInstance().sendMessage(message);

                    } else {
                        // Uses the server's error text when it is non-empty, so a reply with
                        // success false and no errorMsg shows "删除失败".
                        String errorMsg = (response != null && response.errorMsg != null && !response.errorMsg.isEmpty())
                                ? response.errorMsg
                                : "删除失败";
                        ToastUtil.showShort(errorMsg);
                        Logger.e(TAG, "del mobile failed",  "code=" + httpCode + ", errorMsg=" + errorMsg);
                    }
                }

                @Override
                public void onFailure(int error, String message) {
                    // A transport failure shows the error text, or "请求失败" when that text is empty.
                    ToastUtil.showShort( TextUtils.isEmpty(message) ? "请求失败" : message);
                }
            });
            return true;
        }
        void bindPasswordItem(SettingsResponse.AccountInfo info) {
            if (info == null) {
                return;
            }
            // With a password set, only the "修改" action opens password editing and the row itself
            // gets no listener here; without one, the whole row opens editing with a
            // settingPassword string in the bundle.
            if (info.hasPassword()) {
                NullSafeOps.safeSetText(valueText,"******");
                NullSafeOps.safeSetText(actionText,"修改");
                valueText.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickThrottle.isThrottled()) return;
                        Router.build("edit_password").go(getApplicationContext());
                    }
                });
            } else {
                NullSafeOps.safeSetText(statusText,"未设置");
                statusText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(arrowIcon,View.VISIBLE);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickThrottle.isThrottled()) return;
                        Bundle bundle = new Bundle();
                        bundle.putString("settingPassword", StringResourceUtil.getString(R.string.station_set_password));
                        Router.build("edit_password").with(bundle).go(getApplicationContext());
                    }
                });
            }
        }

        void bindMobileItem(SettingsResponse.AccountInfo info) {
            if (info == null) {
                return;
            }
            // When the mobile may be changed, the action first asks the server to allow an update
            // and only then opens a phone bind dialog with bind type 125; otherwise the mobile is
            // shown as plain sub status with no action.
            if (info.isMobileUpdate()) {
                NullSafeOps.safeSetText(valueText,info.getMobile());
                NullSafeOps.safeSetText(actionText,"修改");
                valueText.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickThrottle.isThrottled()) return;
                        RequestUtil.postForm("/api/orion/ac/station/info/mobile/update", null, null, new JsonCallback<JsonObject>() {
                            @Override
                            public void onSuccess(int httpCode, JsonObject response) {
                                super.onSuccess(httpCode, response);
                                if (response == null) {
                                    return;
                                }
                                // Reads the reply's success field through an Optional chain and
                                // UnboxGuard, so a true result opens the bind dialog and anything
                                // else shows error_message.
                                boolean success = UnboxGuard.safeBooleanValue(ConsumerUtil.Optional.of(response).map(jsonObject -> jsonObject.get("success")).map(JsonElement::getAsBoolean).get());
                                if(success){
                                    BindAccountByTelDialog dialog = new BindAccountByTelDialog();
                                    dialog.showWithPhone(AppSession.getInstance().getCurrentUser().getUnMosaicMobile(), AccountManagement.this);
                                    dialog.setBindType(125);
                                }else{
                                    String errorMessage = ConsumerUtil.Optional.of(response).map(jsonObject -> jsonObject.get("error_message")).map(JsonElement::getAsString).get();
                                    ToastUtil.showShort(errorMessage);
                                }
                            }

                            @Override
                            public void onFailure(int code, String error) {
                                super.onFailure(code, error);
                                // Transport failures show the callback's error text as a toast.
                                ToastUtil.showShort(error);
                            }
                        });
                    }
                });
            } else {
                NullSafeOps.safeSetText(subStatusText,info.getMobile());
                subStatusText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
            }
        }

        void bindWeChatItem(SettingsResponse.AccountInfo info) {
            if (info == null) {
                return;
            }
            // Four layouts follow from two flags: not bound and changeable shows a tappable "未绑定",
            // not bound and fixed shows plain "未绑定", bound and changeable shows the nickname with
            // "解绑", and bound and fixed shows only the nickname.
            if (!info.hasWeChat()) {
                if (info.isWeChatUpdate()) {
                    NullSafeOps.safeSetText(statusText,"未绑定");
                    statusText.setVisibility(View.VISIBLE);
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ClickThrottle.isThrottled()) return;
                            IWXAPI api;
                            // The API is created and registered with the configured app id before
                            // each request; without the WeChat client installed the tap ends with
                            // a toast.
                            api = WXAPIFactory.createWXAPI(getApplicationContext(), AppConfig.getWeChatAppId(), true);
                            api.registerApp(AppConfig.getWeChatAppId());
                            if (!api.isWXAppInstalled()) {
                                ToastUtil.showShort("您还未安装微信客户端");
                                return;
                            }

                            // Asks WeChat for user info authorization with state "bind_wechat";
                            // this listener does not wait for the reply, and the screen acts on
                            // the result only when a "wechat_bind_return" message arrives.
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "bind_wechat";
                            api.sendReq(req);
                            PLog.d(TAG, "登录页面点击微信登录");
                        }
                    });
                } else {
                    NullSafeOps.safeSetText(subStatusText,"未绑定");
                    subStatusText.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
                }
            } else {
                if (info.isWeChatUpdate()) {
                    NullSafeOps.safeSetText(valueText,info.getWeChatNickName());
                    NullSafeOps.safeSetText(actionText,"解绑");
                    valueText.setVisibility(View.VISIBLE);
                    actionText.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
                    actionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ClickThrottle.isThrottled()) return;
                            // Unbinding first fetches the user info, because the route taken
                            // depends on whether a login password exists.
                            RequestUtil.postWithParams("/sixers/api/user/getUserInfo", null, null, new JsonCallback<JsonObject>() {
                                @Override
                                public void onSuccess(int httpCode, JsonObject response) {
                                    super.onSuccess(httpCode, response);
                                    if (response == null) {
                                        return;
                                    }
                                    boolean success = UnboxGuard.safeBooleanValue(ConsumerUtil.Optional.of(response).map(jsonObject -> jsonObject.get("success")).map(JsonElement::getAsBoolean).get());
                                    if(success){
                                        // Reads result.hasPassword from the reply: true opens the
                                        // phone bind dialog with bind type 135, and false asks the
                                        // user to set a password first, with "立即设置" routing to
                                        // password editing.
                                        boolean hasPassword = UnboxGuard.safeBooleanValue(ConsumerUtil.Optional.of(response).map(jsonObject -> jsonObject.get("result")).map(JsonElement::getAsJsonObject).map(jsonObject -> jsonObject.get("hasPassword")).map(JsonElement::getAsBoolean).get());
                                        if(hasPassword){
                                            BindAccountByTelDialog dialog = new BindAccountByTelDialog();
                                            dialog.showWithPhone(AppSession.getInstance().getCurrentUser().getUnMosaicMobile(), AccountManagement.this);
                                            dialog.setBindType(135);
                                        }else{
                                            StandardNormalDialog dialog = new StandardNormalDialog();
                                            dialog.setContent(null,"您未设置登录密码无法解绑，请先设置登录密码，设置成功后可解绑微信", "立即设置", "暂不解绑");
                                            dialog.setListener(() -> {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("settingPassword", StringResourceUtil.getString(R.string.station_set_password));
                                                Router.build("edit_password").with(bundle).go(AccountManagement.this);
                                                return true;
                                            });
                                            dialog.show(getSupportFragmentManager(),null);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(int code, String error) {
                                    // A failed user info request shows nothing beyond the base
                                    // callback's handling, and the row stays as it was.
                                    super.onFailure(code, error);
                                }
                            });
                        }
                    });
                } else {
                    NullSafeOps.safeSetText(subStatusText,info.getWeChatNickName());
                    subStatusText.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
                }
            }
        }

        void bindAccountItem(SettingsResponse.SettingItem item, SettingsResponse.AccountInfo info) {
            if (info == null) {
                return;
            }
            // When the complaint mobile may be changed, the action opens the item's link; because
            // type 3006 rows also go through the link step in bindItem, a non-empty link makes the
            // whole row open it too.
            if (info.isComplaintMobileUpdate()) {
                NullSafeOps.safeSetText(valueText,info.getComplaintMobile());
                NullSafeOps.safeSetText(actionText,"修改");
                valueText.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickThrottle.isThrottled()) return;
                        RouteNavigator.getInstance().navigateByUrl(context, item.getLinkUrl());
                    }
                });

            } else {
                NullSafeOps.safeSetText(subStatusText,info.getComplaintMobile());
                subStatusText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(arrowIcon,View.INVISIBLE);
            }
        }

        void bindOtherItem(SettingsResponse.AccountInfo info) {
            if (info == null) {
                return;
            }
            // A stored other complaint mobile is shown masked; the delete action appears only when
            // deletion is allowed, and otherwise no action or arrow is shown.
            if (!TextUtils.isEmpty(info.getOtherComplaintMobile())) {
                // 显示已添加的手机号码和对应操作
                NullSafeOps.safeSetText(valueText, info.getOtherComplaintMobileMosaic());
                valueText.setVisibility(View.VISIBLE);

                if (info.isOtherComplaintMobileDel()) {
                    NullSafeOps.safeSetText(actionText,  "删除");
                    NullSafeOps.safeSetImageVisibility(arrowIcon, View.GONE);
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setOnClickListener(view -> {
                        showDeleteConfirm(info,view);
                    });
                } else {
                   actionText.setVisibility(View.GONE);
                    NullSafeOps.safeSetImageVisibility(arrowIcon, View.GONE);
                }
            } else if (info.isOtherComplaintMobileAdd()) {

                NullSafeOps.safeSetText(statusText,"未添加");
                statusText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(arrowIcon, View.VISIBLE);
                rowView.setOnClickListener(view -> {
                    showAddMobileDialog(view);
                });
            } else {
                // 未添加且不可添加时，不显示操作按钮
                actionText.setVisibility(View.GONE);
                NullSafeOps.safeSetImageVisibility(arrowIcon, View.GONE);
            }

        }

        /**
         * Holders are recycled, so every row is first reset: the value, status, action and sub
         * status views are hidden but keep their space, the row listener is removed and the arrow
         * is shown; each type binder then reveals only what it uses.
         */
        void bindTitle(String title) {
            NullSafeOps.safeSetText(titleText,title);
            valueText.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
            subStatusText.setVisibility(View.INVISIBLE);
            rowView.setOnClickListener(null);
            NullSafeOps.safeSetImageVisibility(arrowIcon,View.VISIBLE);
        }

        /**
         * Binds the title first, then runs the binder for the item's type; a type matching none of
         * the listed codes shows only its title and the arrow, plus any link handling below.
         */
        void bindItem(SettingsResponse.SettingItem item) {
            if (item == null) {
                return;
            }
            bindTitle(item.getName());
            SettingsResponse.AccountInfo info = item.getExt();
            // A type binder runs before the link step, so for any type except 3008 a non-empty
            // link replaces the row listener that binder set.
            if (item.getType() == 3003) {
                bindPasswordItem(info);
            }
            if (item.getType() == 3004) {
                bindMobileItem(info);
            }
            if (item.getType() == 3005) {
                bindWeChatItem(info);
            }
            if (item.getType() == 3006) {
                bindAccountItem(item,info);
            }
            if (item.getType() == 3008) {
                bindOtherItem(info);
            }
            // Type 3008 rows stop here so the link step cannot replace the add-mobile listener
            // that bindOtherItem set on the row.
            if (item.getType() == 3008) {
                return;
            }
            if (!TextUtils.isEmpty(item.getLinkUrl())) {
                // Row listeners are cleared in bindTitle, so a recycled row without a link does
                // not keep the listener its previous item gave it.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickThrottle.isThrottled()) return;
                        RouteNavigator.getInstance().navigateByUrl(getApplicationContext(), item.getLinkUrl());
                    }
                });
            } else {
                // Without a link, only the code "password_modifiy" gives the row a listener, which
                // opens password editing with no bundle.
                if (TextUtils.equals(item.getCode(), "password_modifiy")) {
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ClickThrottle.isThrottled()) return;
                            Router.build("edit_password").go(getApplicationContext());
                        }
                    });

                }
            }
        }
    }
}
