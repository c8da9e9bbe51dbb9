package com.valdanor.station.rural.home.personal;

import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.sync.SyncPushManager;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MiniProgramLauncher;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.interfaces.ChatBizService;
import com.valdanor.station.biztools.send.RuralTabDotEntity;
import com.valdanor.station.biztools.utils.ChatDbMigrator;
import com.valdanor.station.biztools.utils.H5CacheCleaner;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.home.personal.entity.RuralPersonalResponse;
import com.valdanor.station.uikit.BottomOffsetDecoration;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.BackdoorUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.ClipboardUtil;
import com.valdanor.toast.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuralPersonalInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final String TAG = "RuralPersonalInfoViewHolder";

    /**
     * 是否已刷新过，防止重复刷新
     */
    private boolean refreshed = false;
    /**
     * 是否已经同步官方信息，防止重复同步
     */
    private boolean officialSyncDone = false;
    private FragmentActivity activity;
    private RuralPersonalFragment fragment;
    private static final String NAME_MINE_PAGE = "/logistics/codelivery/common/mine/init_page";

    /**
     * 分组后的模块
     */
    private List<List<RuralPersonalResponse.MineModule>> groupedModules;

    private TextView remainSmsText;

    /**
     * 用户名称
     */
    private TextView usernameText;
    /**
     * 钱包与短信容器
     */
    private View smsWalletContainer;
    /**
     * 钱包所有点击的视图
     */
    private View walletView;
    /**
     * 短信所有点击的视图
     */
    private View smsView;

    private TextView smsTextView;

    private TextView walletTextView;

    private TextView smsDiscountView;

    /**
     * 账户余额
     */
    private TextView balanceText;

    /**
     * 模块列表
     */
    private RecyclerView moduleList;
    /**
     * 组织信息
     */
    private TextView orgInfoText;
    /**
     * 二维码
     */
    private ImageView qrCodeImage;
    /**
     * 清理缓存提示文案
     */
    private TextView cacheClearText;
    /**
     * 模块列表适配器
     */
    private PersonalEntranceGroupAdapter moduleAdapter;

    private List<RuralTabDotEntity.RuralTabDot> tipList;

    public RuralPersonalInfoViewHolder(View itemView, FragmentActivity activity, RuralPersonalFragment fragment) {
        super(itemView);
        this.activity = activity;
        this.fragment = fragment;
        View mCard = itemView.findViewById(R.id.root_layout);
        mCard.setOnClickListener(this::onCardClick);
        remainSmsText = itemView.findViewById(R.id.tv_remain_sms);
        usernameText = itemView.findViewById(R.id.tv_username);
        smsWalletContainer = itemView.findViewById(R.id.fl_sms_wallet_container);
        walletView = itemView.findViewById(R.id.fl_wallet);
        smsView = itemView.findViewById(R.id.fl_sms);
        smsTextView = itemView.findViewById(R.id.tv_sms_text);
        walletTextView = itemView.findViewById(R.id.tv_wallet_text);
        smsDiscountView = itemView.findViewById(R.id.tv_sms_discount);
        balanceText = itemView.findViewById(R.id.tv_current_amount);
        moduleList = itemView.findViewById(R.id.rv_module_list);
        orgInfoText = itemView.findViewById(R.id.tv_org_info);
        ViewGroup topLayout = itemView.findViewById(R.id.cl_top);
        if (topLayout != null && topLayout.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
            lp.topMargin = NotchUtils.getSafeTopInset(itemView.getContext()) + ScreenUtil.dip2px(8);
            topLayout.setLayoutParams(lp);
        }

        qrCodeImage = itemView.findViewById(R.id.iv_qr_code);
        NullSafeOps.safeSetImageVisibility(qrCodeImage, View.GONE);
        cacheClearText = itemView.findViewById(R.id.tv_cache_tip);
        SpannableStringBuilder cacheTipSpan = buildCacheTipSpan();
        NullSafeOps.safeSetText(cacheClearText, cacheTipSpan);
        cacheClearText.setMovementMethod(LinkMovementMethod.getInstance());
        moduleAdapter = new PersonalEntranceGroupAdapter();
        moduleList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false));
        moduleList.addItemDecoration(new BottomOffsetDecoration(ScreenUtil.dip2px(8)));
        moduleList.setAdapter(moduleAdapter);
        moduleList.setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.iv_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardUtil.copyToClipboard(AppSession.getInstance().getUserInfo().getUserId());
                ToastUtil.showInActivity(getActivity(), "复制成功");
            }
        });
    }

    /**
     * 构建清理缓存提示
     *
     * @return 构建后的样式文本
     */
    private SpannableStringBuilder buildCacheTipSpan() {
        String spanText = "如遇页面卡顿问题请清理缓存";
        SpannableStringBuilder builder = new SpannableStringBuilder(spanText);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                //清理缓存
                H5CacheCleaner.getInstance().showClearCacheDialog(getActivity(), buildTrackParams(), "9281035");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(0xFF0076FF);
            }
        };
        // "清理缓存"起始位置：9
        // 结束位置：13，结束位置不包含在超链接之内
        builder.setSpan(span, 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * 构建埋点参数
     *
     * @return 埋点参数
     */
    private Map<String, String> buildTrackParams() {
        if (fragment != null) {
            return fragment.getHeaders();
        }
        return new HashMap<>();
    }

    private void loadUnreadCount(RuralTabDotEntity response) {
        //获取未读消息数
        Router.build("ms_chat_service")
                .getModuleService(ChatBizService.class)
                .getUnReadCount(new ResultCallback() {

                    private final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());

                    @Override
                    public void accept(Object o) {
                        onUnreadCount((Integer) o);
                    }

                    public void onUnreadCount(Integer count) {
                        FragmentActivity act = activityRef.get();
                        if (act == null || act.isFinishing() || act.isDestroyed()) {
                            PLog.w(TAG, "Activity is invalid when receiving unread count");
                            return;
                        }
                        RuralTabDotEntity.RuralTabDot redDotInfo = null;
                        Iterator<RuralTabDotEntity.RuralTabDot> iterator = NullSafeOps.safeListIterator(response.tabDotResult.tipList);
                        while (iterator.hasNext()) {
                            RuralTabDotEntity.RuralTabDot item = iterator.next();
                            if (item != null && NullSafeOps.safeStringEquals("officialCustomerService", item.scene)) {
                                redDotInfo = item;
                                break;
                            }
                        }
                        if (redDotInfo == null) {
                            redDotInfo = new RuralTabDotEntity.RuralTabDot();
                            redDotInfo.scene = "officialCustomerService";
                        }
                        if (UnboxGuard.unboxInteger(count) > 99) {
                            redDotInfo.transientText = "99+";
                        } else if (UnboxGuard.unboxInteger(count) > 0) {
                            redDotInfo.transientText = String.valueOf(count);
                        }
                        moduleAdapter.setRedDot(redDotInfo);
                    }
                });
    }

    private void loadTipList() {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "page_scene", "mine_page");
        ChatDbMigrator.migrateIfNeeded();
        RequestUtil.postForm("/logistics/codelivery/common/tip/list", null, params, new JsonCallback<RuralTabDotEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
            }

            @Override
            public void onSuccess(int code, RuralTabDotEntity o) {
                handleTipList(code, (RuralTabDotEntity) o);
            }

            public void handleTipList(int code, RuralTabDotEntity response) {
                FragmentActivity activity = getActivity();
                if (response == null || !response.success || response.tabDotResult == null
                    || response.tabDotResult.tipList == null || activity == null || activity.isFinishing()) {
                    return;
                }
                RuralPersonalInfoViewHolder.this.tipList = response.tabDotResult.tipList;
                moduleAdapter.setData(groupedModules, tipList);
                if (groupedModules != null && tipList != null) {
                    // 两个请求的数据都已交给适配器，清空
                    groupedModules = null;
                    tipList = null;
                }
                if (AbUtils.isDatabaseMigrate() && ChatDbMigrator.needMigrate()) {
                    ChatDbMigrator.reportMigrationNotFinished("rural_personal_info");
                } else {
                    loadUnreadCount(response);
                    officialSyncDone = true;
                }
            }
        });

    }

    private void loadMinePage() {
        HashMap<String, String> params = new HashMap<>();
        RequestUtil.postForm(NAME_MINE_PAGE, null, params, new JsonCallback<RuralPersonalResponse>() {

            /**
             * 我的页面跳转
             * @param mineModule 跳转模块
             * @param v
             */
            private void onQrClick(RuralPersonalResponse.MineModule mineModule, View v) {
                // 节流操作
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                RouteNavigator.getInstance().navigateByUrl(getActivity(), mineModule.linkUrl);
            }

            private void onMineModuleClick(RuralPersonalResponse.MineModule mineModule) {
                if (TextUtils.equals(mineModule.scene, "contractBD")) {
                    callBdContact();
                } else if (TextUtils.equals(mineModule.scene, "siteExclusiveGroup")) {
                    if (mineModule.extraParam != null) {
                        Object userName = NullSafeOps.safeMapGet(mineModule.extraParam, "user_name");
                        Object path = NullSafeOps.safeMapGet(mineModule.extraParam, "path");
                        Object miniProgramType = NullSafeOps.safeMapGet(mineModule.extraParam, "mini_program_type");
                        if (userName != null && !TextUtils.isEmpty((String) userName)
                            && path != null && !TextUtils.isEmpty((String) path)
                            && miniProgramType != null) {
                            MiniProgramLauncher.launch(getActivity(), (String) userName,
                                (String) path, (int) UnboxGuard.unboxDouble((Double) miniProgramType),
                                "安装微信App后可加入站点专属群");
                        }
                    }
                } else {
                    if (NullSafeOps.safeStringEquals("official_chat", mineModule.linkUrl)) {
                        if (AbUtils.isDatabaseMigrate() && ChatDbMigrator.needMigrate()) {
                            ToastUtil.showInActivity(getActivity(), "数据迁移中,请稍等");
                            ChatDbMigrator.reportMigrationNotFinished("rural_click_to_jump");
                            return;
                        } else {
                            if (!officialSyncDone) {
                                SyncPushManager.getInstance().syncSeqTypes(Collections.singletonList(1));
                                officialSyncDone = true;
                            }
                        }
                    }
                    RouteNavigator.getInstance().navigateByUrl(getActivity(), mineModule.linkUrl);
                }
            }

            /**
             * 短信点击
             * @param response
             * @param v
             */
            private void onSmsClick(RuralPersonalResponse response, View v) {
                // 节流操作
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                RouteNavigator.getInstance().navigateByUrl(getActivity(), response.result.smsLink);
            }
            /**
             * 钱包点击
             * @param response
             * @param v
             */
            private void onWalletClick(RuralPersonalResponse response, View v) {
                // 节流操作
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                RouteNavigator.getInstance().navigateByUrl(getActivity(), response.result.walletLink);
            }


            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
            }

            @Override
            public void onSuccess(int code, RuralPersonalResponse o) {
                handleMinePage(code, (RuralPersonalResponse) o);
            }

            public void handleMinePage(int code, RuralPersonalResponse response) {
                super.onSuccess(code, response);
                GlobalToastUtils.show(response, getActivity());
                if (response != null && response.result != null
                    && activity != null && !activity.isFinishing()) {

                    if (balanceText != null) {
                        String amountText = "余额" + response.result.amount + "元";
                        NullSafeOps.safeSetText(balanceText, amountText);
                    }

                    //展示用户名
                    if (usernameText != null) {
                        NullSafeOps.safeSetText(usernameText, response.result.username);
                    }

                    NullSafeOps.safeSetText(smsTextView, response.result.smsText);
                    NullSafeOps.safeSetText(walletTextView, response.result.walletText);

                    if (!TextUtils.isEmpty(response.result.smsDiscountContent)) {
                        NullSafeOps.safeSetText(smsDiscountView, response.result.smsDiscountContent);
                        smsDiscountView.setVisibility(View.VISIBLE);
                    } else {
                        smsDiscountView.setVisibility(View.GONE);

                        //显示剩余短信条数
                        if (!TextUtils.isEmpty(response.result.remainSmsCount)) {
                            String remainSms = "剩余" + response.result.remainSmsCount + "条";
                            NullSafeOps.safeSetText(remainSmsText, remainSms);
                            remainSmsText.setVisibility(View.VISIBLE);
                        }
                    }

                    //钱包链接不为空时可见
                    if (walletView != null) {
                        if (!TextUtils.isEmpty(response.result.walletLink)) {
                            NullSafeOps.safeSetVisibility(walletView, View.VISIBLE);
                            walletView.setOnClickListener(v -> onWalletClick(response, v));
                        } else {
                            NullSafeOps.safeSetVisibility(walletView, View.GONE);
                        }
                    }

                    //短信链接不为空时可见
                    if (smsView != null) {
                        if (!TextUtils.isEmpty(response.result.smsLink)) {
                            NullSafeOps.safeSetVisibility(smsView, View.VISIBLE);
                            smsView.setOnClickListener(v -> onSmsClick(response, v));
                        } else {
                            NullSafeOps.safeSetVisibility(smsView, View.GONE);
                        }
                    }

                    //如果钱包与短信都隐藏，则隐藏整体的容器
                    if (walletView.getVisibility() == View.GONE && smsView.getVisibility() == View.GONE) {
                        NullSafeOps.safeSetVisibility(smsWalletContainer, View.GONE);
                    } else {
                        NullSafeOps.safeSetVisibility(smsWalletContainer, View.VISIBLE);
                    }

                    //分组展示模块
                    groupedModules = groupModules(response.result.mineModules);
                    moduleAdapter.setData(groupedModules, tipList);
                    if (groupedModules != null && tipList != null) {
                        // 两个请求的数据都已交给适配器，清空
                        groupedModules = null;
                        tipList = null;
                    }
                    moduleAdapter.setClickListener(this::onMineModuleClick);
                    if (response.result.mineTopModules != null && !response.result.mineTopModules.isEmpty()) {
                        RuralPersonalResponse.MineModule topModule = NullSafeOps.safeListGet(response.result.mineTopModules, 0);
                        if (topModule != null && TextUtils.equals("qrCode", topModule.scene)) {
                            //二维码展示
                            NullSafeOps.safeSetImageVisibility(qrCodeImage, View.VISIBLE);
                            qrCodeImage.setOnClickListener(v -> onQrClick(topModule, v));
                        } else {
                            NullSafeOps.safeSetImageVisibility(qrCodeImage, View.GONE);
                        }
                    } else {
                        NullSafeOps.safeSetImageVisibility(qrCodeImage, View.GONE);
                    }
                }

            }
        });
    }

    private List<List<RuralPersonalResponse.MineModule>> groupModules(List<RuralPersonalResponse.MineModule> mineModules) {
        List<List<RuralPersonalResponse.MineModule>> list = new ArrayList<>();
        if (mineModules == null || mineModules.isEmpty()) {
            return list;
        }
        Iterator<RuralPersonalResponse.MineModule> iterator = NullSafeOps.safeListIterator(mineModules);
        while (iterator.hasNext()) {
            RuralPersonalResponse.MineModule mineModule = iterator.next();
            if (mineModule == null) {
                continue;
            }
            String groupCode = mineModule.groupCode;
            if (TextUtils.isEmpty(groupCode)) {
                continue;
            }

            if (isGroupNew(groupCode, list)) {
                //新的组
                List<RuralPersonalResponse.MineModule> group = new ArrayList<>();
                Iterator<RuralPersonalResponse.MineModule> itemIterator = NullSafeOps.safeListIterator(mineModules);
                while (itemIterator.hasNext()) {
                    RuralPersonalResponse.MineModule item = itemIterator.next();
                    if (item == null) {
                        continue;
                    }
                    if (TextUtils.equals(groupCode, item.groupCode)) {
                        group.add(item);
                    }
                }
                list.add(group);
            }
        }
        return list;
    }

    private boolean isGroupNew(String groupCode, List<List<RuralPersonalResponse.MineModule>> list) {
        if (list.isEmpty()) {
            return true;
        }
        Iterator<List<RuralPersonalResponse.MineModule>> iterator = NullSafeOps.safeListIterator(list);
        while (iterator.hasNext()) {
            List<RuralPersonalResponse.MineModule> item = iterator.next();
            if (item == null || item.isEmpty()) {
                continue;
            }
            if (TextUtils.equals(groupCode, NullSafeOps.safeListGet(item, 0).groupCode)) {
                return false;
            }

        }
        return true;
    }


    /**
     * 申请bd联系方式
     */
    private void callBdContact() {
        ConsumerUtil.acceptIfNonNull(fragment, RuralPersonalInfoViewHolder::showLoading);
        RequestUtil.postWithParams("/api/aries/botein/station/bd/get", null, null, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                ConsumerUtil.acceptIfNonNull(fragment, RuralPersonalInfoViewHolder::hideLoadingOnFailure);
                ToastUtil.showInActivity(getActivity(), errorMsg);
            }

            @Override
            public void onSuccess(int code, JsonResultEntity o) {
                handleBdContact(code, (JsonResultEntity) o);
            }

            public void handleBdContact(int code, JsonResultEntity response) {
                super.onSuccess(code, response);
                ConsumerUtil.acceptIfNonNull(fragment, RuralPersonalInfoViewHolder::hideLoadingOnSuccess);

                if (response == null) {
                    Logger.e(TAG, "request bd contact error");
                    return;
                }

                if (response.success) {
                    String virtualPhone = JsonHelper.getString(response.result, "virtual_phone");
                    if (!TextUtils.isEmpty(virtualPhone)) {
                        ResultCallback callback = Router.build("ms_contact_dialog").getModuleService(ResultCallback.class);
                        callback.accept(virtualPhone);
                        FragmentActivity activity = getActivity();
                        if (activity != null && callback instanceof DialogFragment) {
                            ((DialogFragment) callback).show(activity.getSupportFragmentManager(), "ContactBdDialog");
                        }
                    } else {
                        Logger.e(TAG, "virtual phone is null");
                    }
                } else {
                    GlobalToastUtils.show(response, getActivity());
                }

            }
        });
    }

    private FragmentActivity getActivity() {
        return activity;
    }


    private static void hideLoadingOnFailure(RuralPersonalFragment fragment) {
        fragment.hideTip();
    }

    private static void hideLoadingOnSuccess(RuralPersonalFragment fragment) {
        fragment.hideTip();
    }

    private static void showLoading(RuralPersonalFragment fragment) {
        fragment.showTip("", true, ProgressStyle.BLACK.label);
    }

    private void onSettingResult(Boolean result) {
        if (UnboxGuard.unboxBoolean(result)) {
            EventTracker.track("9281035", buildTrackParams(), null, false);
            loadMinePage();
            //刷新tip列表
            loadTipList();
        }
    }

    private void onCardClick(View v) {
        BackdoorUtils.onBackdoorTap(getActivity());
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 刷新数据
     */
    public void refreshPersonalInfo() {
        PLog.i(TAG, "rural refreshPersonalInfo");
        RuralBaseSettingManager.getInstance().queryRuralSetting(AppSession.getInstance().getUserInfo().getUserId(),
            RuralPersonalInfoViewHolder.this::onSettingResult);
        // 设置组织信息
        NullSafeOps.safeSetText(orgInfoText, "组织信息：" + AppSession.getInstance().getUserInfo().getOrgName() + " " + AppSession.getInstance().getUserInfo().getUserId());
    }

    public void refreshOnce() {
        if (!refreshed || AbTest.isTrue("ab_bind_refresh_personal_24000", false)) {
            refreshed = true;
            refreshPersonalInfo();
        }
    }
}
