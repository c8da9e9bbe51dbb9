/*
 * Builds the header of the personal-center list: the constructor finds the views and wires the
 * click handlers, and refresh or requestUserInfo posts one account request whose result is stored
 * in eggInfo and decides the texts, icons and which entries are visible. The click handlers read
 * eggInfo when tapped, so before a response arrives most of them do nothing but return. Most
 * handlers first consult ClickThrottle so rapid repeat taps are dropped. Tapping the contact entry
 * runs a second request that shows a progress tip on the fragment and then a dialog carrying a
 * virtual phone number. The unread chat badge is filled from a chat service looked up through
 * Router, only for chat type 2 and only when no chat database migration is pending.
 */
package com.valdanor.station.personal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.sync.SyncPushManager;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MiniProgramLauncher;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.commodity.util.GoodsCountDown;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.biztools.interfaces.ChatBizService;
import com.valdanor.station.biztools.utils.ChatDbMigrator;
import com.valdanor.station.biztools.utils.H5CacheCleaner;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.entity.ContactBdResponse;
import com.valdanor.station.personal.entity.EggInfoResponse;
import com.valdanor.station.personal.entity.tips.TipConfig;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.uikit.widgets.slider.BannerLink;
import com.valdanor.station.util.ClipboardUtils;
import com.valdanor.toast.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementing OnClickListener lets the entries registered with "this" share one onClick that
 * dispatches on the view id; other entries get their own lambdas or anonymous listeners.
 */
public class PersonalInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TAG = "PersonalInfoViewHolder";
    /**
     * Taken from itemView once; used for navigation targets and for creating the message TextViews
     * added to the flipper.
     */
    private Context context;
    /**
     * Null until a response with a non-null result arrives, and set back to null when a later
     * response carries no result; every handler that reads it checks for null first.
     */
    public EggInfoResponse.EggInfoResult eggInfo;
    private FragmentActivity activity;
    private PersonalFragment fragment;
    private TextView balanceText;
    private TextView phoneText;
    private TextView nameText;
    private TextView mobileText;
    private ViewGroup myWalletContainer;
    private TextView materialTitleText, materialRedTip, smsTitleText;
    private TextView inviteTitleText;
    private ImageView smsRechargeIcon, pageMallIcon, contactBdIcon, deviceManagerIcon, inviteFriendIcon, stationGroupIcon;
    private View walletView, courierView, deviceManagerView, shopView, studyView, feedbackView, miniProgramView, contactBdView, settingsView, smsRechargeView, shopAndCourierGroup, messageView, inviteView;
    private TextView cacheClearText;
    /**
     * Keeps the study-entry exposure event to one report per holder, however many times the info
     * request completes.
     */
    private boolean studyEntranceTracked = false;
    private View deviceView;
    private ViewGroup materialManageView;
    private TextView deviceTitleText;
    private TextView chatText, smsCountText;
    /**
     * Read once when the holder is built; when true, badges, red dots and config icons stay
     * hidden, and flipper text is drawn at 20sp instead of 14sp.
     */
    private final boolean isSimpleMode;

    /**
     * Set by refresh so later refresh calls can be skipped.
     */
    private boolean hasRequested = false;
    /**
     * Set when unread counting starts or when a feedback tap has requested a sync, so a feedback
     * tap requests that sync at most once.
     */
    private boolean unreadListening = false;
    private TextView unreadBadge;
    private ViewFlipper messageFlipper;
    /**
     * May be absent from the layout, so every use of it is null-checked.
     */
    private View stationBindView;

    /**
     * Apart from ll_info_container and stationBindLayout, the looked-up views are dereferenced
     * without a null check, so the layout must contain every id used here.
     */
    public PersonalInfoViewHolder(@NonNull View itemView, FragmentActivity activity, PersonalFragment fragment) {
        super(itemView);
        context = itemView.getContext();
        isSimpleMode = ElderUtil.isElderMode();
        this.activity = activity;
        this.fragment = fragment;
        myWalletContainer = itemView.findViewById(R.id.tv_my_wallet_container);
        ViewGroup ll = itemView.findViewById(R.id.ll_info_container);
        if (ll != null) {
            // Top padding is the safe top inset minus 4dp; for example, an inset of 80px at
            // density 3 gives 80 - 12 = 68px.
            ll.setPadding(0, NotchUtils.getSafeTopInset(getContext()) - ScreenUtil.dip2px(4.0f), 0, 0);
        }
        walletView = itemView.findViewById(R.id.my_wallet);
        deviceManagerView = itemView.findViewById(R.id.device_manager);
        miniProgramView = itemView.findViewById(R.id.mini_program);
        contactBdView = itemView.findViewById(R.id.contact_bd);
        stationGroupIcon = itemView.findViewById(R.id.page_station_icon);
        contactBdIcon = itemView.findViewById(R.id.contact_bd_icon);
        settingsView = itemView.findViewById(R.id.settings);
        smsRechargeView = itemView.findViewById(R.id.personal_sms_recharge);
        smsTitleText = itemView.findViewById(R.id.main_sms_title_text);
        feedbackView = itemView.findViewById(R.id.feed_back);
        unreadBadge = itemView.findViewById(R.id.unread_badge);
        messageView = itemView.findViewById(R.id.ll_message_wrapper);
        messageFlipper = itemView.findViewById(R.id.vf_messages);
        messageTextView = itemView.findViewById(R.id.tv_unread_message_count);
        smsCountText = itemView.findViewById(R.id.tv_sms_count);
        materialManageView = itemView.findViewById(R.id.ll_material_manage_title);
        stationBindView = itemView.findViewById(R.id.stationBindLayout);
        if (stationBindView != null){
            stationBindView.setOnClickListener(this);
        }
        // The URL is read from eggInfo at tap time, so it always follows the most recent response.
        materialManageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                if (eggInfo != null) {
                    RouteNavigator.getInstance().navigateByUrl(getActivity(), eggInfo.material_manage);
                }
            }
        });
        materialTitleText = itemView.findViewById(R.id.tv_title_main_material_manage);
        materialRedTip = itemView.findViewById(R.id.tv_tip_main_material_manage);
        deviceManagerView.setOnClickListener(this);
        miniProgramView.setOnClickListener(this);
        contactBdView.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        itemView.findViewById(R.id.tv_copy_phone).setOnClickListener(this::onCopyPhoneClick);
        phoneText = itemView.findViewById(R.id.tv_phone);
        balanceText = itemView.findViewById(R.id.tv_wallet_amount);
        courierView = itemView.findViewById(R.id.courier);
        courierView.setOnClickListener(this);
        shopView = itemView.findViewById(R.id.shop);
        shopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                if (eggInfo != null) {
                    RouteNavigator.getInstance().navigateByUrl(getActivity(), eggInfo.shop_url);
                    EventTracker.track("6833592", getEventTrackMap(),null,true);
                }
            }
        });
        smsRechargeIcon = itemView.findViewById(R.id.personal_sms_recharge_icon);
        pageMallIcon = itemView.findViewById(R.id.page_mall_icon);
        shopAndCourierGroup = itemView.findViewById(R.id.shop_and_courier_group);
        studyView = itemView.findViewById(R.id.start_study);
        studyView.setOnClickListener(this);
        smsRechargeView.setOnClickListener(this::onSmsRechargeClick);
        mobileText = itemView.findViewById(R.id.tv_mobile);
        nameText = itemView.findViewById(R.id.tv_name);
        itemView.findViewById(R.id.ll_header).setOnClickListener(v -> onQrCodeClick(v));
        cacheClearText = itemView.findViewById(R.id.personal_cache_clear_text);
        // LinkMovementMethod is what lets the ClickableSpan inside the text receive taps; without
        // it the text would not react.
        NullSafeOps.safeSetText(cacheClearText, buildCacheClearSpan());
        cacheClearText.setMovementMethod(LinkMovementMethod.getInstance());
        deviceView = itemView.findViewById(R.id.device_alert_red_dot);
        deviceTitleText = itemView.findViewById(R.id.device_title_text);
        chatText = itemView.findViewById(R.id.chat);
        deviceManagerIcon = itemView.findViewById(R.id.page_device_icon);
        inviteFriendIcon = itemView.findViewById(R.id.invite_friend_icon);
        inviteTitleText = itemView.findViewById(R.id.inviteFriendText);
        inviteView = itemView.findViewById(R.id.inviteFriendLayout);
        inviteView.setOnClickListener(this);

        // 个人中心埋点
        EventTracker.track("6701113", getEventTrackMap(), null, false);
    }

    /**
     * The text has nine characters; the span runs from index 5 up to, but not including, index 9,
     * so only the last four characters are clickable. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
     * at either edge outside the span.
     */
    private SpannableStringBuilder buildCacheClearSpan() {
        String text = "页面卡顿请清理缓存";
        int start = 5;
        int end = 9;
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                // Passes the page's tracking headers and an event id through to the cache-clearing
                // dialog.
                H5CacheCleaner.getInstance().showClearCacheDialog(getActivity(), getEventTrackMap(), "9280977");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Drawn after the superclass applies the default link style; the underline is
                // removed and the colour is replaced with the fully opaque ARGB value below.
                ds.setUnderlineText(false);
                int color = 0xFF0076FF;
                ds.setColor(color);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Asks the chat module service for the unread count; the result arrives in the callback, which
     * updates unreadBadge.
     */
    private void loadUnreadCount() {
        Router.build("ms_chat_service").getModuleService(ChatBizService.class).getUnReadCount(new ResultCallback<Integer>() {
            // The activity is held weakly, so a late callback does not keep a finished page alive;
            // the update is dropped when the activity is gone, finishing or destroyed.
            private final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());

            @Override
            public void accept(Integer unReadCount) {
                FragmentActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                // Counts above 99 are capped; for example, 150 shows "99+" and 42 shows "42". A
                // count of zero, or simple mode, hides the badge.
                if (UnboxGuard.unboxInteger(unReadCount) > 0 && !isSimpleMode) {
                    unreadBadge.setVisibility(View.VISIBLE);
                    // 超过99显示99+
                    NullSafeOps.safeSetText(unreadBadge, UnboxGuard.unboxInteger(unReadCount) > 99 ? "99+" : String.valueOf(unReadCount));
                } else {
                    unreadBadge.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Assigned in the constructor; shows the unread text supplied by app_message.
     */
    private TextView messageTextView;

    /**
     * Called last in the info handler, after eggInfo is replaced. All three tap targets report the
     * same pageElSn and tell themselves apart through a "zone" extra: "0" for the wrapper, "1" for
     * the flipper and "2" for a single message.
     */
    private void bindAppMessage() {
        if (eggInfo == null) {
            return;
        }
        EggInfoResponse.AppMessage entry = eggInfo.app_message;
        if (entry == null) {
            // With no app_message the whole message row is hidden and nothing else is bound.
            NullSafeOps.safeSetVisibility(messageView, View.GONE);
            return;
        }
        EggInfoResponse.TrackInfo trackInfo = entry.trackInfo;
        if (trackInfo != null) {
            EventTracker.track(trackInfo.pageElSn, getEventTrackMap(), null, false);
        }
        NullSafeOps.safeSetVisibility(messageView, View.VISIBLE);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                if (trackInfo != null) {
                    Map<String, String> extras = new HashMap<>();
                    NullSafeOps.safeMapPut(extras, "zone", "0");
                    EventTracker.track(trackInfo.pageElSn, getEventTrackMap(), extras, true);
                }
                RouteNavigator.getInstance().navigateByUrl(getContext(), "station_msg_main");
            }
        });
        if (entry.list != null) {
            // Clears the messages of an earlier bind so that repeated responses do not pile up
            // items in the flipper.
            messageFlipper.removeAllViews();
            messageFlipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    if (trackInfo != null) {
                        Map<String, String> extras = new HashMap<>();
                        NullSafeOps.safeMapPut(extras, "zone", "1");
                        EventTracker.track(trackInfo.pageElSn, getEventTrackMap(), extras, true);
                    }
                    RouteNavigator.getInstance().navigateByUrl(getContext(), "station_msg_main");
                }
            });

            for (BannerLink bannerLink : entry.list) {
                String titleText = bannerLink.previewContent;
                TextView msgTextView = new TextView(getContext());
                NullSafeOps.safeSetText(msgTextView, titleText);
                msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSimpleMode ? 20f : 14f);
                msgTextView.setSingleLine();
                msgTextView.setEllipsize(TextUtils.TruncateAt.END);
                msgTextView.setGravity(Gravity.CENTER_VERTICAL);
                // Each item opens its own link URL, not the message main page that the wrapper and
                // flipper open.
                msgTextView.setOnClickListener(view -> onMessageItemClick(trackInfo, bannerLink, view));
                messageFlipper.addView(msgTextView);
                messageFlipper.setAutoStart(true);
            }
            // Flipping every 3000 ms is started only when there are at least two messages.
            if (NullSafeOps.safeListSize(entry.list) > 1) {
                messageFlipper.setFlipInterval(3000);
                messageFlipper.startFlipping();
            }
        }

        // In simple mode with a non-empty unread text, the view keeps whatever visibility it
        // already had.
        if (TextUtils.isEmpty(entry.unread)) {
            messageTextView.setVisibility(View.GONE);
        } else if (!isSimpleMode){
            messageTextView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(messageTextView, entry.unread);
        }
    }

    /**
     * The entry appears only when the material_manage URL is non-empty; its red tip needs both the
     * server flag and normal mode.
     */
    private void bindMaterialManage(EggInfoResponse.EggInfoResult result) {
        if (!TextUtils.isEmpty(result.material_manage)) {
            materialManageView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(materialTitleText, result.material_manage_title);
            materialRedTip.setVisibility(result.material_manage_red_tip && !isSimpleMode ? View.VISIBLE : View.GONE);
        } else {
            materialManageView.setVisibility(View.GONE);
        }
    }

    private FragmentActivity getActivity() {
        return activity;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Looks up the tip config for the key and hides the icon when there is no config or no icon
     * URL. Otherwise Glide loads the icon scaled to the configured dp size. The visibility is set
     * synchronously, so callers can read it right after this returns even though the image itself
     * loads later; in simple mode the visibility is left unchanged.
     */
    private void loadSettingIcon(String tipKey, ImageView target) {
        // 获取对应入口的配置信息，如果为空就隐藏入口
        TipConfig.TipIcon content = null;
        if (eggInfo != null && eggInfo.tipInfo != null && !TextUtils.isEmpty(tipKey)) {
            content = eggInfo.tipInfo.getTip(tipKey);
        }
        if (content == null || TextUtils.isEmpty(content.iconUrl)) {
            NullSafeOps.safeSetImageVisibility(target, View.GONE);
        } else {
            GlideUtils.with(fragment)
                    .load(content.iconUrl)
                    .fitCenter()
                    .decodeDesiredSize(ScreenUtil.dip2px(content.width), ScreenUtil.dip2px(content.height))
                    .into(target);
            if (!isSimpleMode) {
                NullSafeOps.safeSetImageVisibility(target, View.VISIBLE);
            }
        }

    }

    /**
     * Every tracking call uses the fragment's headers, or a fresh empty map when no fragment was
     * given.
     */
    private Map<String, String> getEventTrackMap() {
        if (fragment != null) {
            return fragment.getHeaders();
        }
        return new HashMap<>();
    }


    /**
     * A progress tip is shown on the fragment before posting, and both the success path and the
     * failure path hide it again.
     */
    private void requestContactBd() {
        SafeInvoker.acceptIfPresent(fragment, PersonalInfoViewHolder::applyFragmentStyle);
        RequestUtil.postWithParams("/api/orion/ac/station/bd/get", null, null, new JsonCallback<ContactBdResponse>() {
            @Override
            public void onSuccess(int code, ContactBdResponse data) {
                handleContactBd(code, (ContactBdResponse) data);
            }

            private void handleContactBd(int code, ContactBdResponse contactBdResponse) {
                // The tip is hidden before any outcome is checked, so it goes away even when the
                // response is null.
                super.onSuccess(code, contactBdResponse);
                SafeInvoker.acceptIfPresent(fragment, PersonalInfoViewHolder::hideTipAfterResponse);

                if (contactBdResponse == null) {
                    PLog.e(TAG, "request bd contact error");
                    return;
                }
                if (contactBdResponse.success) {
                    // The dialog is created only when a non-empty virtual_phone is present, and
                    // shown only while an activity is available.
                    String virtualMobile = JsonHelper.optString(contactBdResponse.result, "virtual_phone");
                    if (!TextUtils.isEmpty(virtualMobile)) {
                        ContactBdDialog contactBdDialog = new ContactBdDialog();
                        contactBdDialog.setData(virtualMobile);
                        contactBdDialog.setEventTrackMap(getEventTrackMap());
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            contactBdDialog
                                    .show(activity.getSupportFragmentManager(), "ContactBdDialog");
                            EventTracker.track("6703504",getEventTrackMap(),null,false);

                        }

                    } else {
                        PLog.e(TAG, "virtual phone is null");
                    }
                } else {
                    // When success is false, no dialog is created and the response is handed to
                    // GlobalToastUtils along with the activity.
                    GlobalToastUtils.show(contactBdResponse, getActivity());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                SafeInvoker.acceptIfPresent(fragment, PersonalInfoViewHolder::hideTipAfterFailure);
                // Shows the failure message supplied with the callback.
                ToastUtil.showInActivity(getActivity(), msg);
            }
        });
    }

    /**
     * Static so it can be passed as a method reference to SafeInvoker.acceptIfPresent with the
     * fragment as its argument.
     */
    private static void hideTipAfterFailure(PersonalFragment fragment) {
        fragment.hideTip();
    }

    /**
     * Same as hideTipAfterFailure; used on the response path.
     */
    private static void hideTipAfterResponse(PersonalFragment fragment) {
        fragment.hideTip();
    }


    /**
     * Not gated by hasRequested, so each direct call posts a new request. The chat database
     * migration check runs first, and APM start time is recorded before the request.
     */
    public void requestUserInfo() {
        ChatDbMigrator.migrateIfNeeded();
        if (ApmPageUtils.isApmReportEnabled()) {
            PageTimeRecorderManager.getRecorder(fragment).reportStartRequest();
        }
        PLog.i(TAG, "city requestUserInfo");
        RequestUtil.postForm("/api/orion/ac/account/agg/info", null, null, new JsonCallback<EggInfoResponse>() {

            // Attached to the wallet container only when a wallet URL is present. The tracking
            // event fires even when eggInfo is null.
            private void onWalletClick(View view) {
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                if (eggInfo != null) {
                    RouteNavigator.getInstance().navigateByUrl(getActivity(), eggInfo.my_wallet_url);
                }
                EventTracker.track("6366169", getEventTrackMap(), null, true);
            }

            @Override
            public void onResult(int code, EggInfoResponse data, Map<String, String> headers) {
                handleUserInfo(code, data, headers);

            }

            private void handleUserInfo(int code, EggInfoResponse response, Map<String, String> headers) {
                // The APM end time and server cost are reported before the liveness check, so
                // timing is recorded even if the page has already gone.
                super.onSuccess(code, response);
                if (ApmPageUtils.isApmReportEnabled()) {
                    PageTimeRecorderManager.getRecorder(fragment).reportEndRequest();
                    PageTimeRecorderManager.getRecorder(fragment).reportServerCostTime((String) NullSafeOps.safeMapGet(headers, "server_cost"));
                }

                // A null response or a dead activity stops here and leaves the previous eggInfo
                // and views untouched.
                if (response == null || !ActivityUtil.isAlive(getActivity())) {
                    return;
                }
                PLog.i(TAG, "city requestUserInfo ready");
                GoodsCountDown.getInstance().countDown();

                GlobalToastUtils.show(response, getActivity());
                // A response without a result clears eggInfo and returns; the views keep the
                // previous bind, while taps that read eggInfo become no-ops.
                PersonalInfoViewHolder.this.eggInfo = response.result;
                if (PersonalInfoViewHolder.this.eggInfo == null) {
                    return;
                }
                NullSafeOps.safeSetText(smsTitleText, PersonalInfoViewHolder.this.eggInfo.smsTitle);
                EggInfoResponse.ChatEntry chat = PersonalInfoViewHolder.this.eggInfo.chat;
                if (chat != null && !TextUtils.isEmpty(chat.title)) {
                    NullSafeOps.safeSetText(chatText, PersonalInfoViewHolder.this.eggInfo.chat.title);
                }
                bindMaterialManage(PersonalInfoViewHolder.this.eggInfo);

                // 如果DB正在迁移中，就不显示未读消息数
                if (AbUtils.isDatabaseMigrate() && ChatDbMigrator.needMigrate()) {
                    // While migration is pending, no unread request is made, unreadListening is
                    // not set, and the badge keeps its current visibility.
                    ChatDbMigrator.reportMigrationNotFinished("personal_info");
                } else if (chat != null && chat.type == 2) {
                    // 聊天类型为2时才拉取未读数
                    loadUnreadCount();
                    unreadListening = true;
                } else {
                    unreadBadge.setVisibility(View.GONE);
                }

                NullSafeOps.safeSetText(mobileText, PersonalInfoViewHolder.this.eggInfo.mobile);
                NullSafeOps.safeSetText(nameText, PersonalInfoViewHolder.this.eggInfo.name);
                // The station code is shown behind a label prefix; the copy button copies this
                // whole text.
                NullSafeOps.safeSetText(phoneText, "站点编码：" + PersonalInfoViewHolder.this.eggInfo.station_code);

                // 初始不显示图标
                NullSafeOps.safeSetImageVisibility(smsRechargeIcon, View.GONE);

                if (TextUtils.isEmpty(PersonalInfoViewHolder.this.eggInfo.sms_recharge_url)) {
                    NullSafeOps.safeSetVisibility(smsRechargeView, View.GONE);
                } else {
                    NullSafeOps.safeSetVisibility(smsRechargeView, View.VISIBLE);
                    loadSettingIcon("setting_sms_recharge", smsRechargeIcon);
                    // The remaining count is shown only when loadSettingIcon left the icon hidden;
                    // for example, remainSmsCount "120" gives "剩余120条".
                    if(smsRechargeIcon.getVisibility() == View.GONE && !TextUtils.isEmpty(PersonalInfoViewHolder.this.eggInfo.remainSmsCount)){
                        String tips = "剩余" + PersonalInfoViewHolder.this.eggInfo.remainSmsCount + "条";
                        NullSafeOps.safeSetText(smsCountText, tips);
                        smsCountText.setVisibility(View.VISIBLE);
                    }
                }
                if (ApmPageUtils.isApmReportEnabled()) {
                    // APM draw-end timing is tied to the SMS recharge row.
                    PageTimeRecorderManager.getRecorder(fragment).observeDrawEnd(smsRechargeView);
                }

                loadSettingIcon("setting_page_mall", pageMallIcon);
                loadSettingIcon("setting_device_manager", deviceManagerIcon);
                loadSettingIcon("setting_station_specific_group", stationGroupIcon);
                loadSettingIcon("setting_contact_bd", contactBdIcon);
                loadSettingIcon("setting_invite_friend", inviteFriendIcon);

                if (stationBindView != null){
                    // Shown only when the bind URL is non-empty and the device is not a PDA.
                    if (!TextUtils.isEmpty(eggInfo.stationBindCpCompanyUrl)
                            && !AppInfo.isPda()){
                        NullSafeOps.safeSetVisibility(stationBindView, View.VISIBLE);
                    }else {
                        NullSafeOps.safeSetVisibility(stationBindView, View.GONE);
                    }
                }

                if (TextUtils.isEmpty(eggInfo.courier_url)) {
                    NullSafeOps.safeSetVisibility(courierView, View.GONE);
                } else {
                    NullSafeOps.safeSetVisibility(courierView, View.VISIBLE);
                }
                if (TextUtils.isEmpty(eggInfo.my_wallet_url)) {
                    NullSafeOps.safeSetVisibility(walletView, View.GONE);
                } else {
                    NullSafeOps.safeSetVisibility(walletView, View.VISIBLE);
                    // The balance is joined into the text as it comes; for example, a balance of
                    // 12.5 gives "余额12.5元".
                    NullSafeOps.safeSetText(balanceText, "余额" + eggInfo.balance + "元");
                    myWalletContainer.setOnClickListener(view -> onWalletClick(view));
                }
                // Reported on every response that reaches this point, not only once.
                EventTracker.track("9280977", getEventTrackMap(), null, false);

                if (eggInfo.show_contact_bd) {
                    NullSafeOps.safeSetVisibility(contactBdView, View.VISIBLE);
                } else {
                    NullSafeOps.safeSetVisibility(contactBdView, View.GONE);
                }

                if (!TextUtils.isEmpty(eggInfo.study_entrance)) {
                    NullSafeOps.safeSetVisibility(studyView, View.VISIBLE);
                    // The exposure event is tracked only the first time the entry appears for this
                    // holder.
                    if (!studyEntranceTracked) {
                        EventTracker.track("6530233", getEventTrackMap(), null, false);
                        studyEntranceTracked = true;
                    }
                } else {
                    NullSafeOps.safeSetVisibility(studyView, View.GONE);
                }

                if (eggInfo.device_manager != null) {
                    // The red dot needs both the server flag and normal mode; the title is
                    // replaced only when it is non-empty.
                    boolean showDeviceRedDot = eggInfo.device_manager.show_red_dot && !isSimpleMode;
                    NullSafeOps.safeSetVisibility(deviceView, showDeviceRedDot ? View.VISIBLE : View.GONE);
                    if (!TextUtils.isEmpty(eggInfo.device_manager.title)) {
                        NullSafeOps.safeSetText(deviceTitleText, PersonalInfoViewHolder.this.eggInfo.device_manager.title);
                    }
                }

                // Visibility depends on the URL the click handler navigates to, so a visible entry
                // always has a target.
                boolean showDeviceManager = eggInfo.device_manager != null
                        && !TextUtils.isEmpty(eggInfo.device_manager.device_manager_url);
                NullSafeOps.safeSetVisibility(deviceManagerView, showDeviceManager ? View.VISIBLE : View.GONE);

                // Shop is hidden on a PDA; when shown, the exposure event is tracked on every
                // bind.
                boolean showShop = !AppInfo.isPda() && !TextUtils.isEmpty(eggInfo.shop_url);
                NullSafeOps.safeSetVisibility(shopView, showShop ? View.VISIBLE : View.GONE);
                if (showShop){
                    EventTracker.track("6833592", getEventTrackMap(),null,false);
                }
                // The group shows when either shop or device manager is visible; the courier entry
                // does not affect it.
                NullSafeOps.safeSetVisibility(shopAndCourierGroup,
                        showShop || showDeviceManager ? View.VISIBLE : View.GONE);

                if (eggInfo.company_wx != null){
                    // When company_wx is null, the mini program entry keeps its earlier
                    // visibility.
                    boolean showMine = eggInfo.company_wx.validMiniProgram() && !AppInfo.isPda();
                    NullSafeOps.safeSetVisibility(miniProgramView, showMine? View.VISIBLE: View.GONE);
                    if (showMine){
                        EventTracker.track("6821695",getEventTrackMap(),null,false);
                    }
                }

                // The invite entry is shown, titled and tracked only when an invite title is
                // present.
                if (!TextUtils.isEmpty(eggInfo.inviteFriendTitle)) {
                    inviteView.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(inviteTitleText, eggInfo.inviteFriendTitle);
                    EventTracker.track("10008761", getEventTrackMap(), null, false);
                } else {
                    inviteView.setVisibility(View.GONE);
                }

                // Runs last, so it sees the eggInfo assigned above.
                bindAppMessage();
            }

            @Override
            public void onFailure(int code, String msg) {
                // Only the base handler runs; views and eggInfo keep their previous state.
                super.onFailure(code, msg);
            }
        });
    }

    /**
     * The first call always requests. Later calls request again only when the AB flag is on; with
     * the flag off, a second refresh returns at once.
     */
    public void refresh() {
        if (hasRequested && !AbTest.isTrue("ab_bind_refresh_personal_24000", false)) {
            return;
        }
        hasRequested = true;

        requestUserInfo();
    }

    /**
     * Every entry registered with "this" is checked against the throttle before dispatching by
     * view id.
     */
    @Override
    public void onClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.feed_back) {
            // While the chat database migration is pending, feedback is blocked with a toast and a
            // migration report instead of navigation.
            if (AbUtils.isDatabaseMigrate() && ChatDbMigrator.needMigrate()) {
                ToastUtil.showInActivity(getActivity(), "数据迁移中,请稍等");
                ChatDbMigrator.reportMigrationNotFinished("click_to_jump");
            } else {
                Logger.i(TAG, "feedback click");
                if (eggInfo != null && eggInfo.chat != null) {
                    if (!unreadListening) {
                        // Requests a sync of sequence type 1 once per holder, unless unread
                        // counting has already started.
                        SyncPushManager.getInstance().syncSeqTypes(Collections.singletonList(1));
                        unreadListening = true;
                    }
                    RouteNavigator.getInstance().navigateByUrl(getContext(), eggInfo.chat.url);
                }
                EventTracker.track("6366177", getEventTrackMap(), null, true);
            }
        } else if (id == R.id.device_manager) {
            Logger.i(TAG, "device click");
            if (eggInfo != null && eggInfo.device_manager != null
                    && !TextUtils.isEmpty(eggInfo.device_manager.device_manager_url)) {
                RouteNavigator.getInstance().navigateByUrl(getActivity(),
                        eggInfo.device_manager.device_manager_url);
            }
            EventTracker.track("6366170", getEventTrackMap(), null, true);
        } else if (id == R.id.settings) {
            Logger.i(TAG, "settings click");
            Router.build("setting").go(getContext());
            EventTracker.track("6366173", getEventTrackMap(), null, true);
        } else if (id == R.id.courier) {
            if (eggInfo != null) {
                RouteNavigator.getInstance().navigateByUrl(getActivity(), eggInfo.courier_url);
                EventTracker.track("6366172",getEventTrackMap(),null,true);
            }
        } else if (id == R.id.start_study) {
            if (eggInfo != null && !TextUtils.isEmpty(eggInfo.study_entrance)) {
                RouteNavigator.getInstance().navigateByUrl(getActivity(), eggInfo.study_entrance);
                EventTracker.track("6530233",getEventTrackMap(),null,true);
            }
        } else if (id == R.id.mini_program) {
            if (eggInfo != null && eggInfo.company_wx != null && eggInfo.company_wx.validMiniProgram()){
                MiniProgramLauncher.launch(getActivity(), eggInfo.company_wx.user_name, eggInfo.company_wx.path,
                        eggInfo.company_wx.mini_program_type, "安装微信App后可加入站点专属群");
                EventTracker.track("6821695",getEventTrackMap(),null,true );
            }
        } else if (id == R.id.contact_bd) {
            // The tap is tracked as soon as the request is sent, whatever its outcome.
            requestContactBd();
            EventTracker.track("6701113",getEventTrackMap(),null,true);
        } else if (id == R.id.inviteFriendLayout) {
            if (eggInfo != null) {
                RouteNavigator.getInstance().navigateByUrl(activity, eggInfo.inviteFriendUrl);
                EventTracker.track("10008761", getEventTrackMap(), null, true);
            }
        } else if (id == R.id.stationBindLayout){
            if (eggInfo != null) {
                // Navigates to the bind URL without a tracking event.
                RouteNavigator.getInstance().navigateByUrl(activity, eggInfo.stationBindCpCompanyUrl);
            }
        }
    }

    /**
     * Handles a tap on a single flipper message, reported with zone "2".
     */
    private void onMessageItemClick(EggInfoResponse.TrackInfo trackInfo, BannerLink bannerLink, View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (trackInfo != null) {
            Map<String, String> extras = new HashMap<>();
            NullSafeOps.safeMapPut(extras, "zone", "2");
            EventTracker.track(trackInfo.pageElSn, getEventTrackMap(), extras, true);
        }
        RouteNavigator.getInstance().navigateByUrl(getContext(), bannerLink.url);
    }

    /**
     * The header tap opens the QR code URL from the latest response.
     */
    private void onQrCodeClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (eggInfo != null) {
            RouteNavigator.getInstance().navigateByUrl(getActivity(), eggInfo.qr_code_url);
            EventTracker.track("6363961", getEventTrackMap(), null, true);
        }
    }

    /**
     * Bound through a method reference in the constructor; it does nothing until eggInfo is set.
     */
    private void onSmsRechargeClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (eggInfo != null) {
            RouteNavigator.getInstance().navigateByUrl(getActivity(), eggInfo.sms_recharge_url);
            EventTracker.track("6366171", getEventTrackMap(), null, true);
        }
    }

    /**
     * Has no throttle check; it copies whatever the phone text currently shows, including the
     * label prefix, or an empty string before any bind.
     */
    private void onCopyPhoneClick(View view) {
        ClipboardUtils.copy(phoneText.getText().toString());
        ToastUtil.showInActivity(getActivity(), "复制成功");
        EventTracker.track("6363962", getEventTrackMap(), null, true);
    }

    /**
     * Shows the fragment tip with empty text in the black progress style; it is hidden again by
     * hideTipAfterResponse or hideTipAfterFailure.
     */
    private static void applyFragmentStyle(PersonalFragment fragment) {
        fragment.showTip("", true, ProgressStyle.BLACK.label);
    }
}
