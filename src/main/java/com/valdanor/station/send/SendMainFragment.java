/*
 * Runs the return-storage page. It builds the views and a tabbed ViewPager through
 * SendPagerAdapter, whose callbacks feed applyNoticeInfo, handleNoticeAction and the appointment
 * fields. refreshPage asks CourierApi whether self-post is open, then either shows the ad layer or
 * reloads the current page. requestNotice feeds showNotice, which shows a reminder and passes any
 * pop-up to showPopup; while the AB switch is on, showDialogSafely's dialogShowing flag stops
 * pop-ups from stacking. Broadcasts drive the new-order bar from CourierSelectionState counts, and
 * flags such as pendingSignClick, fromActivityTab and backgrounded carry intent into the next
 * lifecycle call or data arrival.
 */
package com.valdanor.station.send;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvetor.android.common.prefs.StationPrefs;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadRecord;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.router.Router;
import com.valdanor.station.HomePermissionManager;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.apm.page_time.PageDrawListenerUtils;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.dialog.StationLegoDialog;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.interfaces.ChatEventListener;
import com.valdanor.station.biztools.ocr.AlmightyOcrManager;
import com.valdanor.station.biztools.send.SendPageResponse;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.appoint.CourierApi;
import com.valdanor.station.send.config.SendConfig;
import com.valdanor.station.send.dialog.SendCallback;
import com.valdanor.station.send.dialog.SendNotifyDialog;
import com.valdanor.station.send.dialog.SendPicDialog;
import com.valdanor.station.send.dialog.SendTextAndPicDialog;
import com.valdanor.station.send.dialog.SendUsagePopup;
import com.valdanor.station.send.entity.AccountInfo;
import com.valdanor.station.send.entity.GuidanceInfo;
import com.valdanor.station.send.entity.GuidanceResponse;
import com.valdanor.station.send.entity.HomeResponse;
import com.valdanor.station.send.entity.MenuUrlList;
import com.valdanor.station.send.entity.PopUpInfo;
import com.valdanor.station.send.entity.RedPointResponse;
import com.valdanor.station.send.entity.WaybillInfo;
import com.valdanor.station.send.presenter.SendNoticePresenter;
import com.valdanor.station.send.report.RenderTimer;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.station.send.widget.NoticeGreenView;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 退货暂存
 */
public class SendMainFragment extends PDDStationFragment implements MessageReceiver {
    private ImageView bindArrow;
    private ViewGroup bindLayout;
    private ImageView bindIcon;
    private TextView ticketCountText;
    private TextView pageTitle;
    private TextView noticeTitle;
    private TextView noticeSubtitle;
    private ImageView noticeClose;
    private TabLayout tabLayout;
    /**
     * Appointment result saved by the adapter's AppointResultListener. When that result arrives
     * without an immediate refresh, onResume replays these three values into requestAppoint with
     * the reason "fromDetail".
     */
    private int appointType;
    private String appointCode;
    private long appointTime;
    private SendPagerAdapter sendPagerAdapter;
    /**
     * Drives secondTick. At most one instance is held here: onStart and onHiddenChanged create it
     * only when the field is null, and onStop or hiding cancels it and sets the field back to
     * null.
     */
    private CountDownTimer refreshTimer;
    private TextView pendingConfirmText;
    private View moreButton;
    private View noticeBar;
    private View noticeRefreshButton;
    private TextView noticeText;
    /**
     * Post type of the latest new-order message, overwritten on every "message_notice_new_msg"
     * broadcast.
     */
    private String postType;
    private View entryView1;
    private View entryView2;
    private View searchEntry;
    private View noticeEntry;
    private View noticeContainer;
    private ViewGroup guideLayout;
    private TextView reminderText6;
    private TextView reminderText7;
    private View reminderView6;
    private View reminderView7;
    private NoticeGreenView greenNoticeView;
    private ViewGroup headerLayout;
    private View tabContainer;
    /**
     * Set when an appointment result asks not to refresh right away. onResume consumes it, clears
     * it and passes its old value to requestNotice and the adapter's setRefreshFlags.
     */
    private boolean pendingAppointRefresh = false;
    /**
     * Receives the value 1 once per second from refreshTimer. It is handed to every adapter built
     * by createPagerAdapter.
     */
    public android.arch.lifecycle.MutableLiveData<Integer> secondTick = new android.arch.lifecycle.MutableLiveData<>();
    /**
     * 是否使用AB实验修复弹窗重复显示的问题
     */
    private boolean abDialogShowFix = AbTest.isTrue("ab_fix_dialog_show_51600", true);
    /**
     * 记录当前是否有弹窗正在展示
     */
    private boolean dialogShowing = false;
    /**
     * 记录应用是否曾退到后台
     */
    private boolean backgrounded = false;
    private ViewPager viewPager;
    private View adContainer;
    private ImageView adImage;
    private SendADLayer adLayer;
    /**
     * Fetches guidance and alerts for requestNotice. It is created in initViews, so requestNotice
     * depends on the view having been built first.
     */
    SendNoticePresenter dataRepository;
    /**
     * Last counts and post type reported by refreshCountsForTab. The -1 and null starting values
     * mean nothing has been reported yet, and a report is skipped while all three still match.
     */
    private int lastReturnCount = -1;
    private int lastHomeCount = -1;
    private String lastTabType = null;
    /**
     * Account from the latest home data. showGuideDialog's confirm passes it to showConfirmDialog,
     * so a null here leads to the course dialog rather than the bind dialog.
     */
    private AccountInfo accountInfo;
    /**
     * Cached dialogs reused across shows. The dismiss listener installed by showDialogSafely sets
     * the matching field back to null, so the next show builds a fresh instance.
     */
    private SendNotifyDialog notifyDialog;
    private SendTextAndPicDialog textAndPicDialog;

    /**
     * Course reminder shown by showConfirmDialog when the account has not finished the course. Its
     * text is set in initViews, and its confirm listener is attached only once home data carries
     * menu URLs.
     */
    private StandardNormalDialog confirmDialog = new StandardNormalDialog();
    /**
     * Bind dialog shown by showConfirmDialog once the course is finished. Dismissing it leads to
     * showGuideDialog and cancelling it leads to requestCreateAccount; its message is the
     * account's mobile number.
     */
    BindDialog bindDialog = new BindDialog();

    FragmentActivity hostActivity;
    /**
     * True when the launch scheme carried from_activity=1; showNotice then auto-opens the matching
     * guidance dialog for a main account. It is cleared after each showNotice, on unhide, on every
     * sign step and when the ad layer starts self-post.
     */
    private boolean fromActivityTab = false;
    int selectedTab = 0;
    /**
     * Request to reopen the bind flow once home data arrives. It is set by settings arguments,
     * sign step 5 or the course dialog's confirm. bindBindState consumes it: it shows the confirm
     * dialog only for an unbound waybill with menu URLs, and it clears the flag on every call.
     */
    private boolean pendingSignClick = false;

    /**
     * Reacts to the steps of SendRequestUtils.openSelfPost started from the ad layer. Types 1, 3
     * and 5 reload the current page with reason "signContract" and hide the ad. Types 1 and 5 also
     * call onItemChanged(1, false) on a ChatEventListener host, and type 4 routes to the main
     * activity's home tab. Every step, including unlisted types, clears fromActivityTab and hides
     * the progress tip shown before the call.
     */
    private SendRequestUtils.SendStepCallback sendCallback = new SendRequestUtils.SendStepCallback() {
        @Override
        public void onStep(int type) {
            fromActivityTab = false;
            if (type == 3 || type == 1) {
                if (sendPagerAdapter != null) {
                    sendPagerAdapter.filterCurrentPage("signContract");
                    sendPagerAdapter.refreshCurrentPage();
                }
                if (type == 1) {
                    if (hostActivity instanceof ChatEventListener) {
                        ((ChatEventListener) hostActivity).onItemChanged(1, false);
                    }
                }
                NullSafeOps.safeSetViewVisibility(adContainer, View.GONE);
            } else if (type == 4) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("login_go_home_tab", true);
                Router.build("station_main_activity").with(bundle).go(getContext());
            } else if (type == 5) {
                // Remember the sign request so a later bindBindState opens the confirm dialog once
                // the bind state is known.
                pendingSignClick = true;
                if (sendPagerAdapter != null) {
                    sendPagerAdapter.filterCurrentPage("signContract");
                    sendPagerAdapter.refreshCurrentPage();
                }
                if (hostActivity instanceof ChatEventListener) {
                    ((ChatEventListener) hostActivity).onItemChanged(1, false);
                }
                NullSafeOps.safeSetViewVisibility(adContainer, View.GONE);
            }
            hideTip();

        }

        @Override
        public void onResult(boolean signContract, boolean agreeContract, String info, int canSignStatus,
                int reason) {
            // Sign-contract results are only reported; nothing on the page changes.
            SendReporter.reportSignContract(signContract, agreeContract, info, canSignStatus, reason);
        }
    };

    /**
     * Reports a notice-bar exposure only when the primary count, the secondary count or the post
     * type differs from the last report. The reported count is the secondary one for
     * "HOME_DELIVERY" and the primary one otherwise. For example, with primary 2 and secondary 0,
     * a first call for "POST_DELIVERY" reports 2, an identical second call is skipped, and a third
     * call after the primary count becomes 3 reports 3.
     */
    private void refreshCountsForTab(String postType) {
        int primaryCount = CourierSelectionState.getInstance().getPrimaryCount();
        int secondaryCount = CourierSelectionState.getInstance().getSecondaryCount();
        if (primaryCount == lastReturnCount && secondaryCount == lastHomeCount && TextUtils.equals(postType, lastTabType))
            return;
        lastReturnCount = primaryCount;
        lastHomeCount = secondaryCount;
        lastTabType = postType;
        // 曝光
        SendReporter.reportNoticeBarShow(-1, -1, false, postType,
                TextUtils.equals("HOME_DELIVERY", postType) ? secondaryCount : primaryCount);

    }

    private void showNewOrderTip(String text, int count, String postType) {
        NullSafeOps.safeSetViewVisibility(noticeBar, View.VISIBLE);
        refreshCountsForTab(postType);
        // 使用 SpannableStringBuilder 来设置文字颜色和大小
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // Both spans assume the text starts with the two characters "您有" followed by count digits.
        // The colour covers the digits, and the size span covers them plus the next character. For
        // "您有12条…" with count 2, red spans indexes 2 to 4 ("12") and 16dip spans 2 to 5 ("12条").
        spannableStringBuilder.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#E53B43")), 2, 2 + count,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(16, true), 2, 3 + count,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置到 TextView
        NullSafeOps.safeSetText(noticeText, spannableStringBuilder);
        // The new-order tip replaces the guide layout, and showNotice likewise keeps the guide
        // hidden while this bar is visible.
        guideLayout.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public String getDefaultPageSn() {
        // Fixed page identifier used as this page's default and also handed to StationLegoDialog
        // in showLegoDialog.
        return "123859";
    }

    /**
     * Looks up every view, installs listeners, builds the first adapter and finally runs
     * handleArguments. That last step must follow setupWithViewPager: it selects a tab by index,
     * and the TabLayout has no tabs until it is linked to the pager.
     */
    private void initViews(View view) {
        hostActivity = getActivity();
        headerLayout = view.findViewById(2131362804);
        // Shift the header down by the top safe inset so it clears a display cutout. The cast is
        // guarded so headers under other parent layouts are left alone.
        if (headerLayout != null && headerLayout.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) headerLayout.getLayoutParams();
            lp.topMargin = NotchUtils.getSafeTopInset(getContext());
            headerLayout.setLayoutParams(lp);
        }
        tabContainer = view.findViewById(2131363434);

        bindLayout = view.findViewById(2131362811);
        bindIcon = view.findViewById(2131364128);
        bindArrow = view.findViewById(2131361888);
        guideLayout = view.findViewById(2131363051);
        noticeTitle = view.findViewById(2131362887);
        noticeSubtitle = view.findViewById(2131362892);
        noticeClose = view.findViewById(2131362559);
        tabLayout = view.findViewById(2131363360);
        noticeContainer = view.findViewById(2131362884);
        reminderView6 = view.findViewById(2131362885);
        reminderText6 = view.findViewById(2131362888);
        reminderView7 = view.findViewById(2131362886);
        reminderText7 = view.findViewById(2131362889);
        greenNoticeView = view.findViewById(2131362891);
        if (greenNoticeView != null) {
            greenNoticeView.setOnContentClickLitener(v -> hideGuide(v));
        }

        // Scrollable mode lets tabs keep their natural width instead of being squeezed to fit the
        // strip.
        if (tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        pageTitle = view.findViewById(2131363875);
        viewPager = view.findViewById(2131364094);
        pendingConfirmText = view.findViewById(2131362899);
        entryView1 = view.findViewById(2131362202);
        entryView2 = view.findViewById(2131363404);
        searchEntry = view.findViewById(2131363195);
        noticeEntry = view.findViewById(2131364075);
        moreButton = view.findViewById(2131362433);
        noticeBar = view.findViewById(2131362854);
        noticeRefreshButton = view.findViewById(2131362855);
        noticeText = view.findViewById(2131362853);
        adLayer = view.findViewById(2131362645);
        adContainer = view.findViewById(2131364141);
        adImage = view.findViewById(2131361855);
        ticketCountText = view.findViewById(2131363405);
        dataRepository = new SendNoticePresenter();
        // Tapping refresh on the new-order bar reloads the first tab at the status index stored in
        // CourierSelectionState. If tab 0 is already selected, its page refreshes now. Otherwise
        // the index is parked with setPendingSelectedState before tab 0 is selected. Nothing
        // happens when the tab strip or tab 0 is missing.
        noticeRefreshButton.setOnClickListener(v -> {
            EventTracker.track("7762158", getHeaders(), null, true);
            int refreshTabIndex = CourierSelectionState.getInstance().getStatusCode();
            TabLayout.Tab homeTab = tabLayout != null ? tabLayout.getTabAt(0) : null;
            if (homeTab != null) {
                if (homeTab.isSelected()) {
                    if (sendPagerAdapter != null) {
                        sendPagerAdapter.filterCurrentPage("noticeBarRefresh");
                        sendPagerAdapter.refreshCurrentPage(refreshTabIndex);
                    }
                } else {
                    if (sendPagerAdapter != null) {
                        sendPagerAdapter.setPendingSelectedState(refreshTabIndex);
                    }
                    homeTab.select();
                }
            }
        });
        // Placeholder kept until bindBindState replaces it with either the red "立即绑定" prompt at
        // 16dip or the balance at 32dip with zero margins.
        NullSafeOps.safeSetText(pendingConfirmText, "待确认");
        pendingConfirmText.setTextColor(0xFFC2C2C2);

        // The cast assumes this text sits in a LinearLayout; bindBindState makes the same
        // assumption when it zeroes these margins.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pendingConfirmText.getLayoutParams();
        layoutParams.bottomMargin = ScreenUtil.dip2px(8);
        layoutParams.topMargin = ScreenUtil.dip2px(8);
        pendingConfirmText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        NullSafeOps.safeSetImageVisibility(bindArrow, View.GONE);
        // These four names are the only ones onReceive acts on.
        registerMessages(Arrays.asList("message_notice_new_msg", "message_new_ticket", "message_app_info_changed",
                "app_foreground_changed"));
        searchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.build("send_search").go(getContext());
            }
        });
        // Only the text is fixed here. The confirm listener is attached later in applyNoticeInfo,
        // once home data provides menu URLs.
        confirmDialog.setContent("退货暂存服务使用教程待办提醒", "亲爱的站长，您好！为更好地提升站点服务质量，请完成教程学习", "去学习", "");
        // Closing the bind dialog chains into the one-time guide layer, whose confirm calls
        // showConfirmDialog again.
        bindDialog.setDismissListener(new BindDialog.DismissListener() {
            @Override
            public void onDismiss() {

                showGuideDialog();
            }
        });
        // Cancelling the bind dialog goes on to create the waybill account rather than just
        // closing.
        bindDialog.setCancelListener(new BindDialog.CancelListener() {
            @Override
            public void onCancel() {
                requestCreateAccount();
            }
        });
        // Village mode decides both the adapter's tab arrangement (passed as reversed) and whether
        // the tab strip shows. updateSendBar repeats these steps when later data reports a
        // different village flag.
        SendReporter.setVillage(SendConfig.isVillageMode());
        sendPagerAdapter = createPagerAdapter(pendingConfirmText, entryView1, entryView2, searchEntry,
                SendConfig.isVillageMode());

        viewPager.setAdapter(sendPagerAdapter);
        // ViewPager accepts no limit below 1, so a requested 0 still keeps one page on each side
        // of the current one alive.
        viewPager.setOffscreenPageLimit(0);
        if (tabContainer != null) {
            NullSafeOps.safeSetViewVisibility(tabContainer, SendConfig.isVillageMode() ? View.GONE : View.VISIBLE);
        }
        NullSafeOps.safeSetText(pageTitle, "退货暂存");

        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
        // Runs on the fresh views so a tab requested by the launch arguments can be selected right
        // away.
        handleArguments();
    }

    /**
     * Shows the guide layer at most once, using the "show_guide_layer" preference as the marker.
     * The tab strip's on-screen y coordinate goes to the dialog through setGuideType. Confirming
     * the guide calls showConfirmDialog with the account from the latest home data.
     */
    private void showGuideDialog() {
        if (StationPrefs.getPrefs().getBoolean("show_guide_layer", false)) {
            return;
        }
        int[] location = new int[2];
        tabContainer.getLocationOnScreen(location);
        SendGuideDialog dialog = new SendGuideDialog();
        dialog.setGuideType(NullSafeOps.safeIntArrayGet(location, 1));
        dialog.setListener(new SendGuideDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                showConfirmDialog(accountInfo, "show_guide_layer_post");
            }
        });
        dialog.show(getFragmentManager(), "send");
        // The marker is written right after show, so every later call returns at the top.
        StationPrefs.getPrefs().putBoolean("show_guide_layer", true);
    }

    /**
     * Asks the server to create the waybill account, sending no parameters. A null response does
     * nothing. A failure flag or missing result data reports the failure, closes the bind dialog
     * and toasts errorMsg. On success it reports, may navigate to jumpUrl, shows any guidance in
     * the notice container, closes the bind dialog and resumes the first pager page after 500 ms.
     */
    private void requestCreateAccount() {
        RequestUtil.postForm("/api/logistics_roubaix/post/waybill/create", null, null,
                new JsonCallback<SendResultEntity>() {
            @Override
            public void onSuccess(int statusCode, SendResultEntity response) {
                super.onSuccess(statusCode, response);
                if (response == null) {
                    return;
                }
                if (!response.success) {
                    SendReporter.reportWaybillCreate(false, response.errorMsg, response.errorCode);
                    bindDialog.dismiss();
                    ToastUtil.showInActivity(hostActivity, response.errorMsg);
                    return;
                }

                SendResultEntity.ResultData resultData = response.resultData;
                if (resultData == null) {
                    SendReporter.reportWaybillCreate(false, response.errorMsg, response.errorCode);
                    bindDialog.dismiss();
                    ToastUtil.showInActivity(hostActivity, response.errorMsg);
                    return;
                }
                SendReporter.reportWaybillCreate(true, "", 0);
                boolean sucToast = !TextUtils.isEmpty(resultData.sucToast);
                // Toast choice: a jump shows the fixed success text. Otherwise errorMsg is toasted
                // when there is no sucToast or when the AB switch is on. The sucToast below is
                // shown whenever it is non-empty, so a jump that also has a sucToast produces two
                // toasts.
                if (resultData.isJump) {
                    // 创建成功后直接跳转
                    RouteNavigator.getInstance().navigateByUrl(hostActivity, resultData.jumpUrl);
                    ToastUtil.showShort("账号创建成功");
                } else if (!sucToast || AbTest.isTrue("ab_fix_send_toast_52300", false)) {
                    ToastUtil.showInActivity(hostActivity, response.errorMsg);
                }

                // Guidance reuses the notice container with a visible close button; closing hides
                // both the button and the container.
                if (resultData.guidance != null) {
                    SendReporter.reportNoticeBarShow(resultData.guidance.getType(), resultData.guidance.styleType,
                            true, "", -1);
                    NullSafeOps.safeSetViewVisibility(noticeContainer, View.VISIBLE);
                    noticeTitle.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(noticeTitle, resultData.guidance.getContent());
                    noticeSubtitle.setVisibility(View.GONE);
                    NullSafeOps.safeSetImageVisibility(noticeClose, View.VISIBLE);
                    noticeClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NullSafeOps.safeSetImageVisibility(noticeClose, View.GONE);
                            NullSafeOps.safeSetViewVisibility(noticeContainer, View.GONE);
                        }
                    });
                }

                if (sucToast) {
                    ToastUtil.showShort(resultData.sucToast);
                }
                bindDialog.dismiss();

                // Runs on the UI thread after 500 ms and reads the adapter field at that moment,
                // so an adapter rebuilt meanwhile by updateSendBar is the one resumed.
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
                    @Override
                    public void run() {
                        if (sendPagerAdapter != null) {
                            sendPagerAdapter.resumeFirstPage();
                        }
                    }
                }, 500L);
            }

            // A network failure is only reported; unlike the failure paths in onSuccess, the bind
            // dialog is not dismissed here.
            @Override
            public void onFailure(int statusCode, String error) {
                super.onFailure(statusCode, error);
                SendReporter.reportWaybillCreate(false, error, statusCode);
            }

        });
    }

    /**
     * Handles the notice action index from the adapter's IndexCallback. Action 1 clears the
     * home-delivery count, then hides the bar or rebuilds the return-storage text from the
     * remaining primary count. Action 2 clears the primary count and hides the bar, and any other
     * value clears both counts and hides it. For example, with primary 4 and secondary 2, action 1
     * shows "您有4条新的退货暂存单，可刷新查看" with count 1.
     */
    private void handleNoticeAction(int action) {
        if (action == 1) {
            CourierSelectionState.getInstance().resetSecondary();
            if (CourierSelectionState.getInstance().getPrimaryCount() == 0) {
                NullSafeOps.safeSetViewVisibility(noticeBar, View.GONE);
            } else {
                showNewOrderTip(
                        "您有" + CourierSelectionState.getInstance().getPrimaryCount() + "条新的退货暂存单，可刷新查看",
                        NullSafeOps.safeStringLength(String.valueOf(CourierSelectionState.getInstance().getPrimaryCount())),
                        "POST_DELIVERY");
            }

        } else if (action == 2) {
            CourierSelectionState.getInstance().resetPrimary();
            NullSafeOps.safeSetViewVisibility(noticeBar, View.GONE);
        } else {
            NullSafeOps.safeSetViewVisibility(noticeBar, View.GONE);
            CourierSelectionState.getInstance().resetPrimary();
            CourierSelectionState.getInstance().resetSecondary();
        }
    }

    /**
     * Builds an adapter wired to this fragment. Notice actions go to handleNoticeAction,
     * appointment results are stored or replayed, and each home-data entity goes to
     * applyNoticeInfo with the views captured here. reversed carries the village flag; the current
     * tabLayout, secondTick and this fragment are also passed in.
     */
    private SendPagerAdapter createPagerAdapter(TextView view, View entryView1, View entryView2, View searchEntry,
            boolean reversed) {
        return new SendPagerAdapter(new IndexCallback() {
            @Override
            public void onIndex(int index) {
                handleNoticeAction(index);
            }
        }, new AppointResultListener() {

            @Override
            public void onAppointResult(int type, long time, String code, boolean refresh) {
                SendMainFragment.this.appointType = type;
                SendMainFragment.this.appointTime = time;
                SendMainFragment.this.appointCode = code;
                // A refresh request replays the appointment on the "home" page at once; otherwise
                // the fields wait for onResume.
                if (refresh) {
                    if (sendPagerAdapter != null) {
                        sendPagerAdapter.requestAppoint(appointType, appointTime, appointCode, "home",
                                "appointSuccess");
                    }
                } else {
                    pendingAppointRefresh = true;
                }
            }
        }, tabLayout, new EntityCallback() {
            @Override
            public void onCallback(HomeResponse.HomeData entity) {
                applyNoticeInfo(entity, view, entryView1, entryView2, searchEntry);
            }
        }, secondTick, reversed, this);
    }

    /**
     * Applies one home-data entity; a null entity changes nothing. The course dialog's confirm
     * listener is set first. Then updateSendBar may rebuild the adapter for a new village flag,
     * and ticket counts and the waybill bind state are shown. When an account exists but self-post
     * is not open, both role branches return early with blocking entry listeners, so menu entries,
     * the empty hint and tab badges are not updated.
     */
    private void applyNoticeInfo(HomeResponse.HomeData entity, TextView view, View entryView1, View entryView2,
            View searchEntry) {
        if (entity == null) {
            return;
        }
        MenuUrlList menuUrlList = entity.getMenuUrlList();
        if (menuUrlList != null) {
            // Confirming the course dialog also marks pendingSignClick, so the next bindBindState
            // reopens the bind flow.
            confirmDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    pendingSignClick = true;
                    RouteNavigator.getInstance().navigateByUrl(hostActivity, menuUrlList.getTodoCourseUrl());
                    return true;
                }
            });
        }
        AccountInfo accountInfo = entity.getAccountInfo();
        this.accountInfo = accountInfo;
        // A missing account counts as non-village.
        updateSendBar(view, entryView1, entryView2, searchEntry, accountInfo != null && accountInfo.villageBox);
        HomeResponse.NotFinishCount tipInfo = entity.tipInfo;
        // The host hears the unfinished count only when tip info is present.
        if (hostActivity instanceof ChatEventListener) {
            if (tipInfo != null) {
                ((ChatEventListener) hostActivity).onIndexSelected(tipInfo.notFinishCnt);
            }
        }
        if (tipInfo != null) {
            // Counts above 99 show as "99+", and zero hides the badge. For example, 150 gives
            // "99+", 7 shows "7" and 0 hides it.
            NullSafeOps.safeSetText(ticketCountText,
                    tipInfo.notFinishTicketCnt > 99 ? "99+" : String.valueOf(tipInfo.notFinishTicketCnt));
            ticketCountText.setVisibility(tipInfo.notFinishTicketCnt == 0 ? View.GONE : View.VISIBLE);
        }
        // True when bindBindState already set entryView1's listener, so the generic waybill-page
        // listener further down must not overwrite it.
        boolean setEntryOne = false;
        WaybillInfo waybillInfo = entity.getWaybillInfo();
        if (waybillInfo != null) {
            setEntryOne = bindBindState(waybillInfo, view, menuUrlList, entryView1, accountInfo);
        }
        if (accountInfo != null) {
            boolean major = accountInfo.isMajor();
            boolean openPost = accountInfo.isOpenPost();

            // Runs for every account before the open-post checks, so the connect entry and the
            // bind dialog's phone number update even when the early returns below are taken.
            bindConnectEntry(accountInfo.isOpenTicket(), entryView2, entity, accountInfo);

            View.OnClickListener searchClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("hideConnect", true);
                    Router.build("send_search").with(bundle).go(getContext());
                }
            };
            // Whatever the role, an account without self-post open gets a search that hides the
            // connect option and an entry that only toasts. A main account with it open gets a
            // search that shows the connect option. A sub-account with it open keeps the search
            // listener it already had.
            if (major) {
                if (!openPost) {
                    searchEntry.setOnClickListener(searchClickListener);
                    entryView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.track("7771841", getHeaders(), null, true);
                            ToastUtil.showInActivity(hostActivity, "尚未开通退货暂存服务，无法操作");
                        }
                    });
                    return;
                }
                searchEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("hideConnect", false);
                        Router.build("send_search").with(bundle).go(getContext());
                    }
                });
            } else {
                if (!openPost) {
                    searchEntry.setOnClickListener(searchClickListener);
                    entryView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.track("7771841", getHeaders(), null, true);
                            ToastUtil.showInActivity(hostActivity, "尚未开通退货暂存服务，无法操作");
                        }
                    });
                    return;
                }
            }
        }
        // Exposure is tracked with false as the last argument, and the click handler tracks the
        // same event with true; the class uses this split for shown versus tapped events
        // throughout.
        if (menuUrlList != null) {
            // 退货暂存入口配置
            EventTracker.track("8342078", getHeaders(), null, false);
            noticeEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.track("8342078", getHeaders(), null, true);
                    RouteNavigator.getInstance().navigateByUrl(hostActivity, menuUrlList.stsPageUrl);
                }
            });
            if (moreButton != null) {
                // Menu order is settings, course, QR code, and village-box accounts skip the
                // course entry. The list is captured by the click listener, and showReturnMenu
                // maps the chosen index back to a row's text and acts on that text.
                List<String> items = new ArrayList<>();
                items.add("退货暂存设置");
                // 村基用户不需要展示退货暂存学习课堂
                if (accountInfo == null || !accountInfo.villageBox) {
                    items.add((!TextUtils.isEmpty(menuUrlList.instructionsUrl) ? "退货暂存学习课堂" : null));

                }
                items.add("退货暂存二维码");

                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showReturnMenu(items, accountInfo, menuUrlList);
                    }
                });
            }
            // The same empty-page hint bindBindState sets for unbound waybills, applied here for
            // every account that reached this point.
            if (sendPagerAdapter != null) {
                sendPagerAdapter.showEmptyHint(menuUrlList.positionSetUrl);
            }
            // Generic entry to the waybill page, guarded by ClickThrottle against repeated taps.
            // It is installed only when bindBindState did not already claim the entry.
            if (!setEntryOne) {
                entryView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ClickThrottle.isThrottled()) {
                            return;
                        }
                        EventTracker.track("7771841", getHeaders(), null, true);
                        RouteNavigator.getInstance().navigateByUrl(getContext(), menuUrlList.getWaybillPageUrl());
                    }
                });
            }

            // Tab badges are updated only when menu URLs exist.
            applyTabBadges(entity.getHomeTabInfo());
        }
    }

    /**
     * Shows or hides the connect entry depending on openTicket. INVISIBLE, rather than GONE, keeps
     * the entry's space. The exposure event fires only when the entry is currently INVISIBLE, so
     * repeated home data does not repeat it. The bind dialog's message is set to the account's
     * mobile on every call, so accountInfo must be non-null.
     */
    private void bindConnectEntry(boolean openTicket, final View entryView, final HomeResponse.HomeData data,
            AccountInfo accountInfo) {
        if (openTicket) {
            if (entryView.getVisibility() == View.INVISIBLE) {
                EventTracker.track("8242570", getHeaders(), null, false);
                NullSafeOps.safeSetViewVisibility(entryView, View.VISIBLE);
            }
            // 连接入口
            entryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    EventTracker.track("8242570", getHeaders(), null, true);
                    // The ticket URL is read from the entity at tap time, and an empty URL makes
                    // the tap do nothing.
                    if (data.getMenuUrlList() != null && !TextUtils.isEmpty(data.getMenuUrlList().getTicketPageUrl())) {
                        RouteNavigator.getInstance().navigateByUrl(getContext(),
                                data.getMenuUrlList().getTicketPageUrl());
                    }
                }
            });
        } else {
            NullSafeOps.safeSetViewVisibility(entryView, View.INVISIBLE);
        }
        bindDialog.setMessage(accountInfo.getMobile());
    }

    /**
     * Shows the overflow menu and dispatches on the chosen row's text. Settings is refused with a
     * toast when the account has not opened self-post. The QR code first asks the server to check
     * with delivery_biz_type post_delivery and source "102". It navigates only when that succeeds
     * and toasts errorMsg otherwise; a null response does nothing.
     */
    private void showReturnMenu(List<String> items, AccountInfo accountInfo, MenuUrlList menuUrlList) {
        EventTracker.track("7771843", getHeaders(), null, false);
        new SendUsagePopup(getContext()).showItems(moreButton, items, new ValueConsumer<Integer>() {
            @Override
            public void accept(Integer which) {
                String text = NullSafeOps.safeListGet(items, UnboxGuard.unboxInteger(which));
                if (NullSafeOps.equalsString("退货暂存设置", text)) {
                    EventTracker.track("7771843", getHeaders(), null, true);
                    if (accountInfo != null && !accountInfo.isOpenPost()) {
                        ToastUtil.showInActivity(hostActivity, "尚未开通退货暂存服务，无法操作");
                        return;
                    }
                    RouteNavigator.getInstance().navigateByUrl(hostActivity, menuUrlList.printSettingPageUrl);
                } else if (NullSafeOps.equalsString("退货暂存学习课堂", text)) {
                    RouteNavigator.getInstance().navigateByUrl(hostActivity, menuUrlList.instructionsUrl);
                } else if (NullSafeOps.equalsString("退货暂存二维码", text)) {
                    // QR CODE
                    EventTracker.track("7771844", getHeaders(), null, true);
                    HashMap<String, String> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "delivery_biz_type", "post_delivery");
                    NullSafeOps.safeMapPut(params, "source", "102");
                    RequestUtil.postForm("/api/logistics_roubaix/user/delivery/code/show/check", null, params,
                            new JsonCallback<StationBaseHttpEntity>() {
                        @Override
                        public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                            super.onSuccess(statusCode, response);
                            if (response == null) {
                                return;
                            }
                            if (response.success) {
                                RouteNavigator.getInstance().navigateByUrl(hostActivity, menuUrlList.qrCodePageUrl);
                            } else {
                                ToastUtil.showWithContext(getContext(), response.errorMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the waybill state in the pending text and returns true only when it installed
     * entryView1's listener, which happens for an unbound waybill (status 0) with menu URLs.
     * Status 0 shows a red "立即绑定" prompt. Any other status either shows the bind icon and hides
     * the layout when needlessSub is set, or shows the balance. pendingSignClick is cleared on
     * every call, whether or not it was acted on.
     */
    private boolean bindBindState(WaybillInfo waybillInfo, TextView view, MenuUrlList menuUrlList, View entryView1,
            AccountInfo accountInfo) {
        // Reset to the default look first, so each call starts from the same state whatever the
        // previous data showed.
        if (bindIcon != null) {
            NullSafeOps.safeSetImageVisibility(bindIcon, View.GONE);
        }
        if (bindLayout != null) {
            bindLayout.setVisibility(View.VISIBLE);
        }
        boolean result = false;
        long balance = waybillInfo.getDefaultAccountBalance();
        int bindStatus = waybillInfo.getBindStatus();
        if (bindStatus == 0) {
            NullSafeOps.safeSetText(view, "立即绑定");
            view.setTextColor(ColorParser.parseColor("#E53B43"));
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            NullSafeOps.safeSetImageVisibility(bindArrow, View.VISIBLE);
            if (menuUrlList != null) {
                if (sendPagerAdapter != null) {
                    sendPagerAdapter.showEmptyHint(menuUrlList.positionSetUrl);
                }
                bindDialog.setConfirmListener(new BindDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        RouteNavigator.getInstance().navigateByUrl(getContext(), menuUrlList.getWaybillBindUrl());
                        bindDialog.dismiss();
                    }
                });
                // Claiming entryView1 here keeps applyNoticeInfo's generic listener off it. With a
                // waybill account, the entry goes straight to the bind page. Without one,
                // sub-accounts get a toast and main accounts go through showConfirmDialog, which
                // opens the course or the bind dialog.
                result = true;
                // 单号绑定入口
                if (waybillInfo.isHasWaybillAccount()) {
                    entryView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ClickThrottle.isThrottled()) {
                                return;
                            }
                            EventTracker.track("7771841", getHeaders(), null, true);
                            RouteNavigator.getInstance().navigateByUrl(getContext(), menuUrlList.getWaybillBindUrl());
                        }
                    });
                } else {
                    entryView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ClickThrottle.isThrottled()) {
                                return;
                            }
                            if (accountInfo != null && !accountInfo.isMajor()) {
                                ToastUtil.showInActivity(hostActivity, "无权限，请使用主账号绑定");
                                return;
                            }

                            showConfirmDialog(accountInfo, "bill_click");

                        }
                    });
                }
                // A deferred sign request from settings, a sign step or the course dialog opens
                // the confirm dialog now that the bind state is known.
                if (pendingSignClick) {
                    showConfirmDialog(accountInfo, "signClick");
                }
            }

        } else {
            if (waybillInfo.needlessSub) {
                if (bindIcon != null) {
                    NullSafeOps.safeSetImageVisibility(bindIcon, View.VISIBLE);
                }
                if (bindLayout != null) {
                    bindLayout.setVisibility(View.GONE);
                }
            } else {
                // Balance display: the text grows to 32dip with no margins. 0 is shown in red,
                // anything above 9999 shows "9999+", and other values show the number in dark
                // grey. For example, 12345 gives "9999+" and 88 gives "88".
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = 0;
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                NullSafeOps.safeSetImageVisibility(bindArrow, View.GONE);
                if (balance == 0) {
                    NullSafeOps.safeSetText(view, "0");
                    view.setTextColor(0xFFE53B43);
                } else {
                    if (balance > 9999) {
                        NullSafeOps.safeSetText(view, "9999+");
                    } else {
                        NullSafeOps.safeSetText(view, balance + "");
                    }
                    view.setTextColor(0xFF333333);
                }
            }
        }
        pendingSignClick = false;
        return result;
    }

    /**
     * Consumes the fragment arguments. First it loads the ad image from SendRequestUtils.sendTag
     * if one is set, then it reads "go_send_tab_data". The literal "from_setting" marks
     * pendingSignClick directly. Any other value is parsed as a SchemeEntity whose scheme
     * parameters can set fromActivityTab, pendingSignClick and the tab to select. Reaching the end
     * sets the arguments to null, so a later call, such as the one on unhide, finds none.
     */
    private void handleArguments() {
        if (!TextUtils.isEmpty(SendRequestUtils.sendTag)) {
            GlideUtils.with(getContext()).load(SendRequestUtils.sendTag).into(adImage);
        }
        Bundle args = getArguments();
        if (args != null) {
            String send_tab_data = args.getString("go_send_tab_data");
            if (TextUtils.equals(send_tab_data, "from_setting")) {
                pendingSignClick = true;
                Logger.i("SendMainFragment1", "from_setting");
            } else {
                if (NullSafeOps.equalsString("1",
                        args.getString("from_setting"))) {
                    pendingSignClick = true;
                    Logger.i("SendMainFragment1", "from_setting lego->bundle..");
                }
                // A null or empty payload makes Gson return null, which ends the method here.
                SchemeEntity msgRouterInfo = new Gson().fromJson(send_tab_data, SchemeEntity.class);
                if (msgRouterInfo == null) {
                    Logger.i("SendMainFragment1", "msgRouterInfo == null");
                    return;
                }
                // For example, parsed params from_activity=1 and selected_tab=2 set
                // fromActivityTab and select the third tab if it exists.
                UrlParser.ParsedUrl urlEntity = UrlParser.parseUrl(msgRouterInfo.scheme);
                if (urlEntity.params != null && !urlEntity.params.isEmpty()) {
                    for (Map.Entry<String, String> param : urlEntity.params.entrySet()) {
                        String key = param.getKey();
                        String value = param.getValue();
                        if (TextUtils.equals(key, "from_activity") && TextUtils.equals(value, "1")) {
                            fromActivityTab = true;
                            Logger.i("SendMainFragment1", "from_tab");
                        }
                        if (TextUtils.equals(key, "from_setting") && TextUtils.equals(value, "1")) {
                            pendingSignClick = true;
                            Logger.i("SendMainFragment1", "from_setting lego->bundle..");
                        }
                    }
                    // The parsed index is applied only when it is non-negative and getTabAt finds
                    // a tab at that position.
                    selectedTab = NumberUtils2
                            .parseInt((String) NullSafeOps.safeMapGet(urlEntity.params, "selected_tab"));
                    if (selectedTab > -1 && tabLayout != null && tabLayout.getTabAt(selectedTab) != null) {
                        tabLayout.getTabAt(selectedTab).select();
                    }
                } else {
                    Logger.i("SendMainFragment1", "urlEntity.param == null");
                }
            }
        }
        setArguments(null);
    }

    /**
     * True only when the dialog fragment exists, has created its Dialog and that Dialog is on
     * screen.
     */
    private boolean isDialogShowing(@Nullable DialogFragment dialog) {
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /**
     * Renders one guidance response; a null response just hides the guide. Otherwise all reminder
     * views are reset and one is chosen by guidance type: 6 and 7 use their own reminder rows and
     * 8 uses the green notice. Other types use the notice container, shown as a green notice when
     * styleType is 2 or as a title with an action subtitle. Any pop-up then goes to showPopup, and
     * fromActivityTab is cleared afterwards.
     */
    private void showNotice(GuidanceResponse.GuidanceData data) {
        if (data == null) {
            guideLayout.setVisibility(View.GONE);
            return;
        }
        Logger.i("SendMainFragment1", JsonUtil.toJson(data));
        GuidanceInfo guidance = data.guidance;
        PopUpInfo popupInfo = data.popUpInfo;
        AccountInfo accountInfo = data.accountInfo;
        if (accountInfo != null) {
            bindDialog.setMessage(accountInfo.getMobile());
        }
        if (guidance != null) {
            // Dialog for guidance types 2 and 3. Its body and button text come from the type, and
            // its title is the guidance content only when button info exists. It is shown below
            // only for a main account arriving from an activity tab. It is also passed to
            // onGuidanceClick so a tap can close it.
            StandardNormalDialog dialog = new StandardNormalDialog();
            StandardNormalDialog.NormalDialogListener listener = new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    return onGuidanceConfirm(dialog, guidance, accountInfo, data);
                }
            };
            String title = null;
            String confirmText = null;
            String contentText = null;
            if (guidance != null) {
                if (guidance.getType() == 2) {
                    contentText = "请先提交电子面单申请";
                    confirmText = "前往提交电子面单申请";
                } else if (guidance.getType() == 3) {
                    // 电子面单审核中
                    contentText = "电子面单还未审核通过";
                    confirmText = "前往查看";
                }
                if (guidance.getButtonInfo() != null) {
                    title = guidance.getContent();
                }
            }
            dialog.setContent(contentText, title, confirmText, null);
            dialog.setListener(listener);

            // The guide layout shows only while the new-order bar is hidden, and its exposure is
            // reported only in that case.
            if (noticeBar.getVisibility() != View.VISIBLE) {
                guideLayout.setVisibility(View.VISIBLE);
                SendReporter.reportNoticeBarShow(guidance.getType(), guidance.styleType, false, "", -1);
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "reminder_type", "" + guidance.getType());
                EventTracker.track("7762478", getHeaders(), params, false);
            } else {
                guideLayout.setVisibility(View.GONE);
            }
            // Clear every reminder view first, so a previous response's view does not stay on
            // screen beside the new one.
            hideNoticeViews();

            // Tapping a type 6, 7 or 8 reminder opens a notify dialog for guidance.popUpInfo
            // directly with show. That dialog is not counted by dialogShowing, and its send
            // callback does nothing.
            View.OnClickListener popClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "reminder_type", "" + guidance.getType());
                    EventTracker.track("7762478", getHeaders(), params, true);
                    // 弹出提示框
                    if (guidance.popUpInfo != null) {
                        SendReporter.reportPopupShow(guidance.popUpInfo.popType, guidance.popUpInfo.type, false, false);
                        SendNotifyDialog notifyDialog = new SendNotifyDialog();
                        notifyDialog.setNotifyData(guidance.popUpInfo, new SendCallback() {
                            @Override
                            public void onSent() {
                            }
                        });
                        notifyDialog.show(getFragmentManager(), "");
                    }
                }
            };

            Logger.i("SendMainFragment1", "" + guidance.getType());
            if (guidance.getType() == 6) {
                NullSafeOps.safeSetViewVisibility(reminderView6, View.VISIBLE);
                NullSafeOps.safeSetText(reminderText6, guidance.getContent());
                reminderView6.setOnClickListener(popClickListener);
            } else if (guidance.getType() == 7) {
                NullSafeOps.safeSetViewVisibility(reminderView7, View.VISIBLE);
                NullSafeOps.safeSetText(reminderText7, guidance.getContent());
                reminderView7.setOnClickListener(popClickListener);
            } else if (guidance.getType() == 8) {
                if (greenNoticeView != null) {
                    greenNoticeView.setVisibility(View.VISIBLE);
                    greenNoticeView.setNotice(guidance.getContent(), 8);
                    greenNoticeView.setOnClickListener(popClickListener);
                }
                // Type 8 is marked read on the server as soon as it is displayed; the outcome is
                // only reported.
                SendRequestUtils.markAlertRead("" + guidance.getType(),
                        noticeRead -> reportGreenNoticeRead(guidance, noticeRead));
            } else {
                // Auto-open applies only to main accounts that came from an activity tab. Type 1
                // goes to the course or bind dialog, and types 2 and 3 open the dialog built
                // above.
                boolean needAction = fromActivityTab && accountInfo != null && accountInfo.isMajor();
                NullSafeOps.safeSetViewVisibility(noticeContainer, View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(noticeClose, View.GONE);
                if (guidance.getType() == 1) {

                    if (needAction) {
                        showConfirmDialog(data.accountInfo, "guidance_type_1");
                    }
                } else if (guidance.getType() == 2) {

                    if (needAction) {
                        dialog.show(getFragmentManager(), "");
                    }
                } else if (guidance.getType() == 3) {
                    // 电子面单审核中
                    if (needAction) {
                        dialog.show(getFragmentManager(), "");
                    }
                }
                // styleType 2 swaps the container for the green notice when the AB switch is on
                // (both show when it is off) and marks the alert read. Other styles show the
                // content as the title and the button text as a tappable subtitle handled by
                // onGuidanceClick.
                if (guidance.styleType == 2) {
                    if (AbTest.isTrue("ab_fix_notice_view_50800", true)) {
                        NullSafeOps.safeSetViewVisibility(noticeContainer, View.GONE);
                    } else {
                        NullSafeOps.safeSetViewVisibility(noticeContainer, View.VISIBLE);
                    }
                    if (greenNoticeView != null) {
                        greenNoticeView.setVisibility(View.VISIBLE);
                        greenNoticeView.setOnClickListener(popClickListener);
                        greenNoticeView.setNotice(guidance.getContent(), 0);
                    }
                    SendRequestUtils.markAlertRead("" + guidance.getType(),
                            noticeRead -> reportNoticeRead(guidance, noticeRead));
                } else {
                    noticeSubtitle.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(noticeTitle, guidance.getContent());

                    if (guidance.getButtonInfo() != null) {
                        NullSafeOps.safeSetText(noticeSubtitle, guidance.getButtonInfo().buttonText);
                    } else {
                        noticeSubtitle.setVisibility(View.GONE);
                    }
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onGuidanceClick(dialog, guidance, accountInfo, data);
                        }
                    };
                    noticeSubtitle.setOnClickListener(clickListener);
                }
            }
        } else {
            Logger.i("SendMainFragment1", "guidance == null");
            guideLayout.setVisibility(View.GONE);
        }
        // Runs even when there is no guidance, so a pop-up can appear on its own. showPopup itself
        // skips a hidden fragment and null info.
        showPopup(popupInfo);
        // The activity-tab intent applies to one response only.
        fromActivityTab = false;
    }

    /**
     * Confirm handler of the type 2/3 dialog; the click is tracked only when the dialog is not
     * reported as showing. Button action 1 opens the course or bind dialog, and action 2 follows
     * buttonLink. A sub-account is refused both with a toast and a false result, while a null
     * account counts as main. Otherwise the method returns whether the dialog was showing at
     * entry.
     */
    private boolean onGuidanceConfirm(StandardNormalDialog dialog, GuidanceInfo guidance, AccountInfo accountInfo,
            GuidanceResponse.GuidanceData data) {
        boolean showing = isDialogShowing(dialog);
        if (showing) {
            ;
        } else {
            HashMap<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "reminder_type", "" + guidance.getType());
            EventTracker.track("7762478", getHeaders(), params, true);
        }
        if (guidance.getButtonInfo() != null) {
            boolean isMajor = accountInfo != null ? accountInfo.isMajor() : true;
            if (guidance.getButtonInfo().action == 1) {
                if (!isMajor) {
                    ToastUtil.showInActivity(hostActivity, "无权限，请使用主账号绑定");
                    return false;
                }
                // 跳转
                showConfirmDialog(data.accountInfo, "guidance_action_1");
            } else if (guidance.getButtonInfo().action == 2) {
                if (!isMajor) {
                    ToastUtil.showInActivity(hostActivity, "子账号无权限，请使用主账号操作");
                    return false;
                }
                RouteNavigator.getInstance().navigateByUrl(hostActivity, guidance.getButtonInfo().buttonLink);
            }
        }
        return showing;

    }

    /**
     * Tap handler for the notice subtitle: it closes the type 2/3 dialog if it is up, otherwise it
     * tracks the click. Actions 1 and 2 behave as in onGuidanceConfirm. Action 3 opens
     * guidance.popUpInfo by popType: 3 gives an image dialog (only with the AB switch on), 4 a
     * text-and-image dialog without a read mark and 5 a lego dialog. Anything else opens a notify
     * dialog.
     */
    private void onGuidanceClick(StandardNormalDialog dialog, GuidanceInfo guidance, AccountInfo accountInfo,
            GuidanceResponse.GuidanceData data) {
        boolean showing = isDialogShowing(dialog);
        if (showing) {
            dialog.dismiss();
        } else {
            HashMap<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "reminder_type", "" + guidance.getType());
            EventTracker.track("7762478", getHeaders(), params, true);
        }
        if (guidance.getButtonInfo() != null) {
            boolean isMajor = accountInfo != null ? accountInfo.isMajor() : true;
            if (guidance.getButtonInfo().action == 1) {
                if (!isMajor) {
                    ToastUtil.showInActivity(hostActivity, "无权限，请使用主账号绑定");
                    return;
                }
                // 跳转
                showConfirmDialog(data.accountInfo, "guidance_action_1");
            } else if (guidance.getButtonInfo().action == 2) {
                if (!isMajor) {
                    ToastUtil.showInActivity(hostActivity, "子账号无权限，请使用主账号操作");
                    return;
                }
                RouteNavigator.getInstance().navigateByUrl(hostActivity, guidance.getButtonInfo().buttonLink);
            } else if (guidance.getButtonInfo().action == 3) {
                if (!isMajor) {
                    ToastUtil.showInActivity(hostActivity, "子账号无权限，请使用主账号操作");
                    return;
                }
                // 弹出提示框
                if (guidance.popUpInfo != null) {
                    SendReporter.reportPopupShow(guidance.popUpInfo.popType, guidance.popUpInfo.type, false, false);
                    if (AbTest.isTrue("ab_fix_his_poptype_3_51600", true) && guidance.popUpInfo.popType == 3) {
                        showImageDialog(guidance.popUpInfo, guidance.popUpInfo.type);
                    } else if (guidance.popUpInfo.popType == 4) {
                        showTextAndImageDialog(guidance.popUpInfo, false);
                    } else if (guidance.popUpInfo.popType == 5) {
                        showLegoDialog(guidance.popUpInfo);
                    } else {
                        // A new notify dialog shown directly, so it bypasses showDialogSafely and
                        // the dialogShowing flag. Its send callback reloads the page and the
                        // notice.
                        SendNotifyDialog notifyDialog = new SendNotifyDialog();
                        notifyDialog.setNotifyData(guidance.popUpInfo, new SendCallback() {
                            @Override
                            public void onSent() {
                                refreshPage("dialogClose");
                                requestNotice("updateNoticeTips", false, false);
                            }
                        });
                        notifyDialog.show(getFragmentManager(), "");
                    }
                }
            }
        }
    }

    /**
     * Chooses the dialog by course status. A null account or an unfinished course shows the course
     * reminder, and a finished course shows the bind dialog. from becomes both the fragment tag
     * and the log tag, for example "signClick" from bindBindState.
     */
    private void showConfirmDialog(AccountInfo accountInfo, String from) {
        boolean isFinishCourse = accountInfo != null ? accountInfo.isFinishCourse() : false;
        PLog.i("SendMainFragment1", "isFinishCourse: " + isFinishCourse + ", tag: " + from);
        if (!isFinishCourse) {
            confirmDialog.show(getFragmentManager(), from);
        } else {
            bindDialog.show(getFragmentManager(), from);
        }
    }

    /**
     * Routes a pop-up by popType: 3 gives an image dialog, 4 a text-and-image dialog with a read
     * mark and 5 a lego dialog. Any other value shows the notify dialog and tracks a display event
     * carrying popup_type. Nothing is shown while the fragment is hidden or when popupInfo is
     * null.
     */
    private void showPopup(PopUpInfo popupInfo) {
        if (isHidden()) {
            PLog.i("SendMainFragment1", "show pop failed, fragment is hidden");
            return;
        }
        if (popupInfo != null) {
            SendReporter.reportPopupShow(popupInfo.popType, popupInfo.type, true, false);
            if (popupInfo.popType == 3) {
                showImageDialog(popupInfo, popupInfo.type);
            } else if (popupInfo.popType == 4) {
                showTextAndImageDialog(popupInfo, true);
            } else if (popupInfo.popType == 5) {
                showLegoDialog(popupInfo);
            } else {
                Logger.i("SendMainFragment1", "popupInfo != null");
                showNotifyDialog(popupInfo);
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "popup_type", "" + popupInfo.type);
                EventTracker.track("7789340", getHeaders(), params, false);

            }
        }
    }

    /**
     * A fresh image dialog each time, shown through showDialogSafely so it both respects and sets
     * dialogShowing.
     */
    private void showImageDialog(PopUpInfo popupInfo, int type) {
        SendPicDialog picDialog = new SendPicDialog();
        picDialog.setData(popupInfo, type);
        picDialog.setTrackParams(getHeaders());
        showDialogSafely(picDialog, "showImageDialog");
    }

    /**
     * Reuses the cached text-and-image dialog. The alert is marked read only when the caller asks
     * and the dialog really appeared, so a show blocked by another dialog sends no read mark.
     */
    private void showTextAndImageDialog(PopUpInfo popupInfo, boolean needNotifyRead) {
        if (textAndPicDialog == null) {
            textAndPicDialog = new SendTextAndPicDialog();
        }
        textAndPicDialog.setSendInfo(popupInfo);
        boolean hasShow = showDialogSafely(textAndPicDialog, "showTextAndImageDialog");
        PLog.i("SendMainFragment1", "showTextAndImageDialog, needNotifyRead: %s, hasShow: %s", needNotifyRead,
                hasShow);
        if (needNotifyRead && hasShow) {
            SendRequestUtils.markAlertRead(String.valueOf(popupInfo.type), (isRead -> reportNotifyRead(popupInfo, isRead)));
        }
    }

    /**
     * Shows a lego-rendered dialog only when legoUrl is set, passing the whole PopUpInfo as a JSON
     * tree in customContent. Any exception while building or showing it is logged, and nothing is
     * shown. It calls show directly, so dialogShowing is not updated.
     */
    private void showLegoDialog(PopUpInfo popupInfo) {
        if (TextUtils.isEmpty(popupInfo.legoUrl)) {
            return;
        }
        try {
            DialogContentEntity mContent = new DialogContentEntity();
            mContent.legoUrl = popupInfo.legoUrl;
            mContent.customContent = new Gson().toJsonTree(popupInfo);
            StationLegoDialog dialog = new StationLegoDialog(getContext());
            dialog.setData(mContent, getHeaders(), getDefaultPageSn());
            dialog.setDisplayFlags(true, true);
            dialog.show();

        } catch (Exception e) {
            Logger.e("SendMainFragment1", "toJsonTree wrong in showLegoDialog method", e);
        }
    }

    /**
     * The send callback reloads the page with reason "dialogClose" and requests the notice again
     * with both request flags false.
     */
    private void showNotifyDialog(PopUpInfo popupInfo) {

        if (notifyDialog == null) {
            notifyDialog = new SendNotifyDialog();
        }
        notifyDialog.setNotifyData(popupInfo, new SendCallback() {
            @Override
            public void onSent() {
                refreshPage("dialogClose");
                requestNotice("showSendNotifyDialog", false, false);
            }
        });
        notifyDialog.setExtraParams(getHeaders());
        showDialogSafely(notifyDialog, "showSendNotifyDialog");
    }

    /**
     * Hides every reminder surface so showNotice can switch on just the ones the new response
     * needs.
     */
    private void hideNoticeViews() {
        NullSafeOps.safeSetViewVisibility(noticeContainer, View.GONE);
        NullSafeOps.safeSetViewVisibility(reminderView6, View.GONE);
        NullSafeOps.safeSetViewVisibility(reminderView7, View.GONE);
        if (greenNoticeView != null) {
            greenNoticeView.setVisibility(View.GONE);
        }
    }

    /**
     * One-time tip anchored under the overflow button. It is skipped in village mode and until the
     * button is attached to a window, since a PopupWindow needs the anchor's window token. The
     * preference is written before showing, so the tip is tried only once. Tapping the tip closes
     * it; it takes no focus and accepts outside touches.
     */
    private void showUsageTip() {
        if (SendConfig.isVillageMode()) {
            return;
        }
        if (StationPrefs.getPrefs().getBoolean("show_send_usage_tip", false)) {
            return;
        }
        if (moreButton == null || moreButton.getApplicationWindowToken() == null) {
            return;
        }
        StationPrefs.getPrefs().putBoolean("show_send_usage_tip", true);
        final PopupWindow pw = new PopupWindow(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.station_send_usage_tip, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        pw.setContentView(view);
        pw.setWidth(ScreenUtil.dip2px(304));
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setBackgroundDrawable(null);
        pw.setFocusable(false);
        pw.setOutsideTouchable(true);
        IntentSender.showDropDownWithGravity(pw, moreButton,
                ScreenUtil.dip2px(5),
                ScreenUtil.dip2px(-7), 85);
    }

    /**
     * With the AB switch on, the answer is the dialogShowing flag kept by showDialogSafely. With
     * it off, only the two cached dialogs are checked for being on screen. scene only labels the
     * log line.
     */
    private boolean isAnyDialogShowing(String scene) {
        boolean isAnyDialogShowing = abDialogShowFix ? dialogShowing
                : (isDialogShowing(notifyDialog) || isDialogShowing(textAndPicDialog));
        PLog.i("SendMainFragment1", "scene: %s, mAbDialogShowFix: %s, isDialogShowing: %s",
                scene, abDialogShowFix, isAnyDialogShowing);
        return isAnyDialogShowing;
    }

    /**
     * Shows a dialog unless the AB switch is on and another tracked dialog is up. On success the
     * flag is set, and a dismiss listener clears it and drops the matching cached field so the
     * next show creates a new instance. Exceptions from show, such as a fragment transaction after
     * state is saved, are logged and reported as false.
     */
    private boolean showDialogSafely(@Nullable StationBaseDialog dialog, final String scene) {
        if (dialog == null) {
            return false;
        }
        //如果有弹窗则不再展示
        if (abDialogShowFix && isAnyDialogShowing(scene)) {
            PLog.i("SendMainFragment1", "dialog already exist, do not show this, return");
            return false;
        }
        try {
            dialog.show(getFragmentManager(), "");
            setDialogShown(true, scene);
            //设置弹窗隐藏监听器，在监听器中将dialogShowing进行刷新
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    setDialogShown(false, scene);
                    if (dialog == notifyDialog) {
                        notifyDialog = null;
                        PLog.i("SendMainFragment1", "release sendNotifyDialog");
                    }
                    if (dialog == textAndPicDialog) {
                        textAndPicDialog = null;
                        PLog.i("SendMainFragment1", "release sendTextAndPicDialog");
                    }
                }
            });
            return true;
        } catch (Exception e) {
            PLog.e("SendMainFragment1", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * 记录弹窗标志位，进行记录
     */
    private void setDialogShown(boolean show, String scene) {
        // The only place dialogShowing changes.
        this.dialogShowing = show;
        PLog.i("SendMainFragment1", "setDialogShow: %s, scene: %s", show, scene);
    }

    /**
     * Builds the view, then starts the first refresh with reason "mount". On devices other than
     * PDAs, and with the AB switch on, it also starts location through HomePermissionManager.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_send_main, container, false);
        initViews(view);
        refreshPage("mount");
        if (!AppInfo.isPda() && AbTest.isTrue("ab_fix_send_fragment_init_loc_31900", true)) {
            HomePermissionManager manager = new HomePermissionManager(getActivity());
            manager.locate();
        }
        return view;
    }

    /**
     * The flags pass straight to the presenter, and only onResume can send non-false values (the
     * pending appointment refresh and the background mark). The result goes to showNotice.
     */
    private void requestNotice(final String tag, final boolean needNotifyReadReport, final boolean needSkipShowCount) {
        PLog.i("SendMainFragment1", "requestNotice, scene: %s", tag);
        dataRepository.requestAlert(new EntityCallbackAlt() {
            @Override
            public void onEntity(GuidanceResponse.GuidanceData entity) {
                showNotice(entity);
            }
        }, needNotifyReadReport, needSkipShowCount);
    }

    /**
     * Updates only the ticket badge text, capped at "99+" above 99, without changing its
     * visibility as applyNoticeInfo does. A failed or null response is logged, and a network
     * failure toasts the error.
     */
    private void requestTicketTip() {
        RequestUtil.postJsonMap("/api/logistics_roubaix/post/ticket/tip", null, new HashMap<>(),
                new JsonCallback<RedPointResponse>() {
            @Override
            public void onSuccess(int statusCode, RedPointResponse response) {
                super.onSuccess(statusCode, response);
                if (response != null && response.success) {
                    RedPointResponse.RedPointData ticketTip = response.data;
                    if (ticketTip != null) {
                        NullSafeOps.safeSetText(ticketCountText,
                                ticketTip.redPoint > 99L ? "99+" : String.valueOf(ticketTip.redPoint));
                    }
                } else {
                    PLog.e("SendMainFragment1", response == null ? "response is null" : "response fail");
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                super.onFailure(statusCode, error);
                ToastUtil.showActivityToast(getActivity(), error);
            }
        });
    }

    /**
     * Rebuilds the pager adapter only when the village flag differs from the current adapter's
     * compactTabs, for example false to true after data reports a village box. The old adapter is
     * detached as a tab listener first (behind an AB switch), and the tab strip is hidden in
     * village mode. If any of the four views is null, the old adapter is set on the pager again.
     */
    public void updateSendBar(TextView view, View entryView1, View entryView2, View searchEntry, boolean villageBox) {
        if (sendPagerAdapter == null || sendPagerAdapter.compactTabs == villageBox) {
            return;
        }
        if (tabLayout != null && AbTest.isTrue("ab_fix_village_mode_leak_52900", true)) {
            tabLayout.removeOnTabSelectedListener(sendPagerAdapter);
        }
        // Village mode lives in SendConfig, so initViews and showUsageTip read the new value too.
        SendConfig.setVillageMode(villageBox);
        SendReporter.setVillage(villageBox);
        if (view != null && entryView1 != null && entryView2 != null && searchEntry != null) {
            sendPagerAdapter = createPagerAdapter(view, entryView1, entryView2, searchEntry,
                    SendConfig.isVillageMode());
        }
        viewPager.setAdapter(sendPagerAdapter);
        if (tabContainer != null) {
            NullSafeOps.safeSetViewVisibility(tabContainer, villageBox ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reloads through refreshPage with reason "onAppear". It is called on unhide, and from
     * onResume while the ad is showing.
     */
    public void onAppear() {
        refreshPage("onAppear");
    }

    /**
     * Asks whether to show the self-post ad layer: it is shown without a jump (self-post not open);
     * with a jump, the pager refreshes with `tag` as its reason. The progress tip shown here is hidden on every path of the callback,
     * including when the activity is gone.
     */
    public void refreshPage(final String tag) {
        PLog.i("SendMainFragment1", "refresh_Page ad, source=" + tag);
        // Timing marks measure the jump query; render reports follow on draw end or image load.
        RenderTimer.getInstance().markTimestamp("start_request");
        showTip("", true, ProgressStyle.MESSAGE.label);
        CourierApi.selfPostJump((ValueConsumer<SendPageResponse.SendPageResult>) result -> {
            RenderTimer.getInstance().markTimestamp("jump_v3_end_home_page_start");
            RenderTimer.getInstance().recordDurationSince("jump_v3_cost", "start_request");
            // Once the activity is gone the result is dropped, but the tip is still hidden.
            if (getActivity() == null || getActivity().isFinishing()) {
                hideTip();
                return;
            }
            SendReporter.reportJumpV3(result != null, result != null && result.isMaster, result != null && result.jumpSelfPost, result != null
                    && result.hitHomeGrey, tag);
            // A result can switch village mode before anything else is drawn.
            if (result != null) {
                updateSendBar(pendingConfirmText, entryView1, entryView2, searchEntry, result.isVillageBox);
            }
            // Self-post not open: show the ad layer, report render time when it is drawn and when
            // the ad image loads, and let its buttons start opening self-post.
            if (result != null && !result.jumpSelfPost) {
                PageDrawListenerUtils.addDrawEndListener(adContainer, new PageDrawListenerUtils.DrawEndCallback() {
                    @Override
                    public void onDrawEnd() {
                        RenderTimer.getInstance().reportRenderWithoutImage("ad_layer");
                    }
                });
                GlideUtils.with(getContext())
                        .load(SendRequestUtils.sendTag)
                        .loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                            @Override
                            public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {

                            }

                            @Override
                            public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target, boolean isFirstResource, boolean isMemoryCacheHit) {
                                RenderTimer.getInstance().reportRenderWithImage();
                            }
                        })
                        .into(adImage);
                NullSafeOps.safeSetViewVisibility(adContainer, View.VISIBLE);
                adLayer.setVisibility(View.VISIBLE);
                adLayer.setPageContext(getHeaders());
                adLayer.setData(result);
                // Both buttons show the progress tip and call openSelfPost with sendCallback,
                // which hides the tip on its next step. Agreeing also sends
                // accept_deposit_rule=true.
                adLayer.setCallback(new SendADLayer.Callback() {
                    @Override
                    public void onProceed() {
                        showTip("", true, ProgressStyle.MESSAGE.label);
                        SendRequestUtils.openSelfPost(getContext(), sendCallback, new HashMap<String, String>(),
                                result.isVillageBox);
                        fromActivityTab = false;
                    }

                    @Override
                    public void onAgreed() {
                        PLog.i("SendMainFragment1", "clickAcceptDepositRule");
                        showTip("", true, ProgressStyle.MESSAGE.label);
                        HashMap<String, String> params = new HashMap<>();
                        NullSafeOps.safeHashMapPut(params, "accept_deposit_rule", "true");
                        SendRequestUtils.openSelfPost(getContext(), sendCallback, params, result.isVillageBox);
                        fromActivityTab = false;
                    }
                });
            } else {
                // Self-post open or no result: hide the ad, reload the current page with tag as
                // the reason, and try the one-time usage tip.
                if (sendPagerAdapter != null) {
                    sendPagerAdapter.filterCurrentPage(tag);
                    sendPagerAdapter.refreshCurrentPage();
                }
                NullSafeOps.safeSetViewVisibility(adContainer, View.GONE);
                adLayer.setVisibility(View.GONE);
                showUsageTip();
            }
            hideTip();
        }, new HashMap<String, String>());
    }

    /**
     * Writes task counts into tab titles. Each tab info's code is mapped to a page position
     * through the adapter's type index map. A code with no position gives -1, for which getTabAt
     * returns null, so that entry is skipped. A non-empty count appends it in brackets, so count
     * "5" shows the page title followed by "(5)". An empty count restores the plain title.
     */
    public void applyTabBadges(HomeResponse.HomeTab tabData) {
        if (tabData == null || tabData.getTabInfoList() == null) {
            return;
        }
        if (tabLayout == null || sendPagerAdapter == null) {
            return;
        }
        List<HomeResponse.HomeTab.HomeTabInfo> tabInfoList = tabData.getTabInfoList();
        Map<Integer, Integer> pageIndexes = sendPagerAdapter.getTypeIndexMap();
        for (int i = 0; i < NullSafeOps.safeListSize(tabInfoList); i++) {
            int position = -1;
            if (pageIndexes.containsKey(NullSafeOps.safeListGet(tabInfoList, i).getCode())) {
                position = UnboxGuard.unboxInteger((Integer) NullSafeOps.safeMapGet(pageIndexes,
                        NullSafeOps.safeListGet(tabInfoList, i).getCode()));
            }

            TabLayout.Tab t = tabLayout.getTabAt(position);
            if (t != null) {
                if (TextUtils.isEmpty(NullSafeOps.safeListGet(tabInfoList, i).getTaskCnt())) {
                    t.setText(sendPagerAdapter.getPageTitle(position));
                } else {
                    t.setText(sendPagerAdapter.getPageTitle(position) + "("
                            + NullSafeOps.safeListGet(tabInfoList, i).getTaskCnt() + ")");
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Render timing starts at attach, before any view exists, and onDestroy resets it.
        RenderTimer.getInstance().markRenderStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefetches the OCR wallet model early on non-PDA devices when the AB switch is on.
        if (!AppInfo.isPda() && AbTest.isTrue("ab_send_ocr_prefetch_5050", true)) {
            AlmightyOcrManager.preloadWalletModel();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        RenderTimer.getInstance().reset();
    }

    /**
     * Unhiding clears the activity-tab flag and the background mark, re-reads arguments and
     * reloads through onAppear. It asks for the notice unless a tracked dialog is up (with the AB
     * switch on) and starts the ticker if missing. Hiding cancels the ticker and drops it. Because
     * backgrounded is cleared first, this path never requests with it set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PLog.i("SendMainFragment1", "onHiddenChanged: %s", hidden);
        if (!hidden) {
            fromActivityTab = false;
            backgrounded = false;
            handleArguments();
            onAppear();
            if (abDialogShowFix) {
                if (!isAnyDialogShowing("onHiddenChange")) {
                    requestNotice("onHiddenChange", false, false);
                }
            } else {
                requestNotice("onHiddenChange", false, false);
            }
            if (refreshTimer == null) {
                // A 24-hour countdown that ticks every second and restarts itself when it
                // finishes, so secondTick receives 1 each second for as long as the timer lives.
                refreshTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        secondTick.postValue(1);
                    }

                    @Override
                    public void onFinish() {
                        refreshTimer.start();
                    }
                };
                refreshTimer.start();
            }
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop, which cancels the timer and drops it, so each start builds the timer
        // if needed.
        if (refreshTimer == null) {
            refreshTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    secondTick.postValue(1);
                }

                @Override
                public void onFinish() {
                    refreshTimer.start();
                }
            };
        }
        refreshTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);
        if (TextUtils.equals("message_notice_new_msg", message.name)) {
            int taskStatus = message.data.optInt("taskStatus");
            postType = message.data.optString("postType");
            SendReporter.reportPushMsg("new_order", postType);
            // Only taskStatus 1 counts as a new order. Home-delivery messages raise the secondary
            // count and show its text. Other messages raise the primary count but show its text
            // only while no home-delivery count is pending; otherwise the home-delivery text stays
            // and only an exposure is reported. For example, with secondary 2, a return message
            // raises primary to 1 and refreshCountsForTab("HOME_DELIVERY") reports 2.
            if (taskStatus == 1) {
                EventTracker.track("7762158", getHeaders(), null, false);
                if (TextUtils.equals("HOME_DELIVERY", postType)) {
                    CourierSelectionState.getInstance().incrementSecondary();
                    showNewOrderTip("您有" + CourierSelectionState.getInstance().getSecondaryCount() + "条新的上门取件单，可刷新查看",
                            NullSafeOps.safeStringLength(
                                    String.valueOf(CourierSelectionState.getInstance().getSecondaryCount())),
                            "HOME_DELIVERY");
                } else {
                    if (CourierSelectionState.getInstance().getSecondaryCount() == 0) {
                        CourierSelectionState.getInstance().incrementPrimary();
                        showNewOrderTip(
                                "您有" + CourierSelectionState.getInstance().getPrimaryCount() + "条新的退货暂存单，可刷新查看",
                                NullSafeOps.safeStringLength(
                                        String.valueOf(CourierSelectionState.getInstance().getPrimaryCount())),
                                "POST_DELIVERY");
                    } else {
                        CourierSelectionState.getInstance().incrementPrimary();
                        refreshCountsForTab("HOME_DELIVERY");
                    }
                }
            }
        } else if (TextUtils.equals("message_new_ticket", message.name)) {
            SendReporter.reportPushMsg("new_ticket", null);
            requestTicketTip();
        } else if (TextUtils.equals("message_app_info_changed", message.name)) {
            PLog.i("SendMainFragment1", "app info change, refresh page");
            // On account change the adapter reloads; with the AB switch on, the primary count also
            // resets and the bar hides.
            SafeInvoker.acceptIfPresent(sendPagerAdapter, SendPagerAdapter::refreshOnAccountChange);
            if (AbTest.isTrue("ab_refresh_account_change_notification_bar_23700", true)) {
                CourierSelectionState.getInstance().resetPrimary();
                SafeInvoker.acceptIfPresent(noticeBar, view -> hideView(view));
            }
        } else if (TextUtils.equals("app_foreground_changed", message.name)) {
            // optBoolean reads a missing or non-boolean "state" as false, which counts as
            // background. The mark is consumed by the next onResume that finds the fragment not
            // hidden.
            boolean isForeground = UnboxGuard.unboxBoolean((Boolean) ConsumerUtil.CollectionOptional.of(message.data).
                    map(SendMainFragment::parseStateFlag).
                    map(SendMainFragment::normalizeBoolean).
                    get());
            if (!isForeground) {
                PLog.i("SendMainFragment1", "send isBackground");
                backgrounded = true;
            }

        }
    }

    @Override
    public void onResume() {
        // Read before super.onResume so the path with the AB switch off can tell whether the page
        // was already visible.
        boolean isLastVisible = isVisible2();
        PLog.i("SendMainFragment1", "onResume, isLastVisible: %s, onHiddenChange: %s",
                isLastVisible, isHidden());
        super.onResume();
        // The pending appointment flag is copied, then cleared once replayed, and the copy goes to
        // requestNotice and setRefreshFlags. backgrounded is passed along and cleared only when
        // the fragment is not hidden, so a hidden resume keeps it for later.
        boolean pendingAppointRefresh = this.pendingAppointRefresh;
        if (pendingAppointRefresh) {
            if (sendPagerAdapter != null) {
                sendPagerAdapter.requestAppoint(appointType, appointTime, appointCode, "home",
                        "fromDetail");
            }
            this.pendingAppointRefresh = false;
        }
        if (abDialogShowFix) {
            if (!isAnyDialogShowing("onResume1")
                    && !isHidden()) {
                requestNotice("onResume1", pendingAppointRefresh, backgrounded);
            }
        } else {
            if (!isAnyDialogShowing("onResume2")) {
                if (!isLastVisible) {
                    requestNotice("onResume2", pendingAppointRefresh, backgrounded);
                }
            }
        }
        if (!isHidden()) {
            if (sendPagerAdapter != null) {
                sendPagerAdapter.setRefreshFlags(pendingAppointRefresh,
                        backgrounded);
            }
            backgrounded = false;
            // A visible ad means self-post was not open at the last check; refreshing again picks
            // up any change made while away.
            if (adContainer.getVisibility() == View.VISIBLE) {
                onAppear();
            }
        }
        if (getActivity() != null) {
            // ADJUST_NOTHING keeps the window from resizing or panning when a keyboard opens on
            // this page.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Callback adapters for markAlertRead results. Each passes the alert type, a source label and
     * the unboxed read flag to reportAlertRead.
     */
    private static void reportNotifyRead(PopUpInfo popupInfo, Boolean isRead) {
        SendReporter.reportAlertRead(String.valueOf(popupInfo.type), "send_notify_dialog",
                UnboxGuard.unboxBoolean(isRead));
    }

    private static void reportNoticeRead(GuidanceInfo guidance, Boolean isRead) {
        SendReporter.reportAlertRead("" + guidance.getType(), "onNoticeReadReport",
                UnboxGuard.unboxBoolean(isRead));
    }

    /**
     * Same source label as reportNoticeRead; used for type 8 green notices.
     */
    private static void reportGreenNoticeRead(GuidanceInfo guidance, Boolean isRead) {
        SendReporter.reportAlertRead("" + guidance.getType(), "onNoticeReadReport",
                UnboxGuard.unboxBoolean(isRead));
    }

    /**
     * Content-click handler of the green notice; the view argument is ignored.
     */
    private void hideGuide(View v) {
        guideLayout.setVisibility(View.GONE);
    }

    /**
     * normalizeBoolean and parseStateFlag form the map chain that reads "app_foreground_changed"
     * data in onReceive.
     */
    private static Boolean normalizeBoolean(Boolean value) {
        return UnboxGuard.unboxBoolean(value);
    }

    private static Boolean parseStateFlag(JSONObject object) {
        return object.optBoolean("state");
    }

    /**
     * Method-reference target for hiding the notice bar on account change.
     */
    private static void hideView(View v) {
        NullSafeOps.safeSetViewVisibility(v, View.GONE);
    }
}
