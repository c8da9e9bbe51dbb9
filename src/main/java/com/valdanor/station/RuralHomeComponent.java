/*
 * Runs a home page with four bottom tabs that share one fragment container: it looks up the tab
 * views, shows only the tabs named by the bottom module list, and swaps fragments when a tab is
 * chosen, falling back to the home tab if a fragment cannot be made. onPageHide does the view
 * lookup and binding, onPageSaveState picks the first tab, and onNewIntent and tab clicks switch
 * tabs later. currentTabId is read to hide the previous fragment and to skip repeat selections,
 * and showTabImpl dereferences the tab views, so the lookup must happen before any tab is shown.
 * Bus messages and onPageRefresh fetch badge data for the send tab, shown as an icon dot or a
 * count.
 */
package com.valdanor.station;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.image.ImageUploader;
import com.valdanor.station.biztools.image.UploadConfigCache;
import com.valdanor.station.biztools.lego.StationLegoSendTabHelper;
import com.valdanor.station.biztools.entity.RuralHomeData;
import com.valdanor.station.biztools.send.RuralTabDotEntity;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.biztools.utils.DecryptRegexUtil;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.login.session.TokenRefresher;
import com.valdanor.station.rural.home.BottomTabManager;
import com.valdanor.station.secure2.SecureHttpCallUtil;
import com.valdanor.station.securesdk.SafeSecureInit;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RuralHomeComponent implements IPageLifecycle {
    private static final String TAG = "Station.RuralHomeComponent";
    /**
     * Tag of the last fragment addFragment tried to show; it is set before creation, so after a
     * failure it names the failed tab and appears in the fallback report.
     */
    private String currentTag;
    /**
     * Stays -1 until a tab is shown; hidePreFragment finds no tag for -1 and returns, so the first
     * switch hides nothing.
     */
    private int currentTabId = -1;
    private View fragmentContainer, homeTab, mineTab, sendTab, dataTab;
    private TextView sendBadgeText;
    private ImageView sendRedDot;
    /**
     * Static, so the count of foreground events is shared by every instance for the life of the
     * process.
     */
    private static int foregroundCount;
    private Context context;
    private StationLegoSendTabHelper sendTabHelper = new StationLegoSendTabHelper();

    public RuralHomeComponent(Context context) {
        this.context = context;
    }

    /**
     * optBoolean yields false when "state" is missing or not a boolean.
     */
    private static Boolean parseStateFlag(JSONObject object) {
        return object.optBoolean("state");
    }

    @Override
    public void onMessage(JsonMessage message) {
        PLog.i(TAG, "onReceive message: " + message.name);
        switch (message.name) {
            case "message_login_status_changed":
                // Ensures the secure SDK is initialised before the login-triggered request; the
                // experiment flag defaults to on.
                if (AbTest.isTrue("ab_pro_secure_init_exp_51500", true)
                        && !SafeSecureInit.isInitialized()) {
                    SafeSecureInit.ensureInit("rural_login_change");
                }
                // The metadata request runs on the IO pool rather than on the thread delivering
                // the message.
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "RuralMainActivity#" + "onReceive", this::preloadData);
                break;
            case "app_foreground_changed":
                // update foreground status
                boolean isForeground = UnboxGuard.unboxBoolean((Boolean) ConsumerUtil.CollectionOptional.of(message.data)
                        .map(RuralHomeComponent::parseStateFlag)
                        .map(RuralHomeComponent::nullSafeBoolean)
                        .get());

                PLog.i(TAG, "isForeground: " + isForeground + ", sForeGroundCnt: " + foregroundCount);
                // The pre-increment happens only for foreground events because && stops early
                // otherwise; the first foreground event makes the count 1 and is skipped, so token
                // refreshes start from the second one (count 2, 3, ...).
                if (isForeground && ++foregroundCount != 1) {
                    TokenRefresher.refreshTokenIfExpired();
                }
                break;
            case "message_notice_new_msg": {
                // Badge data is fetched again, but only after startup reaches idle.
                refreshTabNumOnIdle();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each time the page shows, cached upload settings and image tags are dropped so they are read
     * fresh.
     */
    @Override
    public void onPageShow() {
        AppStartMonitor.getInstance().recordPointNow("main_activity_resume");
        DecryptRegexUtil.initOnIdle();
        UploadConfigCache.clear();
        ImageUploader.clearTagCache();
    }

    /**
     * Stores the current tab id under "current_tab_id" for onPageSaveState to restore; if no tab
     * has been shown yet, the stored value is -1.
     */
    @Override
    public void onPageCreate(Bundle bundle) {
        if (bundle != null) {
            bundle.putInt("current_tab_id", currentTabId);
        }
    }

    @Override
    public void onPageSaveState(Bundle savedInstanceState) {
        AppStartMonitor.getInstance().recordPointNow("main_activity_create");
        AppStartMonitor.getInstance().postPoint("main_activity_visible", (Activity) context);
        // A bundle without the key yields 0, which matches no tab, so showTabImpl fails and
        // showTabOrFallback reports it and opens the home tab.
        if (savedInstanceState != null) {
            showTab(savedInstanceState.getInt("current_tab_id"));
        } else {
            showTab(R.id.homeTab);
        }
    }

    /**
     * Returns the layout to inflate, unless a pre-inflated view is cached; in that case it
     * installs that view itself and returns 0 instead of a layout id.
     */
    @Override
    public int getWindowFlags(Activity activity) {
        View previewInflateView = HomeCacheManager.getCachedView(context, "rural_activity_main");
        if (previewInflateView != null){
            PLog.i(TAG,"setLayoutId hit preload layout");
            activity.setContentView(previewInflateView);
            AppStartMonitor.getInstance().putExtra("is_hit_activity_layout_preload","1");
            return 0;
        }
        return R.layout.rural_activity_main;
    }

    /**
     * Returns 0, which updateStatusBar passes to setPageVisibility, where 0 selects a full-screen
     * layout with a transparent status bar.
     */
    @Override
    public int getPageId() {
        return 0;
    }

    /**
     * Binds the tab views from the activity layout; every later tab switch and badge update uses
     * these fields, and the send tab's badge text and dot are looked up inside it, so the send tab
     * view must exist in the layout.
     */
    @Override
    public void onPageHide() {
        fragmentContainer = ((BaseStationActivity) context).findViewById(R.id.fragmentContainer);
        homeTab = ((BaseStationActivity) context).findViewById(R.id.homeTab);
        mineTab = ((BaseStationActivity) context).findViewById(R.id.mineTab);
        dataTab = ((BaseStationActivity) context).findViewById(R.id.dataTab);
        sendTab = ((BaseStationActivity) context).findViewById(R.id.sendTab);
        sendBadgeText = sendTab.findViewById(R.id.tv_tab_num);
        sendRedDot = sendTab.findViewById(R.id.tip_dot);

        List<RuralHomeData.BottomModule> bottomModules = BottomTabManager.getInstance().getBottomModules();
        // A null or empty configured list falls back to the default modules, so the tab bar is not
        // left empty.
        if (bottomModules != null && NullSafeOps.safeListSize(bottomModules) != 0) {
            showBottomModules(bottomModules);
        } else {
            showBottomModules(BottomTabManager.getInstance().getDefaultBottomModules());
        }

        // Later module updates from BottomTabManager rebuild the tab bar through the same method,
        // until onPageResume clears the listener.
        BottomTabManager.getInstance().setRefreshListener(this::showBottomModules);

        refreshTabNumOnIdle();
    }

    @Override
    public void onPageDestroy() {
        // Only where AppInfo.isPda() is true does it build a permission manager for the activity
        // and check permissions.
        if (AppInfo.isPda()) {
            new HomePermissionManager((Activity)context).checkPermissions();
        }
    }

    /**
     * Defers onPageRefresh until startup idle; the callback's flag is only logged, so the refresh
     * runs either way.
     */
    private void refreshTabNumOnIdle() {
        StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean b) {
                PLog.i(TAG, "refreshTabNumIdle onStartupIdle: " + b);
                onPageRefresh();
            }
        });
    }

    /**
     * An empty list returns at once and leaves the current tabs as they are. Otherwise all four
     * tabs are hidden first and each module with a known scene makes its tab visible again, so
     * tabs absent from the list stay hidden; if a scene appears twice, the same view is bound
     * twice and the later description wins.
     */
    private void showBottomModules(List<RuralHomeData.BottomModule> module) {
        if (module != null && NullSafeOps.safeListSize(module) == 0) {
            return;
        }

        NullSafeOps.safeSetViewVisibility(homeTab, View.GONE);
        NullSafeOps.safeSetViewVisibility(sendTab, View.GONE);
        NullSafeOps.safeSetViewVisibility(mineTab, View.GONE);
        NullSafeOps.safeSetViewVisibility(dataTab, View.GONE);

        Iterator<RuralHomeData.BottomModule> iterator = NullSafeOps.safeListIterator(module);
        while (iterator.hasNext()) {
            RuralHomeData.BottomModule homeBottomItem = iterator.next();
            if (homeBottomItem == null) {
                continue;
            }

            HomeTab homeTab = createTabItem(homeBottomItem);
            if (homeTab != null) {
                bindTabItem(homeTab);
            }
        }
    }

    /**
     * Maps a module scene to one of the four tab views and its icon selector and makes that view
     * visible; a null or unknown scene returns null, leaving the tab hidden and unbound.
     */
    private HomeTab createTabItem(RuralHomeData.BottomModule item) {
        if (item.scene == null) {
            PLog.e(TAG, "null");
            return null;
        }
        
        if (TextUtils.equals(item.scene, "frontPage")) {
            NullSafeOps.safeSetViewVisibility(homeTab, View.VISIBLE);
            return new HomeTab(homeTab, R.drawable.selector_home_tab, item.desc);
        } else if (TextUtils.equals(item.scene, "sendPackage")) {
            NullSafeOps.safeSetViewVisibility(sendTab, View.VISIBLE);
            return new HomeTab(sendTab, R.drawable.selector_send_tab, item.desc);
        } else if (TextUtils.equals(item.scene, "mine")) {
            NullSafeOps.safeSetViewVisibility(mineTab, View.VISIBLE);
            return new HomeTab(mineTab, R.drawable.selector_person_tab, item.desc);
        } else if (TextUtils.equals(item.scene, "data")) {
            NullSafeOps.safeSetViewVisibility(dataTab, View.VISIBLE);
            return new HomeTab(dataTab, R.drawable.selector_data_tab, item.desc);
        } else {
            PLog.w(TAG, "Unknown scene: " + item.scene);
            return null;
        }
    }

    /**
     * The click handler uses the view's own id as the tab id, which is why only views found by the
     * four tab ids are bound here.
     */
    private void bindTabItem(HomeTab homeTab) {
        homeTab.view.setOnClickListener(this::onTabClick);
        NullSafeOps.safeSetText((TextView) homeTab.view.findViewById(R.id.tabDesc), homeTab.desc);
        ((ImageView) homeTab.view.findViewById(R.id.tabIcon)).setImageResource(homeTab.iconRes);
    }

    /**
     * Takes the previously selected tab id and hides that tab's fragment, found by its tag, in a
     * separate transaction; ids with no tag, such as the initial -1, do nothing.
     */
    private void hidePreFragment(int id) {
        String tag = null;
        if (id == R.id.homeTab) {
            tag = "frontPage";
        } else if (id == R.id.mineTab) {
            tag = "mine";
        } else if (id == R.id.sendTab) {
            tag = "sendPackage";
        } else if (id == R.id.dataTab) {
            tag = "data";
        }
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        FragmentManager manager = ((BaseStationActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment frontPage = manager.findFragmentByTag(tag);
        if (frontPage != null) {
            PLog.e(TAG, "hidePreFragment end");
            transaction.hide(frontPage).commitAllowingStateLoss();
        }
        // The send tab may be served by a lego fragment that is not registered under the
        // "sendPackage" tag, so that one is hidden through the helper as well.
        if (id == R.id.sendTab){
            sendTabHelper.hideSendLegoFragment((BaseStationActivity)context);
        }
    }

    /**
     * Selecting the tab that is already current is ignored; showTabOrFallback skips this check.
     */
    private void showTab(int id) {
        if (currentTabId == id) {
            return;
        }

        showTabOrFallback(id, "", "");
    }

    /**
     * If the requested tab yields no fragment, a handled exception naming currentTag is reported
     * and the home tab is shown; a failure of the home tab itself is not retried.
     */
    private void showTabOrFallback(int id, String key, String value) {
        if (!showTabImpl(id, key, value)) {
            CrashPlugin.getInstance().reportHandled(new IllegalArgumentException("showTabImpl error at tab " + currentTag));
            showTabImpl(R.id.homeTab, "", "");
        }
    }

    /**
     * Returns false when no fragment could be shown, including for ids that match none of the four
     * tabs; for example, showTabImpl(0) hides the previous fragment, sets currentTabId to 0,
     * clears every selection and returns false.
     */
    private boolean showTabImpl(int id, String key, String value) {
        boolean showRet = true;
        boolean legoSendTabShowing = false;
        // When the send tab is reselected while its lego fragment exists, the previous fragment is
        // left unhidden, because it is the lego fragment about to be reused.
        if (id == R.id.sendTab) {
            if (id == currentTabId && context instanceof BaseStationActivity
                    && StationLegoSendTabHelper.hasSendLegoFragment((BaseStationActivity) context)) {
                legoSendTabShowing = true;
            }
        }
        PLog.i(TAG, "legoSendTabShowing: %s", legoSendTabShowing);
        if (!legoSendTabShowing) {
            hidePreFragment(currentTabId);
        }
        // Set before the fragment is built, so a failed switch still records the requested id, and
        // the next hidePreFragment uses it.
        currentTabId = id;

        homeTab.setSelected(false);
        mineTab.setSelected(false);
        sendTab.setSelected(false);
        dataTab.setSelected(false);

        Fragment target = null;

        if (id == R.id.homeTab) {
            homeTab.setSelected(true);
            target = addFragment("frontPage", key, value);
        } else if (id == R.id.mineTab) {
            mineTab.setSelected(true);
            target = addFragment("mine", key, value);
        } else if (id == R.id.sendTab) {
            sendTab.setSelected(true);
            target = getSendFragment(key, value);
        } else if (id == R.id.dataTab) {
            dataTab.setSelected(true);
            target = addFragment("data", key, value);
        }

        // The status bar is reapplied on every switch, failed ones included.
        updateStatusBar();

        if (target == null) {
            showRet = false;
        }
        return showRet;
    }

    /**
     * Prefers a lego fragment when the configured URL parses to a non-empty url and the helper
     * returns a fragment; otherwise any existing lego fragment is removed and the ordinary
     * "sendPackage" fragment is shown.
     */
    private Fragment getSendFragment(String key, String value) {
        if (context instanceof BaseStationActivity) {
            BaseStationActivity activity = (BaseStationActivity) context;
            String legoUrl = StationLegoSendTabHelper.getSendLegoUrl();
            StationLegoSendTabHelper.LegoConfig config = StationLegoSendTabHelper.parseSendLegoConfig(legoUrl);
            if (!TextUtils.isEmpty(config.url)) {
                Fragment fragment = sendTabHelper.handleSendTab(activity, value, R.id.fragmentContainer, "sendPackage", config);
                if (fragment != null) {
                    return fragment;
                }
            }
            sendTabHelper.removeSendLegoFragment(activity);
        }
        return addFragment("sendPackage", key, value);
    }

    /**
     * Reuses the fragment registered under the tag or creates one, then adds it to the container,
     * or shows it if it is already added; commitAllowingStateLoss lets the commit go through even
     * after the activity state is saved. Returns null on an empty tag or a failed creation, which
     * triggers the fallback.
     */
    private Fragment addFragment(String tag, String key, String value) {
        if (TextUtils.isEmpty(tag)) {
            PLog.e(TAG, "add empty tag fragment");
            return null;
        }

        currentTag = tag;
        FragmentManager manager = ((BaseStationActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment curFragment = manager.findFragmentByTag(tag);
        if (curFragment == null) {
            try {
                curFragment = createFragment(tag);
            } catch (InstantiationException | IllegalAccessException e) {
                PLog.e(TAG, e.getMessage());
            }
        }

        if (curFragment == null) {
            return null;
        }

        // Arguments are set only when a value is passed, such as the send payload from onNewIntent
        // under "go_send_tab_data", and they replace any earlier arguments.
        if (!TextUtils.isEmpty(value)) {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            curFragment.setArguments(bundle);
        }

        if (!curFragment.isAdded()) {
            transaction.add(R.id.fragmentContainer, curFragment, tag).commitAllowingStateLoss();
        } else {
            transaction.show(curFragment).commitAllowingStateLoss();
        }

        return curFragment;
    }

    /**
     * Looks up the module for the scene and asks the router for a fragment at its link_url; when
     * no route resolves, the URL is opened in the generic web fragment with the back button
     * hidden. A scene with no module returns null.
     */
    private Fragment createFragment(String tag) throws InstantiationException, IllegalAccessException {
        RuralHomeData.BottomModule module = BottomTabManager.getInstance().getModuleByScene(tag);
        if (module == null){
            PLog.e(TAG, "createFragment error");
            return null;
        }
        
        Object web = Router.build(module.link_url).skipInterceptors().getFragment(context);
        if (web != null) {
            return (Fragment) web;
        } else {
            // 网页类型的tab
            PLog.i(TAG, "create web tab tag = " + tag);
            Bundle bundle = new Bundle();
            bundle.putString("url", module.link_url);
            bundle.putBoolean("isHideBackBtn", true);
            return (Fragment) Router.build("station_web_fragment").with(bundle).getFragment(context);
        }
    }
    
    /**
     * The icon dot takes precedence over the count: when tipsRedDot is present, the dot's
     * visibility follows valid(), a valid dot loads its icon and hides the count, and the method
     * returns, so an invalid dot leaves the count as it was. Without it, show=true displays
     * redPoint as a count through setPageTheme; otherwise the count is hidden.
     */
    private void updateTabDot(RuralTabDotEntity.RuralTabDot tab) {
        RuralTabDotEntity.TipRedDot tipsRedDot = tab.tipsRedDot;
        if (tipsRedDot != null) {
            boolean isValid = tipsRedDot.valid();
            // 图标优先展示
            NullSafeOps.safeSetImageVisibility(sendRedDot,isValid ? View.VISIBLE : View.GONE);
            if (isValid) {
                GlideUtils.with(context).load(tipsRedDot.icon_url).into(sendRedDot);
                sendBadgeText.setVisibility(View.GONE);
            }
            return;
        }
        
        if (tab.show) {
            setPageTheme(tab.redPoint);
            return;
        }
        
        // 隐藏角标
        sendBadgeText.setVisibility(View.GONE);
    }

    /**
     * Runs setPageVisibility first, so the activity's setLightStatusBar(false) is the last status
     * bar call on each switch.
     */
    private void updateStatusBar() {
        setPageVisibility(getPageId());
        if (context instanceof BaseStationActivity) {
            ((BaseStationActivity) context).setLightStatusBar(false);
        }
    }

    /**
     * ClickThrottle drops rapid repeated clicks; the clicked view's id is the tab id.
     */
    private void onTabClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }

        int id = v.getId();
        showTab(id);
    }

    /**
     * Unboxes the flag from the Optional chain through UnboxGuard.
     */
    private static Boolean nullSafeBoolean(Boolean b) {
        return UnboxGuard.unboxBoolean(b);
    }

    /**
     * Called on an IO thread from the login-status message.
     */
    private void preloadData() {
        SecureHttpCallUtil.requestMetaInfo(context, 4);
    }

    /**
     * Extras are tested in this order, and the first true one wins. The send tab is opened through
     * showTabOrFallback, so its payload is delivered even when that tab is already current.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra("login_go_home_tab", false)) {
                showTab(R.id.homeTab);
            } else if (intent.getBooleanExtra("go_personal_tab", false)) {
                showTab(R.id.mineTab);
            } else if (intent.getBooleanExtra("go_data_tab", false)) {
                showTab(R.id.dataTab);
            } else if (intent.getBooleanExtra("go_send_tab", false)) {
                showTabOrFallback(R.id.sendTab, "go_send_tab_data", intent.getStringExtra("go_send_tab_data"));
            }
        }
    }

    /**
     * Stops audio through whichever player the AB flag selects; with the leak option on, the
     * module refresh listener is dropped, so later module updates no longer rebuild the tabs.
     */
    @Override
    public void onPageResume() {
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().stopPlayback();
        } else {
            StationAudioPlayer.getInstance().release();
        }
        if (AbUtils.isLeakOptEnabled()) {
            BottomTabManager.getInstance().clearRefreshListener();
        }
    }

    @Override
    public int getPageType() {
        return 256;
    }

    /**
     * Only type 1 toggles the send tab's icon dot; other types are ignored.
     */
    @Override
    public void setPageState(int type, boolean show) {
        if (type == 1) {// dot
            NullSafeOps.safeSetImageVisibility(sendRedDot,show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fetches the tab dot list; a null list is ignored, and every "sendPackage" entry is applied
     * in order, so the last one decides the final state.
     */
    @Override
    public void onPageRefresh() {
        SendRequestUtils.queryRuralTabDot(new ValueConsumer<RuralTabDotEntity.RuralTabDotList>() {
            @Override
            public void accept(RuralTabDotEntity.RuralTabDotList tabDotList) {
                handleTabDotList(tabDotList);
            }

            public void handleTabDotList(RuralTabDotEntity.RuralTabDotList tabDotList) {
                if (tabDotList == null) {
                    return;
                }
                Iterator<RuralTabDotEntity.RuralTabDot> iterator = NullSafeOps.safeListIterator(tabDotList.tipList);
                while (iterator.hasNext()) {
                    RuralTabDotEntity.RuralTabDot next = iterator.next();
                    if (TextUtils.equals(next.scene, "sendPackage")) {
                        updateTabDot(next);
                    }
                }
            }
        });
    }

    /**
     * Sets the send badge count: 0 or below hides it, 1 to 99 shows the number, and anything above
     * 99 shows "99+"; for example, 7 shows "7" and 150 shows "99+".
     */
    @Override
    public void setPageTheme(int themeId) {
        if (themeId <= 0) {
            sendBadgeText.setVisibility(View.GONE);
        } else {
            // show msg count
            sendBadgeText.setVisibility(View.VISIBLE);
            if (themeId > 99) {
                NullSafeOps.safeSetText(sendBadgeText,"99+");
            } else {
                NullSafeOps.safeSetText(sendBadgeText,"" + themeId);
            }
        }
    }

    /**
     * The argument is both a mode and the status bar color. 0 lays content out behind a
     * transparent status bar; any other value asks for dark status bar icons on Android M and
     * later (plain visible flags before that) and is set as the color itself. Clearing the
     * translucent flag and adding the bar-background flag lets setStatusBarColor take effect.
     */
    @Override
    public void setPageVisibility(int visability) {
        Window window = ((BaseStationActivity) context).getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (0 == visability) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        window.setStatusBarColor(visability);
    }
}
