/*
 * Runs a station home screen's bottom tab bar. It binds up to five tab views, shows one fragment
 * per tab in a shared container, and reacts to app messages, intents and activity results. The
 * selected tab is kept in currentTabId. Switching hides the previous tab's fragment by its tag,
 * then adds or shows the new one. Fragments come from the static class map or, for any other tag,
 * a web fragment whose URL is the tag itself. The activity tab's tag is a link taken from cached
 * or pushed ext info, so the old fragment is removed when that link changes. onPageHide binds the
 * tab view fields, which the other tab methods dereference without checks, and context is cast to
 * BaseStationActivity throughout.
 */
package com.valdanor.station;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.badge.AppNotificationUtils;
import com.valdanor.station.biztools.image.UploadConfigCache;
import com.valdanor.station.biztools.lego.StationLegoSendTabHelper;
import com.valdanor.station.biztools.entity.TargetResponse;
import com.valdanor.station.biztools.send.RefreshTabNumEntity;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.biztools.utils.DecryptRegexUtil;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.home.HomeFragment;
import com.valdanor.station.login.session.TokenRefresher;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.msg.service.MsgPushHandler;
import com.valdanor.station.personal.PersonalFragment;
import com.valdanor.station.preload.request.CityHomePreloader;
import com.valdanor.station.securesdk.SafeSecureInit;
import com.valdanor.station.secure2.SecureHttpCallUtil;
import com.valdanor.station.send.SendMainFragment;
import com.valdanor.station.send.report.RenderTimer;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.station_packet.PacketListFragment;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.floating.FloatingManager;
import com.valdanor.station.util.PmmReportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CityHomeComponent implements IPageLifecycle {

    /**
     * Maps fixed fragment tags to classes that createFragment instantiates by reflection. Any tag
     * not in this map, such as the activity tab link, becomes a web fragment instead.
     * "SendMainFragment1" is the tag used for the send tab everywhere in this class.
     */
    private static HashMap<String, Class<? extends PDDStationFragment>> tabFragments = new HashMap<String, Class<? extends PDDStationFragment>>() {{
        put("HomeFragment", HomeFragment.class);
        put("PacketListFragment", PacketListFragment.class);
        put("SendMainFragment1", SendMainFragment.class);
        put("PersonalFragment", PersonalFragment.class);
    }};

    /**
     * Static, so it counts foreground transitions across all instances. The event that brings it
     * to 1 skips the token refresh, and every later one triggers it.
     */
    private static int sForeGroundCnt = 0;
    private final String TAG = "Station.CityHomeComponent";
    /**
     * -1 means no tab is selected yet; otherwise it holds a tab view id. hideFragment(-1) resolves
     * no tag and returns at once.
     */
    private int currentTabId = -1;
    private Context context;

    /**
     * Last ext info applied. switchTab derives the activity tab link from it through getTabLink.
     */
    private TargetResponse.ExtInfo extInfo;
    /**
     * Set only when selectTab handles the package tab. onActivityResult forwards results to it
     * only while it is non-null.
     */
    private PacketListFragment packageFragment;
    // 底部菜单
    View homeTab;
    View packetTab;
    View sendTab;
    View personalTab;
    View activityTab;

    /**
     * Tag of the fragment now attached for the activity tab, which is its link URL. hideFragment,
     * removeAllFragments and getPageFragment look it up by this value.
     */
    private String activityTabTag;
    private View fragmentContainer;
    private String sendTabName;
    private TextView sendBadgeView;
    private ImageView sendRedDotView;
    private StationLegoSendTabHelper sendTabHelper = new StationLegoSendTabHelper();

    public CityHomeComponent(Context context) {
        // When the patch proxy reports success, the constructor returns without storing the
        // context, leaving it null.
        if (EfixPatchProxy.invoke2(context, this, 7).isSuccess) {
            return;
        }
        this.context = context;
    }

    /**
     * Prefers the activity tab's own link over md_manager. For example, a tab_activity with
     * link_url "a" gives "a", a null tab_activity gives md_manager, and null ext info gives null,
     * which addOrShowFragment rejects as empty.
     */
    private String getTabLink(TargetResponse.ExtInfo extInfo) {
        if (extInfo != null) {
            return extInfo.tab_activity != null ? extInfo.tab_activity.link_url : extInfo.md_manager;
        }
        return null;
    }

    /**
     * Reads the cached ext info, keeps it for later link lookups, then restyles the activity tab
     * from it.
     */
    private void refreshActivityTab() {
        TargetResponse.ExtInfo extInfo = HomeCacheManager.getExtInfo();
        this.extInfo = extInfo;
        updateActivityTab(extInfo);
    }

    /**
     * Returns a tab's position in the fixed order home, package, activity, send, person, or -1 for
     * an unknown id. Activity (index 2) and send (index 3) also give -1 when that tab is not
     * shown. For example, the send tab id with showSendTab false gives 3, then -1, so a restore
     * falls back to home.
     */
    private int indexOfTab(int tabId, boolean showActivityTab, boolean showSendTab) {
        List<Integer> tabs = new ArrayList<>(5);
        tabs.add(R.id.layout_home_tab);
        tabs.add(R.id.layout_package_tab);
        tabs.add(R.id.layout_activity_tab);
        tabs.add(R.id.layout_send_tab);
        tabs.add(R.id.layout_person_tab);
        int index = tabs.indexOf(tabId);
        if ((!showActivityTab && index == 2) || (!showSendTab && index == 3)) {
            return -1;
        }
        return index;
    }

    private void setupTab(View tabRoot, int iconRes, String name) {
        // Clicks go through onTabClick, which throttles them before switching.
        tabRoot.setOnClickListener(this::onTabClick);
        NullSafeOps.safeSetText((TextView) tabRoot.findViewById(R.id.tv_tab), name);
        ImageView imageView = tabRoot.findViewById(R.id.iv_tab);
        imageView.setImageResource(iconRes);
    }

    /**
     * First removes the old activity fragment when its link changed. If the activity tab is
     * selected, it then shows the fragment for the new link. After that it hides the activity tab
     * and makes it visible again only for a tab_activity (remote icon) or a non-empty md_manager
     * (local drawable). Any exception is logged, not rethrown.
     */
    private void updateActivityTab(TargetResponse.ExtInfo extInfo) {
        try {
            String tabLink = getTabLink(extInfo);
            // Removal happens only when a non-empty tag was shown before and differs from the new
            // link. On the first show activityTabTag is still empty, so this block is skipped.
            if (!TextUtils.isEmpty(activityTabTag) && !TextUtils.equals(activityTabTag, tabLink)) {
                try {
                    PLog.i(TAG, "origin tab: %s, refresh tab: %s", activityTabTag, tabLink);
                    removeFragment(activityTabTag);
                    // When the activity tab is not selected, activityTabTag keeps the removed tag;
                    // switchTab recomputes it from extInfo on the next selection.
                    if (activityTab.getId() == currentTabId) {
                        PLog.i(TAG, "show new tab: %s", tabLink);
                        activityTabTag = tabLink;
                        addOrShowFragment(tabLink);
                    }
                } catch (Exception e) {
                    PLog.e(TAG, Log.getStackTraceString(e));
                }
            }
            activityTab.setOnClickListener(this::onActivityTabClick);
            // Hidden by default. Only the two branches below make it visible, so null ext info, or
            // ext info with neither a tab_activity nor a non-empty md_manager, leaves it gone.
            activityTab.setVisibility(View.GONE);

            final ImageView imageView = activityTab.findViewById(R.id.iv_tab);
            final TextView tv_tab = activityTab.findViewById(R.id.tv_tab);
            ViewGroup.MarginLayoutParams ivLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();

            if (extInfo != null) {
                if (extInfo.tab_activity != null) {
                    activityTab.setVisibility(View.VISIBLE);
                    //活动标签
                    TargetResponse.TabActivity tab_activity = extInfo.tab_activity;
                    // icon_url_v2 wins whenever it is non-empty; otherwise the older icon_url is
                    // loaded.
                    String url = TextUtils.isEmpty(tab_activity.icon_url_v2) ? tab_activity.icon_url : tab_activity.icon_url_v2;
                    ivLayoutParams.bottomMargin = ScreenUtil.dip2px(4);
                    // A server size is used only when both sides are positive; for example, width
                    // 40 and height 20 give dip2px(40) by dip2px(20). Otherwise the height is
                    // fixed at 25dp, and the width either wraps content with adjusted bounds or is
                    // fixed at 61dp, depending on the flag.
                    if (tab_activity.width > 0 && tab_activity.height > 0) {
                        ivLayoutParams.width = ScreenUtil.dip2px(tab_activity.width);
                        ivLayoutParams.height = ScreenUtil.dip2px(tab_activity.height);
                    } else {
                        // tab活动宽高处理
                        if (AbTest.isTrue("ab_fix_tab_ac_width_51800", true)) {
                            imageView.setAdjustViewBounds(true);
                            ivLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            ivLayoutParams.width = ScreenUtil.dip2px(61);
                        }
                        ivLayoutParams.height = ScreenUtil.dip2px(25);
                    }
                    imageView.setLayoutParams(ivLayoutParams);
                    GlideUtils.with(context).load(url).into(imageView);
                    tv_tab.setText(tab_activity.name);
                } else if (!TextUtils.isEmpty(extInfo.md_manager)) {
                    // 门店标签
                    activityTab.setVisibility(View.VISIBLE);
                    // The store variant uses a local selector drawable and a 26dp square icon with
                    // a smaller bottom margin than the activity variant.
                    imageView.setImageResource(R.drawable.selector_md_tab);
                    ivLayoutParams.bottomMargin = ScreenUtil.dip2px(2);
                    ivLayoutParams.width = ScreenUtil.dip2px(26);
                    ivLayoutParams.height = ScreenUtil.dip2px(26);
                    imageView.setLayoutParams(ivLayoutParams);
                    tv_tab.setText("门店");
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Resolves a tab id to its fragment tag and hides that fragment if it exists. For -1,
     * unmatched ids or an empty activity tag, it returns without doing anything. For the send tab
     * it also hides the lego send fragment, which can occupy that tab instead of
     * SendMainFragment1.
     */
    private void hideFragment(int tabId) {
        if (EfixPatchProxy.invoke2(tabId, this, 11).isSuccess) return;
        String tag = null;
        if (tabId == R.id.layout_home_tab) {
            tag = "HomeFragment";
        } else if (tabId == R.id.layout_package_tab) {
            tag = "PacketListFragment";
        } else if (tabId == R.id.layout_send_tab) {
            tag = "SendMainFragment1";
        } else if (tabId == R.id.layout_person_tab) {
            tag = "PersonalFragment";
        } else if (tabId == R.id.layout_activity_tab) {
            tag = activityTabTag;
        }
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        FragmentManager fragmentManager = ((BaseStationActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
        if (oldFragment != null) {
            PLog.e(TAG, "hidePreFragment end: %s", tag);
            fragmentTransaction.hide(oldFragment).commitAllowingStateLoss();
        }
        if (tabId == R.id.layout_send_tab) {
            sendTabHelper.hideSendLegoFragment((BaseStationActivity) context);
        }
    }

    /**
     * Selecting the current tab again does nothing. Order matters here. hideFragment must run
     * while currentTabId still holds the old tab, and updateTabColors reads the new value.
     */
    private void switchTab(int tabId) {
        if (currentTabId == tabId) return;
        // 先隐藏当前tab的fragment再显示新的
        hideFragment(currentTabId);

        currentTabId = tabId;
        updateTabColors();

        // Clears every selection first; each branch below then marks one tab. Package, send and
        // person tabs go to selectTab with fromTab true, so the fragment hidden above is not
        // hidden twice.
        homeTab.setSelected(false);
        packetTab.setSelected(false);
        sendTab.setSelected(false);
        personalTab.setSelected(false);
        activityTab.setSelected(false);
        if (tabId == R.id.layout_home_tab) {
            // 首页
            homeTab.setSelected(true);
            addOrShowFragment("HomeFragment");
        } else if (tabId == R.id.layout_package_tab || tabId == R.id.layout_send_tab || tabId == R.id.layout_person_tab) {
            selectTab("", true, tabId);
        } else if (tabId == R.id.layout_activity_tab) {
            // 广告位
            activityTab.setSelected(true);
            // The link is re-read at click time, so the newest ext info decides which page the
            // activity tab opens.
            activityTabTag = getTabLink(extInfo);
            PLog.i(TAG, "activityTabLink: " + activityTabTag);
            addOrShowFragment(activityTabTag);
        }
        // getPageId returns 0, so every switch applies the fullscreen layout branch of
        // setPageVisibility.
        refreshStatusBar();
    }

    /**
     * Looks up the fragment by tag and creates it if missing. It is added to the container the
     * first time and only shown afterwards. An empty tag is logged and ignored.
     */
    private void addOrShowFragment(String tag) {
        if (TextUtils.isEmpty(tag)) {
            PLog.e(TAG, "add empty tag fragment");
            return;
        }
        FragmentManager fragmentManager = ((BaseStationActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment newFragment = fragmentManager.findFragmentByTag(tag);
        if (newFragment == null) {
            try {
                newFragment = createFragment(tag);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        PLog.i(TAG, "fragment add or show: %s", tag);
        if (!newFragment.isAdded()) {
            fragmentTransaction.add(R.id.fragment_container, newFragment, tag).commitAllowingStateLoss();
        } else {
            fragmentTransaction.show(newFragment).commitAllowingStateLoss();
        }
    }

    /**
     * executePendingTransactions makes the removal take effect before returning. As a result, a
     * caller that re-adds a fragment with the same tag, such as the elder mode switch, gets a
     * fresh instance rather than the removed one.
     */
    private void removeFragment(String tag) {
        PLog.i(TAG, "rm tag: %s", tag);
        if (TextUtils.isEmpty(tag)) return;

        FragmentManager fragmentManager = ((BaseStationActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment removeFragment = fragmentManager.findFragmentByTag(tag);
        if (removeFragment != null) {
            fragmentTransaction.remove(removeFragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            PLog.i(TAG, "rm tag success: %s", tag);
        } else {
            PLog.i(TAG, "rm tag fail because of fragment null: %s", tag);
        }
    }

    /**
     * Removes every tab fragment, including the current activity tag and the lego send fragment.
     * The next switchTab therefore rebuilds them.
     */
    private void removeAllFragments() {
        if (EfixPatchProxy.invoke1(this, 14).isSuccess) return;
        removeFragment("HomeFragment");
        removeFragment("PacketListFragment");
        removeFragment("SendMainFragment1");
        removeFragment(activityTabTag);
        removeFragment("PersonalFragment");
        sendTabHelper.removeSendLegoFragment((BaseStationActivity) context);
    }

    /**
     * A known tag is instantiated through its class's no-arg constructor. Any other tag is treated
     * as a URL and routed to the web fragment with its back button hidden. For example,
     * "PersonalFragment" yields a new PersonalFragment, while an activity link yields a web page
     * for that link.
     */
    private Fragment createFragment(String tag) throws IllegalAccessException, InstantiationException {
        Fragment newFragment;
        Class<? extends PDDStationFragment> fragmentClazz = (Class<? extends PDDStationFragment>) NullSafeOps.safeHashMapGet(tabFragments, tag);
        if (fragmentClazz != null) {
            newFragment = fragmentClazz.newInstance();
        } else {
            // web
            PLog.i(TAG, "create web tab tag = " + tag);
            Bundle bundle = new Bundle();
            bundle.putString("url", tag);
            bundle.putBoolean("isHideBackBtn", true);
            newFragment = (Fragment) Router.build("station_web_fragment").with(bundle).getFragment(context);
        }
        return newFragment;
    }

    /**
     * Selects a tab and passes localData to its fragment under a per-tab argument key. With
     * fromTab true the caller, switchTab, has already hid the previous fragment. With false, as
     * from intents, it is hidden here, unless the send tab is being reselected while its lego
     * fragment is present.
     */
    private void selectTab(String localData, boolean fromTab, int tabId) {
        if (EfixPatchProxy.invoke4(localData, fromTab ? (byte) 1 : (byte) 0, tabId, this, 16).isSuccess) {
            return;
        }
        boolean legoSendTabShowing = false;
        // This is true only when the send tab is already current and a lego send fragment exists.
        // In that case the previous fragment is not hidden before handleSendTab runs.
        if (tabId == R.id.layout_send_tab && tabId == currentTabId && context instanceof BaseStationActivity &&
                StationLegoSendTabHelper.hasSendLegoFragment((BaseStationActivity) context)) {
            legoSendTabShowing = true;
        }
        PLog.i(TAG, "isFromTab: %s, legoSendTabShowing: %s", fromTab, legoSendTabShowing);
        if (!fromTab && !legoSendTabShowing) {
            // 先隐藏当前tab的fragment再显示新的
            hideFragment(currentTabId);
        }
        // Unlike switchTab, there is no early return for the same id, so an intent that reselects
        // the current tab still delivers its new data.
        currentTabId = tabId;
        homeTab.setSelected(homeTab.getId() == tabId);
        packetTab.setSelected(packetTab.getId() == tabId);
        activityTab.setSelected(activityTab.getId() == tabId);
        sendTab.setSelected(sendTab.getId() == tabId);
        personalTab.setSelected(personalTab.getId() == tabId);

        // "-1" remains only when tabId matches none of the five tab views, and no fragment has
        // that tag.
        String fragmentTag = "-1";
        if (tabId == homeTab.getId()) {
            fragmentTag = "HomeFragment";
        }
        if (tabId == packetTab.getId()) {
            fragmentTag = "PacketListFragment";
        }
        if (tabId == activityTab.getId()) {
            fragmentTag = activityTabTag;
        }
        if (tabId == sendTab.getId()) {
            fragmentTag = "SendMainFragment1";
        }
        if (tabId == personalTab.getId()) {
            fragmentTag = "PersonalFragment";
        }

        // When a non-empty lego URL is configured, the helper handles the send tab, and a non-null
        // result ends the method without showing SendMainFragment1. Otherwise control falls
        // through to the native fragment.
        if (tabId == sendTab.getId() && context instanceof BaseStationActivity) {
            StationLegoSendTabHelper.LegoConfig sendLegoConfig = StationLegoSendTabHelper
                    .parseSendLegoConfig(StationLegoSendTabHelper.getSendLegoUrl());
            if (!TextUtils.isEmpty(sendLegoConfig.url)) {
                if (sendTabHelper.handleSendTab((BaseStationActivity) context, localData, R.id.fragment_container, "SendMainFragment1", sendLegoConfig) != null) {
                    return;
                }
            }
        }

        try {
            PLog.i(TAG, "fragment add or show2: %s", fragmentTag);
            if (TextUtils.equals(fragmentTag, "SendMainFragment1")) {
                // The render timer starts before the send fragment is created or shown.
                RenderTimer.getInstance().startRender();
            }
            FragmentManager fragmentManager = ((BaseStationActivity) context).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment newFragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (newFragment == null) {
                try {
                    newFragment = createFragment(fragmentTag);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // Only the package, send and person branches add or show a fragment. The home and
            // activity branches do nothing here, and those tabs are shown through switchTab.
            Bundle bundle = new Bundle();
            if (tabId == homeTab.getId()) {
            } else if (tabId == packetTab.getId()) {
                bundle.putString("msg_go_package_tab_data", localData);
                // Kept in the field so that onActivityResult can forward results to this fragment.
                packageFragment = (PacketListFragment) newFragment;
                packageFragment.setArguments(bundle);
                if (!packageFragment.isAdded()) {
                    // The creation time is recorded only on the first add, and only when APM
                    // reporting is enabled.
                    if (ApmPageUtils.isApmReportEnabled()) {
                        PageTimeRecorderManager.getInstance().recordFragmentCreate(packageFragment, SystemClock.elapsedRealtime());
                    }
                    fragmentTransaction.add(R.id.fragment_container, newFragment, "PacketListFragment").commitAllowingStateLoss();
                } else {
                    fragmentTransaction.show(packageFragment).commitAllowingStateLoss();
                    // When the package tab is reshown from an intent, its list reloads. Plain tab
                    // clicks only show it.
                    if (!fromTab) {
                        packageFragment.reloadFromRoute("");
                    }
                }
            } else if (tabId == activityTab.getId()) {
            } else if (tabId == sendTab.getId()) {
                // The lego fragment is removed before the native send fragment is shown, so only
                // one of them holds the send tab.
                sendTabHelper.removeSendLegoFragment((BaseStationActivity) context);
                bundle.putString("go_send_tab_data", localData);
                // The instanceof check means arguments are set only on a SendMainFragment.
                if (newFragment instanceof SendMainFragment) {
                    SendMainFragment sendFragment = (SendMainFragment) newFragment;
                    sendFragment.setArguments(bundle);
                }
                if (!newFragment.isAdded()) {
                    fragmentTransaction.add(R.id.fragment_container, newFragment, fragmentTag).commitAllowingStateLoss();
                } else {
                    fragmentTransaction.show(newFragment).commitAllowingStateLoss();
                }
            } else if (tabId == personalTab.getId()) {
                bundle.putString("go_personal_tab_data", localData);
                PersonalFragment personalFragment = (PersonalFragment) newFragment;
                personalFragment.setArguments(bundle);
                if (!personalFragment.isAdded()) {
                    if (ApmPageUtils.isApmReportEnabled()) {
                        PageTimeRecorderManager.getInstance().recordFragmentCreate(personalFragment, SystemClock.elapsedRealtime());
                    }
                    fragmentTransaction.add(R.id.fragment_container, newFragment, fragmentTag).commitAllowingStateLoss();
                } else {
                    fragmentTransaction.show(personalFragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Resets all five labels to grey, then colours the label under currentTabId red. The tab is
     * found by id in the activity, and any exception, such as a missing view, is logged.
     */
    private void updateTabColors() {
        try {
            final TextView tab_home_label = homeTab.findViewById(R.id.tv_tab);
            tab_home_label.setTextColor(ColorParser.parseColor("#58595B"));

            final TextView tab_package_label = packetTab.findViewById(R.id.tv_tab);
            tab_package_label.setTextColor(ColorParser.parseColor("#58595B"));

            final TextView tab_send_label = sendTab.findViewById(R.id.tv_tab);
            tab_send_label.setTextColor(ColorParser.parseColor("#58595B"));

            final TextView tab_person_label = personalTab.findViewById(R.id.tv_tab);
            tab_person_label.setTextColor(ColorParser.parseColor("#58595B"));

            final TextView tab_activity_label = activityTab.findViewById(R.id.tv_tab);
            tab_activity_label.setTextColor(ColorParser.parseColor("#58595B"));

            final View curActiveTabRoot = ((BaseStationActivity) context).findViewById(currentTabId);
            final TextView cur_tab_label = curActiveTabRoot.findViewById(R.id.tv_tab);
            cur_tab_label.setTextColor(ColorParser.parseColor("#E53B43"));
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Ignored when the context is no longer valid. Otherwise it stores the ext info and restyles
     * the activity tab. It shows the send tab only for a non-empty name (8 is GONE, 0 is VISIBLE).
     * It hides both send badges before re-applying a red dot, so stale badges never survive a
     * refresh.
     */
    private void onTabRefresh(String sendName, RefreshTabNumEntity.TabRedPoint redDot, TargetResponse.ExtInfo extInfo) {
        if (!ActivityUtil.isContextValid(context)) {
            Logger.i(TAG, "onTabRefresh context invalid");
            return;
        }
        this.extInfo = extInfo;
        PLog.i(TAG, "onTabRefresh " + getTabLink(this.extInfo) + ", showSendTab:" +
                ", sendTabName:" + sendName);

        updateActivityTab(this.extInfo);
        NullSafeOps.safeSetVisibility(sendTab, TextUtils.isEmpty(sendName) ? 8 : 0);
        if (!TextUtils.isEmpty(sendName)) {
            NullSafeOps.safeSetText(((TextView) sendTab.findViewById(R.id.tv_tab)), sendName);
        }
        sendBadgeView.setVisibility(View.GONE);
        NullSafeOps.safeSetImageVisibility(sendRedDotView, View.GONE);

        if (redDot != null) {
            updateRedDot(redDot);
        }
    }

    /**
     * An icon tip takes precedence over a numeric badge. For example, with no tipsRedDot, show
     * true and redPoint 5, the badge reads "5"; with show false it is hidden. A valid icon hides
     * the number badge.
     */
    private void updateRedDot(RefreshTabNumEntity.TabRedPoint redDot) {
        RefreshTabNumEntity.TipRedDot tipsRedDot = redDot.tipsRedDot;
        if (tipsRedDot != null) {
            boolean validDot = tipsRedDot.valid();
            NullSafeOps.safeSetImageVisibility(sendRedDotView, validDot ? View.VISIBLE : View.GONE);
            if (validDot) {
                GlideUtils.with(context).load(tipsRedDot.icon_url).into(sendRedDotView);
                sendBadgeView.setVisibility(View.GONE);
            }
        } else if (redDot.show) {
            updateBadge(redDot.redPoint);
        } else {
            sendBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * For example, 150 shows "99+", 7 shows "7", and 0 or less hides the badge. Showing a number
     * hides the icon dot, so the two never appear together.
     */
    private void updateBadge(int badgeNum) {
        if (badgeNum <= 0) {
            sendBadgeView.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetImageVisibility(sendRedDotView, View.GONE);
            sendBadgeView.setVisibility(View.VISIBLE);
            if (badgeNum > 99) {
                NullSafeOps.safeSetText(sendBadgeView, "99+");
            } else {
                NullSafeOps.safeSetText(sendBadgeView, badgeNum + "");
            }
        }
    }

    /**
     * Applies the window flags for this page's id, then asks the activity for a dark status bar
     * icon style.
     */
    private void refreshStatusBar() {
        setPageVisibility(getPageId());
        if (context instanceof BaseStationActivity) {
            ((BaseStationActivity) context).setLightStatusBar(false);
        }
    }

    /**
     * Throttled like the other tabs; the activity tab only uses a separate listener.
     */
    private void onActivityTabClick(View view) {
        if (ClickThrottle.isThrottled()) return;
        switchTab(view.getId());
    }

    private void onTabClick(View view) {
        if (ClickThrottle.isThrottled()) return;
        switchTab(view.getId());
    }

    @Override
    public void onMessage(JsonMessage message) {
        PLog.i(TAG, "onReceive message: " + message.name);
        // Dispatches on the message name; unknown names fall through to the empty default.
        switch (message.name) {
            case "post_switch_elder_mode":
                // Elder mode swap: every fragment is removed, and currentTabId is reset to -1 so
                // that switchTab does not stop early on the same id. The previous tab is then
                // rebuilt, or home if none was selected, and the home data is preloaded.
                removeAllFragments();
                int oldId = currentTabId;
                currentTabId = -1;
                switchTab(oldId == -1 ? R.id.layout_home_tab : oldId);
                CityHomePreloader cp = new CityHomePreloader();
                cp.preload();
                break;
            case "app_foreground_changed":
                // Reads the "state" flag from the message data through parseState and
                // unboxBoolean; a missing key counts as false.
                boolean isForeground = UnboxGuard.unboxBoolean((Boolean) ConsumerUtil.CollectionOptional.of(message.data)
                        .map(CityHomeComponent::parseState)
                        .map(CityHomeComponent::unboxBoolean)
                        .get());
                PLog.i(TAG, "isForeground: " + isForeground + ", sForeGroundCnt: " + sForeGroundCnt);
                if (isForeground) {
                    // Pre-increment: the first foreground event makes the count 1 and skips the
                    // refresh, and the second makes it 2 and refreshes the token if it has
                    // expired.
                    if (++sForeGroundCnt != 1) {
                        TokenRefresher.refreshTokenIfExpired();
                    }
                }
                break;
            case "message_login_status_changed":
                // Secure init is ensured before the meta info request below, which goes through
                // the secure HTTP helper.
                if (!SafeSecureInit.isInitialized()) {
                    SafeSecureInit.ensureInit("city_login_change");
                }

                // The send entry meta request runs on an IO thread so the message handler does not
                // block.
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "MainActivity#onReceive", () ->
                        resetSendEntry());

                boolean login = message.data.optBoolean("login");
                // The cached ext info is cleared on any login change. The activity fragment is
                // removed only on logout, while activityTabTag keeps its value.
                HomeCacheManager.clearExtInfo();
                if (!login) {
                    removeFragment(activityTabTag);
                }
                break;
            case "home_page_tab_refresh":
                // ext_info must be an ExtInfo object placed in the JSON data. Anything else leaves
                // it null, and the whole message is ignored.
                Object jsonObj = message.data.opt("ext_info");
                TargetResponse.ExtInfo extInfo = null;
                if (jsonObj instanceof TargetResponse.ExtInfo) {
                    extInfo = (TargetResponse.ExtInfo) jsonObj;
                }
                if (extInfo != null) {
                    final String sendName = message.data.optString("send_tab_name");
                    // send_tab_dot arrives as a JSON string and is parsed into a TabRedPoint.
                    RefreshTabNumEntity.TabRedPoint redDot = JSONFormatUtils.fromJson(
                            message.data.optString("send_tab_dot"),
                            RefreshTabNumEntity.TabRedPoint.class);
                    onTabRefresh(sendName, redDot, extInfo);
                    TargetResponse.ExtInfo tabInfo = extInfo;
                    // The UI is updated first on the calling thread; the cache is then written on
                    // an IO thread for later reads by refreshActivityTab, onPageHide and
                    // onPageSaveState.
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "MainActivity#onReceive2", new Runnable() {
                        @Override
                        public void run() {
                            HomeCacheManager.saveExtInfo(tabInfo);
                            HomeCacheManager.saveSendTabName(sendName);
                        }
                    });
                }
                break;
            case "message_notice_new_msg":
                // The tab count refresh waits until startup is idle, so a new message during
                // startup does not add a request then.
                StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
                    @Override
                    public void onComplete(boolean b) {
                        PLog.i(TAG, "refreshTabNum onStartupIdle: " + b);
                        onPageRefresh();
                    }
                });
                break;
            default:
        }
    }

    /**
     * optBoolean gives false when "state" is missing or is not a boolean.
     */
    private static Boolean parseState(JSONObject data) {
        return data.optBoolean("state");
    }

    private static Boolean unboxBoolean(Boolean value) {
        return UnboxGuard.unboxBoolean(value);
    }

    /**
     * Asks the secure HTTP helper for meta info using this screen's context.
     */
    private void resetSendEntry() {
        SecureHttpCallUtil.requestMetaInfo(context, 4);
    }

    @Override
    public void onPageShow() {
        AppStartMonitor.getInstance().recordPointNow("main_activity_resume");

        DecryptRegexUtil.initOnIdle();

        // Deferred to startup idle. Push messages are consumed and the upload config cache is
        // cleared only for a logged-in account.
        StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean success) {
                // When the patch proxy reports success, the callback skips its own body.
                if (EfixPatchProxy.invoke2(success ? (byte) 1 : (byte) 0, this, 6).isSuccess) {
                    return;
                }
                PLog.i(TAG, "onResume onStartupIdle:" + success);
                boolean isLogin = AppSession.getInstance().getAccount().isLogin();
                if (isLogin) {
                    MsgPushHandler.consumePushMsgs();
                    UploadConfigCache.clear();
                }
            }
        });
    }

    @Override
    public int getPageId() {
        // 0 selects the fullscreen layout branch of setPageVisibility and is also passed there as
        // the status bar colour, which as an ARGB int is fully transparent.
        return 0;
    }

    @Override
    public int getPageType() {
        // A fixed page type; nothing in this class reads it.
        return 256;
    }

    @Override
    public void onPageCreate(Bundle savedInstanceState) {
        // Writes the current tab id into the given bundle under CURRENT_TAB_ID, the key that
        // onPageSaveState reads back. A null bundle is skipped.
        if (savedInstanceState != null) {
            savedInstanceState.putInt("CURRENT_TAB_ID", currentTabId);
        }
    }

    /**
     * Records startup points, restores the saved tab when a bundle is given, and schedules
     * floating view init and a low memory report for logged-in users once startup is idle.
     */
    @Override
    public void onPageSaveState(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");

        AppStartMonitor.getInstance().recordPointNow("main_activity_create");
        AppStartMonitor.getInstance().postPoint("main_activity_visible", (Activity) context);

        if (savedInstanceState != null) {
            int savedTabId = savedInstanceState.getInt("CURRENT_TAB_ID", -1);
            TargetResponse.ExtInfo extInfo = HomeCacheManager.getExtInfo();
            // The saved tab is restored only if its slot is still shown according to cached data.
            // For example, a saved activity tab with an empty cached link gets index -1 and
            // becomes the home tab.
            int idx = indexOfTab(savedTabId, !TextUtils.isEmpty(getTabLink(extInfo)),
                    !TextUtils.isEmpty(HomeCacheManager.getSendTabName()));
            Logger.i(TAG, "tab index:" + idx);
            savedTabId = idx == -1 ? R.id.layout_home_tab : savedTabId;
            switchTab(savedTabId);
        }

        StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean success) {
                PLog.i(TAG, "onCreate onStartupIdle:" + success);
                boolean isLogin = AppSession.getInstance().getAccount().isLogin();
                if (isLogin) {
                    FloatingManager.getInstance().init(context);
                    PmmReportUtil.reportLowMemory();
                }
            }
        });

    }


    @Override
    public int getWindowFlags(Activity activity) {
        View layout = HomeCacheManager.getCachedView(activity, "activity_main");
        if (layout != null) {
            PLog.i(TAG, "setLayoutId hit preload layout");
            AppStartMonitor.getInstance().addExtra("is_hit_activity_layout_preload", "1");
            activity.setContentView(layout);
            return 0;
        } else {
            return R.layout.activity_main;
        }
    }

    @Override
    public void onPageHide() {
        fragmentContainer = ((BaseStationActivity) context).findViewById(R.id.fragment_container);
        homeTab = ((BaseStationActivity) context).findViewById(R.id.layout_home_tab);
        packetTab = ((BaseStationActivity) context).findViewById(R.id.layout_package_tab);
        sendTab = ((BaseStationActivity) context).findViewById(R.id.layout_send_tab);
        sendBadgeView = sendTab.findViewById(R.id.tv_tab_send_num);
        sendRedDotView = sendTab.findViewById(R.id.iv_tab_send_red_dot);
        personalTab = ((BaseStationActivity) context).findViewById(R.id.layout_person_tab);
        activityTab = ((BaseStationActivity) context).findViewById(R.id.layout_activity_tab);
        //底部tab
        setupTab(homeTab, R.drawable.selector_home_tab2, "首页");
        setupTab(packetTab, R.drawable.selector_packet_tab2, "包裹");
        setupTab(sendTab, R.drawable.selector_send_tab2, "退货暂存");
        setupTab(personalTab, R.drawable.selector_person_tab2, "我的");
        //刷新activityTab
        refreshActivityTab();
        //退货位置处理
        sendTabName = HomeCacheManager.getSendTabName();
        if (TextUtils.isEmpty(sendTabName)) {
            NullSafeOps.safeSetVisibility(sendTab, View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(sendTab, View.VISIBLE);
            NullSafeOps.safeSetText((TextView) sendTab.findViewById(R.id.tv_tab), sendTabName);
        }
        // On a fresh instance currentTabId is -1, so this switch always runs in full.
        switchTab(homeTab.getId());

        List<String> list = Arrays.asList(new String[]{"post_switch_elder_mode"});
        ((BaseStationActivity) context).subscribeMessages(list);
    }

    @Override
    public void onPageDestroy() {
        // The permission check runs only on PDA devices.
        if (AppInfo.isPda()) {
            new HomePermissionManager((Activity) context).checkPermissions();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Each flag is checked on its own, in order. If one intent carries several flags, each tab
        // is selected in turn and the last one stays selected.
        if (intent != null) {
            boolean isFromMsg = intent.getBooleanExtra("msg_go_package_tab", false);
            if (isFromMsg) {
                String localData = intent.getStringExtra("msg_go_package_tab_data");
                selectTab(localData, false, R.id.layout_package_tab);
            }
            boolean isFromLogin = intent.getBooleanExtra("login_go_home_tab", false);
            if (isFromLogin) {
                switchTab(R.id.layout_home_tab);
            }
            boolean isFromSendTab = intent.getBooleanExtra("go_send_tab", false);
            if (isFromSendTab) {
                String localData = intent.getStringExtra("go_send_tab_data");
                selectTab(localData, false, R.id.layout_send_tab);
            }
            boolean isFromPersonalTab = intent.getBooleanExtra("go_personal_tab", false);
            if (isFromPersonalTab) {
                String localData = intent.getStringExtra("go_personal_tab_data");
                selectTab(localData, false, R.id.layout_person_tab);
            }
        }
    }

    @Override
    public void onPageResume() {
        // 暂停播放
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().stopPlayback();
        } else {
            StationAudioPlayer.getInstance().release();
        }

        ((BaseStationActivity) context).unsubscribeMessages(Arrays.asList(new String[]{"post_switch_elder_mode"}));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With result code 200 and data present, the package tab receives the returned package id
        // with status 0.
        if (resultCode == 200 && packageFragment != null && data != null) {
            String packageRecordId = data.getStringExtra("package_detail_package_id");
            packageFragment.onStatus(packageRecordId, 0);
        }
        // The package tab opens the scan page from this activity (request code 2000), so its code
        // comes back here and is handed on to the tab.
        if (requestCode == 2000 && packageFragment != null) {
            packageFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setPageState(int position, boolean o) {
        // Only position 1 is handled, toggling the send tab's icon dot; other positions do
        // nothing.
        switch (position) {
            case 1:
                NullSafeOps.safeSetImageVisibility(sendRedDotView, o ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onPageRefresh() {
        // Queries tab tips asynchronously. The app badge is set from appTotal, and a null tipMap
        // stops there. Otherwise the tip map goes to HomeFragment if present, and each non-null
        // entry with scene "home_tab_self_post" is applied to the send tab's red dot.
        SendRequestUtils.queryTabTip(new ValueConsumer() {
            @Override
            public void accept(Object o) {
                handleTabNum((RefreshTabNumEntity.TabNumResult) o);
            }

            public void handleTabNum(RefreshTabNumEntity.TabNumResult result) {
                AppNotificationUtils.refreshBadge(result.appTotal, context);
                RefreshTabNumEntity.TabNumResult.TabTipMap tipMap = result.tipMap;
                if (tipMap == null) {
                    return;
                }

                Fragment homeFragment = ((BaseStationActivity) context).getSupportFragmentManager().findFragmentByTag("HomeFragment");
                if (homeFragment instanceof HomeFragment) {
                    ((HomeFragment)homeFragment).onTabNumRefresh(tipMap);
                }
                List<RefreshTabNumEntity.TabRedPoint> homeBar = tipMap.homeBar;
                if (homeBar != null) {
                    RefreshTabNumEntity.TabRedPoint tab;
                    Iterator<RefreshTabNumEntity.TabRedPoint> iterator = NullSafeOps.safeListIterator(homeBar);
                    while (iterator.hasNext()) {
                        tab = iterator.next();
                        if (tab != null && TextUtils.equals(tab.scene, "home_tab_self_post")) {
                            updateRedDot(tab);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setPageTheme(int position) {
        // A positive position is used as the badge count, so it is capped at "99+" by updateBadge;
        // zero or less hides the badge.
        if (position > 0) {
            updateBadge(position);
        } else {
            sendBadgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPageVisibility(int pageId) {
        // Clears translucent status and draws the bar background itself. Page id 0 lays content
        // out fullscreen and stable; any other id uses light status bar icons on M and later. The
        // page id is also used as the status bar colour.
        Window window = ((BaseStationActivity) context).getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (pageId == 0) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        window.setStatusBarColor(pageId);
    }

    @Override
    public Fragment getPageFragment() {
        // Returns the fragment found by the current activity tab tag.
        return ((BaseStationActivity) context).getSupportFragmentManager().findFragmentByTag(activityTabTag);
    }
}
