/*
 * Runs the rural station's main screen: up to four bottom tabs, each backed by a fragment that is
 * created on demand and then kept and hidden or shown by tag inside the content container. The
 * tabs shown come from the home manager's bottom modules, with its default modules used when none
 * are available, and they are rebuilt whenever the manager reports a change. A click or an intent
 * flag leads to selectTab or showTab, then to switchTab, which hides the previous fragment, marks
 * the tab as selected, shows the new fragment and restyles the status bar. currentTabId is the
 * shared state behind this path and is saved across recreation. The send tab's badge and icon dot
 * come from a tab-dot fetch, which runs again when a new-message notice arrives. Every method
 * first asks the patch dispatcher and returns early when it reports the call as handled.
 */
package com.valdanor.station;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchRedirect;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.message.BaseMessage;
import com.valdanor.pinduoduo.callback.ResultCallback;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.pinduoduo.util.ColorUtils;
import com.valdanor.pinduoduo.util.ScreenUtils;
import com.valdanor.router.Router;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.entity.RuralHomeData;
import com.valdanor.station.biztools.interfaces.BadgeListener;
import com.valdanor.station.biztools.interfaces.StatusBarListener;
import com.valdanor.station.biztools.send.RuralTabDotEntity;
import com.valdanor.station.biztools.send.RuralTabDotManager;
import com.valdanor.station.biztools.utils.DecryptRegexUtil;
import com.valdanor.station.biztools.image.ImageCleaner;
import com.valdanor.station.biztools.image.ImagePreloader;
import com.valdanor.station.common.env.AppEnvironment;
import com.valdanor.station.event.EventCenter;
import com.valdanor.station.login.state.LoginStateHandler;
import com.valdanor.station.page.navigator.PageNavigator;
import com.valdanor.station.rural.home.RuralHomeManager;
import com.valdanor.station.tracker.EventTracker;
import com.valdanor.station.uikit.config.UiKitConfig;
import com.valdanor.station.util.chain.ValueUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RuralMainActivity extends BaseStationActivity implements BadgeListener,
        StatusBarListener {

    public static PatchRedirect patchRedirect;
    private View rootView;
    private View homeTab;
    private View sendTab;
    private View mineTab;
    private View dataTab;
    private View statusBar;

    public RuralMainActivity() {
        // If the dispatcher handles construction, currentTabId keeps Java's default of 0 instead
        // of -1.
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 10).isHandled) {
            return;
        }
        // -1 means no tab has been shown yet, so hidePreFragment finds no tag for it and
        // selectTab's equality check does not block the first real selection.
        currentTabId = -1;
    }

    /**
     * Only code 1 is acted on and it toggles the send tab's icon dot; any other code is ignored.
     */
    @Override
    public void setRedDotVisible(int code, boolean visible) {
        if(PatchDispatcher.dispatch(new Object[]{new Integer(code), new Byte(visible ? (byte) 1 : (byte) 0)}, this, patchRedirect, false, 48).isHandled
                ) {
            return;
        }
        if (code == 1) {
            SafeCalls.setVisibility(redDotIcon, visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setStatusBarColor(int color) {
        if(PatchDispatcher.dispatch(new Object[]{new Integer(color)}, this, patchRedirect, false, 45).isHandled
                ) {
            return;
        }
        // The translucent flag lets content draw under the status bar, which is why applyTabStyle
        // pads rootView by the status-bar height.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Looked up lazily so that a call made before initViews still finds the view.
        if (statusBar == null) {
            statusBar = this.findViewById(R.id.status_bar);
        }
        statusBar.setBackgroundColor(color);
    }

    /// 角标小红点
    private TextView badgeText;
    private ImageView redDotIcon;

    /**
     * Id of the tab view that is currently selected, or -1 before the first switch;
     * onSaveInstanceState writes it out and onCreate reads it back.
     */
    private int currentTabId;
    /**
     * Last tag passed to showFragment, even when that fragment could not be produced; showTab
     * quotes it in the error it reports.
     */
    private String currentTag;

    @Override
    public int getStatusBarMode() {
        return 256;
    }

    @Override
    public int getStatusBarColor() {
        // A handled dispatch supplies the color; otherwise the fixed hex value is parsed.
        PatchResult result = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 41);
        if (result.isHandled) {
            return ((Integer) result.value).intValue();
        }
        return ColorUtils.parseColor("#e53b43", -1754301);
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_activity_main;
    }

    /**
     * Caches the four tab views, plus the badge and icon-dot views that sit inside the send tab,
     * then builds the tabs and starts the dot refresh.
     */
    @Override
    public void initViews() {
        if(PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 15).isHandled) {
            return;
        }
        statusBar = this.findViewById(R.id.status_bar);
        rootView = this.findViewById(R.id.rural_main_content);
        homeTab = this.findViewById(R.id.card_home_tab);
        mineTab = this.findViewById(R.id.card_mine_tab);
        dataTab = this.findViewById(R.id.card_data_tab);
        sendTab = this.findViewById(R.id.card_sned_pkg_tab);

        badgeText = sendTab.findViewById(R.id.tv_new_home_badge);
        redDotIcon = (ImageView) sendTab.findViewById(R.id.iv_rural_headdress);

        List<RuralHomeData.BottomModule> bottomModules = RuralHomeManager.getInstance().getBottomModules();
        // A null or empty module list falls back to the default modules, so at least the defaults
        // decide which tabs appear.
        if (bottomModules == null || SafeCalls.size(bottomModules) == 0) {
            setupTabs(RuralHomeManager.getInstance().getDefaultModules());
        } else {
            setupTabs(bottomModules);
        }
        // The listener holds only a weak reference, so the home manager does not keep a finished
        // activity alive; updates that arrive after destruction are dropped.
        final WeakReference<RuralMainActivity> activityRef = new WeakReference<>(this);
        RuralHomeManager.getInstance().addModulesListener(list -> {
            RuralMainActivity activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.onTabsChanged(list);
            }
        });
        refreshTabDots();
    }

    @Override
    public void refreshTabDots() {
        if(PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 50).isHandled) {
            return;
        }
        RuralTabDotManager.fetchTabDots(new ResultCallback() {

            public static PatchRedirect patchRedirect;

            public void onResponse(RuralTabDotEntity.TabDotResponse response) {
                if(PatchDispatcher.dispatch(new Object[]{response}, this, patchRedirect, false, 5).isHandled) {
                    return;
                }
                if (response == null) {
                    return;
                }
                Iterator<RuralTabDotEntity.TabDotItem> iterator = SafeCalls.iterator(response.items);
                while (iterator.hasNext()){
                    RuralTabDotEntity.TabDotItem item = iterator.next();
                    if(TextUtils.equals(item.tag, "sendPackage")) {
                        updateTabDot(item);
                    }
                }
            }

            @Override
            public void accept(Object result) {
                // The result arrives untyped and is cast to the tab-dot response before it is
                // handled.
                onResponse((RuralTabDotEntity.TabDotResponse) result);
            }
        });
    }

    /**
     * With a tip dot, the icon is shown only when the dot is valid, and a valid dot also loads its
     * image and hides the badge; an invalid dot leaves the badge as it was. Without a tip dot, the
     * badge is set from item.tabId through setBadgeCount when showBadge is true and hidden
     * otherwise.
     */
    private void updateTabDot(RuralTabDotEntity.TabDotItem item) {
        if(PatchDispatcher.dispatch(new Object[]{item}, this, patchRedirect, false, 52).isHandled) {
            return;
        }
        RuralTabDotEntity.TipRedDot tipRedDot = item.tipRedDot;
        if (tipRedDot != null) {
            boolean isValid = tipRedDot.valid();
            SafeCalls.setVisibility(redDotIcon, isValid ? View.VISIBLE : View.GONE);
            if (isValid) {
                GlideUtils.with(this).load(tipRedDot.icon_url).into(redDotIcon);
                badgeText.setVisibility(View.GONE);
            }
        } else {
            if (item.showBadge) {
                setBadgeCount(item.tabId);
            } else {
                badgeText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires a tab view to onTabClick and fills its title and icon from the TabItem.
     */
    private void bindTab(final TabItem item) {
        if(PatchDispatcher.dispatch(new Object[]{item}, this, patchRedirect, false, 23).isHandled) {
            return;
        }
        item.view.setOnClickListener(v -> {
            onTabClick(v);
        });
        TextView title = item.view.findViewById(R.id.tv_fragment_title_item);
        SafeCalls.setText(title, item.title);
        ImageView icon = item.view.findViewById(R.id.iv_item_icon);
        icon.setImageResource(item.iconRes);
    }

    /**
     * Hides all four tabs, then shows and binds only those matching a module, so a tab that is
     * missing from the list stays hidden.
     */
    private void setupTabs(List<RuralHomeData.BottomModule> bottomModules) {
        if(PatchDispatcher.dispatch(new Object[]{bottomModules}, this, patchRedirect, false, 16).isHandled) {
            return;
        }
        // A non-null empty list returns before hiding anything, so the tabs already on screen stay
        // as they are.
        if (bottomModules != null && SafeCalls.size(bottomModules) == 0) {
            return;
        }

        SafeCalls.setVisibility(homeTab, View.GONE);
        SafeCalls.setVisibility(sendTab, View.GONE);
        SafeCalls.setVisibility(mineTab, View.GONE);
        SafeCalls.setVisibility(dataTab, View.GONE);

        Iterator<RuralHomeData.BottomModule> iterator = SafeCalls.iterator(bottomModules);
        while (iterator.hasNext()){
            RuralHomeData.BottomModule item = iterator.next();
            // Null entries are skipped, and a scene that is not recognised yields no TabItem, so
            // its tab stays hidden. A scene listed twice binds the same view twice, and the later
            // description wins.
            if (item == null) {
                continue;
            }
            TabItem tabItem = buildTabItem(item);
            if(tabItem != null) {
                bindTab(tabItem);
            }
        }
    }

    /**
     * Maps a module's scene to one of the four tab views, makes that view visible and pairs it
     * with its selector drawable and the module's description.
     */
    private TabItem buildTabItem(RuralHomeData.BottomModule item) {
        PatchResult result = PatchDispatcher.dispatch(new Object[]{item}, this, patchRedirect, false, 17);
        if (result.isHandled) {
            return (TabItem) result.value;
        }
        TabItem tabItem = null;
        int sceneIndex = -1;
        // The switch on the scene's hash only narrows the choice to one candidate. The equals
        // check confirms the match, so a different string with the same hash leaves sceneIndex at
        // -1 and the method returns null.
        switch (SafeCalls.hash(item.scene)) {
            case -1070533730:
                if (SafeCalls.stringEquals(item.scene, (Object) "sendPackage")) {
                    sceneIndex = 1;
                }
                break;
            case 3076010:
                if (SafeCalls.stringEquals(item.scene, (Object) "data")) {
                    sceneIndex = 3;
                }
                break;
            case 3351635:
                if (SafeCalls.stringEquals(item.scene, (Object) "mine")) {
                    sceneIndex = 2;
                }
                break;
            case 127629400:
                if (SafeCalls.stringEquals(item.scene, (Object) "frontPage")) {
                    sceneIndex = 0;
                }
                break;
        }
        // Example: scene "mine" gives sceneIndex 2, so mineTab becomes visible and uses the person
        // selector.
        switch (sceneIndex) {
            case 0:
                SafeCalls.setVisibility(homeTab, View.VISIBLE);
                tabItem = new TabItem(homeTab, R.drawable.selector_home_tab, item.desc);
                break;
            case 1:
                SafeCalls.setVisibility(sendTab, View.VISIBLE);
                tabItem = new TabItem(sendTab, R.drawable.selector_send_tab, item.desc);
                break;
            case 2:
                SafeCalls.setVisibility(mineTab, View.VISIBLE);
                tabItem = new TabItem(mineTab, R.drawable.selector_person_tab, item.desc);
                break;
            case 3:
                SafeCalls.setVisibility(dataTab, View.VISIBLE);
                tabItem = new TabItem(dataTab, R.drawable.selector_data_tab, item.desc);
                break;
        }
        return tabItem;
    }

    @Override
    public void initData() {
        if(PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 19).isHandled) {
            return;
        }
        super.initData();
        // The permission check runs only when the environment asks for it.
        if (AppEnvironment.needCheck()) {
            new RuralPermissionChecker(RuralMainActivity.this).check();
        }
    }

    private void onTabsChanged(List<RuralHomeData.BottomModule> bottomModules) {
        if(PatchDispatcher.dispatch(new Object[]{bottomModules}, this, patchRedirect, false, 57).isHandled) {
            return;
        }
        setupTabs(bottomModules);
    }

    /**
     * Counts of 0 or below hide the badge, counts from 1 to 99 are shown as they are, and larger
     * counts are capped; for example 150 is shown as "99+".
     */
    @Override
    public void setBadgeCount(int count) {
        if(PatchDispatcher.dispatch(new Object[]{new Integer(count)}, this, patchRedirect, false, 54).isHandled) {
            return;
        }
        if (count <= 0) {
            badgeText.setVisibility(View.GONE);
        } else {
            badgeText.setVisibility(View.VISIBLE);
            if (count > 99) {
                SafeCalls.setText(badgeText, "99+");
            } else {
                SafeCalls.setText(badgeText, String.valueOf(count));
            }
        }
    }

    private void selectTab(int resId) {
        if(PatchDispatcher.dispatch(new Object[]{new Integer(resId)}, this, patchRedirect, false, 27).isHandled) {
            return;
        }
        // Reselecting the current tab does nothing, which also means intent arguments cannot reach
        // a tab that is already showing through this path.
        if (currentTabId == resId) {
            return;
        }
        showTab(resId,"","");
    }

    /**
     * Returns the fragment for tag after adding or showing it, or null when the tag is empty or no
     * fragment could be created.
     */
    private Fragment showFragment(String tag,String act, String args) {
        PatchResult result = PatchDispatcher.dispatch(new Object[]{tag, act, args}, this, patchRedirect, false, 36);
        if (result.isHandled) {
            return (Fragment) result.value;
        }
        if (TextUtils.isEmpty(tag)) {
            PLog.e("Rural.MainActivity", "add empty tag fragment");
            return null;
        }
        // Recorded before any failure can happen, so a failed switch still reports the tag it
        // tried.
        currentTag = tag;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing fragment with this tag is reused, so each tab's state survives being hidden.
        Fragment fragment = fm.findFragmentByTag(tag);
        try {
            if (fragment == null) {
                fragment = createFragment(tag);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            PLog.e("Rural.MainActivity", e.getMessage());
        }
        if (fragment == null) {
            return null;
        }
        // Arguments are attached only when args is non-empty, and they are stored under the key
        // act. This is how the send-tab intent data reaches its fragment.
        if (!TextUtils.isEmpty(args)) {
            Bundle bundle = new Bundle();
            bundle.putString(act, args);
            fragment.setArguments(bundle);
        }
        // A fragment not yet added goes into the content container under its tag, so a later
        // findFragmentByTag finds it; a fragment already added is just shown.
        if (!fragment.isAdded()) {
            ft.add(R.id.rural_main_content, fragment, tag).commit();
        } else {
            ft.show(fragment).commit();
        }
        return fragment;
    }

    /**
     * Maps a tab view id back to its fragment tag and hides that fragment. An id that matches no
     * tab, such as the initial -1, does nothing.
     */
    private void hidePreFragment(int resId) {
        if(PatchDispatcher.dispatch(new Object[]{new Integer(resId)}, this, patchRedirect, false, 24).isHandled) {
            return;
        }
        String tag = null;
        if (resId == R.id.card_home_tab) {
            tag = "frontPage";
        } else if (resId == R.id.card_mine_tab) {
            tag = "mine";
        } else if (resId == R.id.card_sned_pkg_tab) {
            tag = "sendPackage";
        } else if (resId == R.id.card_data_tab) {
            tag = "data";
        }
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            PLog.e("Rural.MainActivity", "hidePreFragment end");
            ft.hide(fragment).commit();
        }
    }

    /**
     * Returns true only when a fragment was obtained for resId; an id that matches none of the
     * four tabs returns false.
     */
    private boolean switchTab(int resId, String act, String args) {
        PatchResult result = PatchDispatcher.dispatch(new Object[]{new Integer(resId), act, args}, this, patchRedirect, false, 33);
        if (result.isHandled) {
            return ((Boolean) result.value).booleanValue();
        }
        Fragment fragment = null;
        // The previous fragment is hidden before currentTabId is overwritten. currentTabId is
        // updated even if the new fragment later fails, so a retry of the same id through
        // selectTab is skipped.
        hidePreFragment(currentTabId);
        currentTabId = resId;
        // All four tabs are deselected first so that exactly one ends up selected, or none when
        // resId matches no tab.
        homeTab.setSelected(false);
        mineTab.setSelected(false);
        sendTab.setSelected(false);
        dataTab.setSelected(false);
        if (resId == R.id.card_home_tab) {
            homeTab.setSelected(true);
            fragment = showFragment("frontPage", act, args);
        } else if (resId == R.id.card_mine_tab) {
            mineTab.setSelected(true);
            fragment = showFragment("mine", act, args);
        } else if (resId == R.id.card_sned_pkg_tab) {
            sendTab.setSelected(true);
            fragment = showFragment("sendPackage", act, args);
        } else if (resId == R.id.card_data_tab) {
            dataTab.setSelected(true);
            fragment = showFragment("data", act, args);
        }
        applyTabStyle(resId);
        boolean shown = fragment != null;
        return shown;
    }

    /**
     * Builds a tab's fragment from its module's link. If the router gives no fragment for that
     * link, a web fragment is built that loads the link with its back button hidden; a missing
     * module returns null.
     */
    private Fragment createFragment(String tag) throws InstantiationException, IllegalAccessException {
        PatchResult result = PatchDispatcher.dispatch(new Object[]{tag}, this, patchRedirect, false, 39);
        if (result.isHandled) {
            return (Fragment) result.value;
        }
        RuralHomeData.BottomModule module = RuralHomeManager.getInstance().getModule(tag);
        if (module == null) {
            PLog.e("Rural.MainActivity", "createFragment error");
            return null;
        }
        // Interceptors are skipped so that the route resolves directly to a fragment.
        Fragment fragment = (Fragment) Router.build(module.link_url).skipInterceptors().getFragment(RuralMainActivity.this);
        if (fragment != null) {
            return fragment;
        }
        PLog.i("Rural.MainActivity", "create web tab tag = " + tag);
        Bundle bundle = new Bundle();
        bundle.putString("url", module.link_url);
        bundle.putBoolean("isHideBackBtn", true);
        return (Fragment) Router.build("station_web_fragment").with(bundle).getFragment(RuralMainActivity.this);
    }

    private void onTabClick(View view) {
        if(PatchDispatcher.dispatch(new Object[]{view}, this, patchRedirect, false, 56).isHandled) {
            return;
        }
        // Clicks that come too close together are dropped before any tab switch happens.
        if (FastClickChecker.isFastClick()) {
            return;
        }

        selectTab(view.getId());
    }

    /**
     * Colors the status bar for the chosen tab and switches on the light status-bar mode only when
     * the bar is white.
     */
    private void applyTabStyle(int resId) {
        if(PatchDispatcher.dispatch(new Object[]{new Integer(resId)}, this, patchRedirect, false, 44).isHandled) {
            return;
        }
        // only the view with this id gets a white status bar
        boolean useWhiteBar = resId == 2131362775;
        setStatusBarColor(useWhiteBar ? Color.WHITE : getStatusBarColor());
        setLightStatusBar(useWhiteBar);
        if (rootView != null) {
            // The top padding keeps the content below the translucent status bar.
            rootView.setPadding(0, ScreenUtils.getStatusBarHeight(RuralMainActivity.this), 0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Message listeners are registered before super.onCreate.
        if(PatchDispatcher.dispatch(new Object[]{savedInstanceState}, this, patchRedirect, false, 14).isHandled) {
            return;
        }
        EventTracker.getInstance().track("main_activity_create");
        EventTracker.getInstance().trackVisible("main_activity_visible", this);
        listenMessages(Arrays.asList(
                "message_login_status_changed",
                "app_foreground_changed",
                "message_notice_new_msg"
        ));
        super.onCreate(savedInstanceState);

        // A missing saved key reads as 0. No tab has that id, so switchTab returns false and
        // showTab falls back to the home tab.
        if (savedInstanceState != null) {
            int tabId = savedInstanceState.getInt("current_tab_id");
            selectTab(tabId);
        } else {
            selectTab(R.id.card_home_tab);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(PatchDispatcher.dispatch(new Object[]{outState}, this, patchRedirect, false, 32).isHandled) {
            return;
        }
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reselect the same tab after the activity is recreated.
        outState.putInt("current_tab_id", currentTabId);
    }

    @Override
    public void onReceive(BaseMessage message) {
        if(PatchDispatcher.dispatch(new Object[]{message}, this, patchRedirect, false, 11).isHandled) {
            return;
        }
        super.onReceive(message);
        PLog.i("Rural.MainActivity", "onReceive message: " + message.name);
        // Login changes open a page from a background IO task, foreground changes drive
        // LoginStateHandler, and new-message notices refetch the tab dots.
        switch (message.name) {
            case "message_login_status_changed":
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "RuralMainActivity#onReceive", () -> {
                    openPage();
                });
                break;
            case "app_foreground_changed":
                // The payload's "state" flag is read through the value chain and unboxed into a
                // primitive boolean.
                boolean isForeground = UnboxGuard.unbox((Boolean) ValueUtils.ValueChain
                        .wrap(message.payload)
                        .map(p -> parseState(p))
                        .map(p -> checkBoolean(p))
                        .get());
                PLog.i("Rural.MainActivity", "isForeground: " + isForeground + ", sForeGroundCnt: " + foregroundCount);
                if (isForeground) {
                    // The first foreground event after process start only increments the counter
                    // and returns; each later one runs the foreground login handling. Background
                    // events leave the counter unchanged.
                    if(++foregroundCount == 1) {
                        return;
                    }
                    LoginStateHandler.handleForeground();
                }
                break;

            case "message_notice_new_msg":
                refreshTabDots();

                break;
        }
    }

    /**
     * Static helper, so the dispatch receives a null receiver and the static flag.
     */
    private static Boolean checkBoolean(Boolean bool) {
        PatchResult result = PatchDispatcher.dispatch(new Object[]{bool}, null, patchRedirect, true, 58);
        if (result.isHandled) {
            return (Boolean) result.value;
        }
        return UnboxGuard.unbox(bool);
    }

    private static Boolean parseState(JSONObject p) {
        PatchResult result = PatchDispatcher.dispatch(new Object[]{p}, null, patchRedirect, true, 59);
        if (result.isHandled) {
            return (Boolean) result.value;
        }
        // optBoolean returns false when "state" is absent or not a boolean.
        return p.optBoolean("state");
    }

    private void openPage() {
        if(PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 60).isHandled) {
            return;
        }
        PageNavigator.navigate(RuralMainActivity.this, 4);
    }

    /**
     * Static, so the count is shared by every instance in the process and survives activity
     * recreation; nothing here resets it.
     */
    private static int foregroundCount = 0;

    @Override
    public void onResume() {
        if(PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 13).isHandled) {
            return;
        }
        super.onResume();
        EventTracker.getInstance().track("main_activity_resume");
        // These refresh steps run on every resume, not only on the first start.
        DecryptRegexUtil.refresh();
        ImagePreloader.preload();
        ImageCleaner.clean();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(PatchDispatcher.dispatch(new Object[]{intent}, this, patchRedirect, false, 21).isHandled) {
            return;
        }
        super.onNewIntent(intent);
        // Only the first flag that is true, checked in this order, is acted on.
        if (intent.getBooleanExtra("login_go_home_tab", false)) {
            selectTab(R.id.card_home_tab);
        } else if (intent.getBooleanExtra("go_personal_tab", false)) {
            selectTab(R.id.card_mine_tab);
        } else if (intent.getBooleanExtra("go_data_tab", false)) {
            selectTab(R.id.card_data_tab);
        } else if (intent.getBooleanExtra("go_send_tab", false)) {
            // The send tab goes through showTab rather than selectTab. This way its data argument
            // is delivered even when that tab is already the current one, where selectTab would
            // return early.
            showTab(R.id.card_sned_pkg_tab, "go_send_tab_data", intent.getStringExtra("go_send_tab_data"));
        }
    }

    /**
     * Switches to the tab; falls back to the home tab if its fragment cannot be shown.
     */
    private void showTab(int resId, String act, String args) {
        if(PatchDispatcher.dispatch(new Object[]{new Integer(resId), act, args}, this, patchRedirect, false, 29).isHandled) {
            return;
        }
        // The error report names currentTag, the tag of the tab that just failed. The result of
        // the home-tab fallback is not checked.
        if (!switchTab(resId, act, args)) {
            CrashPlugin.getInstance()
                    .reportHandled(new IllegalArgumentException("showTabImpl error at tab " + currentTag));
            switchTab(R.id.card_home_tab, "", "");
        }
    }

    @Override
    public void onDestroy() {
        if(PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 22).isHandled) {
            return;
        }
        super.onDestroy();
        // The event center is released whenever the activity is destroyed, while the home
        // manager's data is cleared only when the UI kit config is enabled.
        EventCenter.getInstance().release();

        if (UiKitConfig.isEnabled()) {
            RuralHomeManager.getInstance().clear();
        }
    }

}
