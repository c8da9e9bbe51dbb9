/*
 * Builds the settings screen. initViews binds the views, wires the click handlers and posts a
 * request for the aggregated settings. That request's callback shows or hides the elder-mode row
 * and the transact notice, keeps the about URL in settingUrl, and fills the RecyclerView adapter.
 * Both the screen layout and the row layout are chosen from ElderUtil.isElderMode(), so a received
 * switch-elder-mode message recreates the activity. A dot on the version row appears when a stored
 * new build code exceeds the last viewed one. Every method declared directly on the activity first
 * asks EfixPatchProxy and returns early when the call is reported handled.
 */
package com.valdanor.station.personal;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.audio.AudioTipSettings;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.HomeStorage;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.entity.SettingsResponse;
import com.valdanor.station.personal.entity.SettingsResponse.SettingItem;
import com.valdanor.station.personal.entity.SettingsResponse.SettingsResult;
import com.valdanor.station.personal.entity.SettingsResponse.TransactInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.uikit.util.BackdoorUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * elderRow and elderTag are looked up near the end of initViews, after loadSettings(null) has been
 * called. applyElderMode, run from the response callback, needs them set, so it relies on the
 * callback running after initViews returns.
 */
public class SettingActivity extends BaseStationActivity {
    private TextView titleText;
    private TextView switchAccountButton;
    private TextView noticeText;
    private ImageView elderModeSwitch;
    private ImageView moreIcon;
    private View elderModeRow;
    private RecyclerView settingList;
    private SettingAdapter adapter;
    private TextView logoutButton;
    private LinearLayout backRow;
    private LinearLayout accountRow;
    private View feedbackRow;
    private TextView versionText;
    private TextView elderTag;
    private FrameLayout elderRow;
    private View newVersionDot;
    private View noticeRow;
    /**
     * Null until the first successful response. After that it holds result.about.url, or an empty
     * string when about or its url is null. The feedback row opens it.
     */
    public String settingUrl;
    /**
     * False until initViews reads the AB flag. When true, a response without elder support turns
     * elder mode off.
     */
    private boolean elderModeAbEnabled;
    /**
     * Opened in the constructor so refreshNewVersionDot can read it during initViews. It is only
     * read here, for the last viewed build code.
     */
    private StoreFactory.Store appConfig;

    public SettingActivity() {
        // The patch check runs before any field is set, so a handled call leaves appConfig null
        // and the AB flag false.
        if (EfixPatchProxy.invoke1(this, 771).handled) {
            return;
        }
        appConfig = StoreManager.getInstance().getStore("station_setting", false);
        elderModeAbEnabled = false;
    }

    /**
     * Posts a form to the settings aggregation endpoint. A null or empty parentCode sends no
     * parameter map; otherwise parent_code is sent. Only the success path changes the UI. A
     * failure goes to the base callback and leaves the screen as it was.
     */
    private void loadSettings(String parentCode) {
        if (EfixPatchProxy.invoke2(parentCode, this, 778).handled) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // The map is filled even for a null code, but the next line passes null instead of it
        // whenever the code is empty.
        NullSafeOps.safeMapPut(params, "parent_code", parentCode);
        RequestUtil.postForm("/api/orion/basic/app/setting/agg", null, TextUtils.isEmpty(parentCode) ? null : params, new JsonCallback<SettingsResponse>() {
            @Override
            public void onSuccess(int statusCode, SettingsResponse response) {
                super.onSuccess(statusCode, response);

                // A response missing its body or its result returns before any view is touched.
                if (response == null) {
                    return;
                }
                SettingsResult result = response.result;
                if (result == null) {
                    return;
                }

                // The elder-mode row is handled before the notice and the list, so it is still
                // updated when basicSetting turns out to be null.
                applyElderMode(result);

                TransactInfo transact = result.transactStation;

                settingUrl = ConsumerUtil.Optional.of(result)
                        .map(settingsResult -> settingsResult.about)
                        .map(about -> about.url)
                        .orElse("");

                // The notice row is shown only when transactStation exists and showTransact is
                // set. Otherwise it is hidden, so a later response can remove a notice shown
                // earlier.
                if (transact != null && transact.showTransact) {
                    NullSafeOps.safeSetVisibility(noticeRow, View.VISIBLE);
                    // An empty status description hides just the text while the row itself stays
                    // visible.
                    if (!TextUtils.isEmpty(transact.orderStatusDesc)) {
                        noticeText.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(noticeText, transact.orderStatusDesc);
                    } else {
                        noticeText.setVisibility(View.GONE);
                    }
                    // Black is passed as the fallback color for the server-supplied color string.
                    noticeText.setTextColor(ColorUtil.parseColorOrDefault(transact.orderStatusDescColor, Color.BLACK));

                    // The listener captures this response's transact, so a click opens the URL
                    // from the latest response that showed the notice.
                    noticeRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RouteNavigator.getInstance().navigateByUrl(SettingActivity.this, transact.url);
                        }
                    });
                } else {
                    NullSafeOps.safeSetVisibility(noticeRow, View.GONE);
                }

                List<SettingItem> settingItems = result.basicSetting;

                // A null list returns early and keeps the previous rows; an empty list clears the
                // adapter.
                if (settingItems == null) {
                    return;
                }

                adapter.setItems(settingItems);
            }


            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
            }
        });

    }

    /**
     * With elder support, the row is shown and a throttled click opens the server URL plus
     * elder_mode_is_open. Without support, the row is hidden. elderTag is set last, after any
     * switch-off, so it reflects the final mode.
     */
    private void applyElderMode(SettingsResult result) {
        if (EfixPatchProxy.invoke2(result, this, 782).handled) {
            return;
        }
        boolean elderModeSupport = result.elderMode != null && result.elderMode.elderModeSupport;
        if (elderModeSupport) {
            elderRow.setVisibility(View.VISIBLE);
            elderRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    if (result.elderMode != null && !TextUtils.isEmpty(result.elderMode.url)) {
                        // The flag is read at click time. For example, a URL ending in ?x=1 while
                        // elder mode is on becomes ?x=1&elder_mode_is_open=1.
                        Router.build(Uri.parse(result.elderMode.url).buildUpon().appendQueryParameter("elder_mode_is_open", (ElderUtil.isElderMode() ? "1" : "0")).toString())
                                .go(SettingActivity.this);
                    } else {
                        PLog.i("SettingActivity", "elder url null");
                    }

                }
            });
        } else {
            // Elder mode is switched off only under the AB flag. With the flag off, an unsupported
            // response hides the row but keeps the current mode.
            if (elderModeAbEnabled && ElderUtil.isElderMode()) {
                PLog.w("SettingActivity", "warning, elder mode close");
                ElderUtil.setElderMode(false);
            }
            elderRow.setVisibility(View.GONE);
        }
        elderTag.setVisibility(ElderUtil.isElderMode() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.invoke1(this, 813).handled) {
            return;
        }
        // Read first, so the flag is in place before any response reaches applyElderMode.
        elderModeAbEnabled = AbTest.isTrue("ab_pro_down_elder_mode_change_code_52800", false);

        backRow = findViewById(R.id.lv_back);
        accountRow = findViewById(R.id.rl_account);
        moreIcon = findViewById(R.id.iv_more);
        logoutButton = findViewById(R.id.tv_login_out);
        noticeRow = findViewById(R.id.cl_transact_notice);
        noticeText = findViewById(R.id.tv_station_status);

        // Only non-PDA devices show and wire the switch-account button and restyle the logout
        // button. On a PDA, switchAccountButton stays null and is never used.
        if (!AppInfo.isPda()) {
            switchAccountButton = findViewById(R.id.tv_switch_account);
            switchAccountButton.setVisibility(View.VISIBLE);
            switchAccountButton.setBackgroundResource(R.drawable.bg_switch_account_item);
            // ARGB black at alpha 0xCC, about 80 percent opacity.
            switchAccountButton.setTextColor(0xCC000000);
            switchAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RouteNavigator.getInstance().navigateByUrl(SettingActivity.this, "switch_account");
                }
            });
            // Fully opaque ARGB red, set only on non-PDA devices.
            logoutButton.setTextColor(0xFFE53B43);
            logoutButton.setBackgroundResource(R.drawable.bg_btn_loginout_v2);
        }

        titleText = findViewById(R.id.tv_title);
        elderModeRow = findViewById(R.id.ll_sound);
        elderModeSwitch = findViewById(R.id.iv_sound);
        settingList = findViewById(R.id.rv_setting_list);
        adapter = new SettingAdapter();
        settingList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        settingList.setLayoutManager(layoutManager);

        // Top-level request: a null parent code sends no parameters.
        loadSettings(null);

        // The ll_sound row and its iv_sound image show the audio-tip setting, and both start with
        // the same selected state.
        boolean audioTipEnable = AudioTipSettings.getInstance().isAudioTipEnabled();
        elderModeSwitch.setSelected(audioTipEnable);
        elderModeRow.setSelected(audioTipEnable);
        moreIcon.setImageResource(R.drawable.icon_setting_more);
        NullSafeOps.safeSetText(titleText, getResources().getString(R.string.station_setting));

        backRow.setOnClickListener(this::goBack);
        logoutButton.setOnClickListener(this::logout);
        elderModeRow.setOnClickListener(this::toggleElderMode);

        View netCheckButton = findViewById(R.id.fl_net_check);
        NullSafeOps.safeSetVisibility(netCheckButton, View.VISIBLE);
        netCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteNavigator.getInstance().navigateByPath(v.getContext(), "net_check_activity", null);
            }
        });

        feedbackRow = findViewById(R.id.rl_feedback);
        versionText = findViewById(R.id.tv_version_name);
        newVersionDot = findViewById(R.id.fl_version_root);
        // Shows the version name with a V prefix; for example, versionName 3.2 is shown as V3.2.
        NullSafeOps.safeSetText(versionText, "V" + AppInfo.versionName);
        // This row opens settingUrl from the most recent successful response.
        feedbackRow.setOnClickListener(this::openSettingUrl);

        refreshNewVersionDot();

        // Taps on the title are handed to BackdoorUtils.onBackdoorTap.
        titleText.setOnClickListener(this::openFeedback);

        elderRow = findViewById(R.id.fl_elder_mode);
        elderTag = findViewById(R.id.tv_old);

        // Subscribes to the one message that onReceive acts on.
        subscribeMessages(Arrays.asList(
                "lego_to_native_switch_elder_mode"
        ));
    }

    @Override
    public int getLayoutId() {
        // A handled patch result is unboxed to int, so it must be a non-null Integer.
        PatchResult patchResult = EfixPatchProxy.invoke1(this, 774);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        // The layout is chosen from the mode at the time this is called, so a later mode change
        // only takes effect after recreate().
        if (ElderUtil.isElderMode()) {
            return R.layout.station_activity_setting_elder;
        } else {
            return R.layout.station_activity_setting;
        }
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        if (EfixPatchProxy.invoke2(jsonMessage, this, 825).handled) {
            return;
        }
        super.onReceive(jsonMessage);
        if (TextUtils.equals(jsonMessage.name, "lego_to_native_switch_elder_mode")) {
            // Recreating the activity lets the layout choice in getLayoutId and the row layout in
            // the adapter follow the new mode.
            recreate();
        }
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.invoke1(this, 829).handled) {
            return;
        }
        super.onResume();
    }

    /**
     * Reads three build codes: the running one, the newest known one from store AppNewVersion (0
     * when absent), and the last viewed one (the running code when absent). The dot is shown only
     * when newest > viewed. For example, cur 120, new 125 and no viewed entry give 125 > 120, so
     * the dot is visible.
     */
    private void refreshNewVersionDot() {
        if (EfixPatchProxy.invoke1(this, 830).handled) {
            return;
        }
        int cur = AppInfo.getBuildCode();
        int newVersion = StoreManager.getInstance().getStore("AppNewVersion", false).getInt("app_new_version_code", 0);
        int viewedVersion = appConfig.getInt("app_viewed_version_code", cur);

        Logger.i("SettingActivity", "cur:" + cur + "&newVersion:" + newVersion + "viewedVersion:" + viewedVersion);
        NullSafeOps.safeSetVisibility(newVersionDot, newVersion > viewedVersion ? View.VISIBLE : View.GONE);
    }

    private void openFeedback(View view) {
        if (EfixPatchProxy.invoke2(view, this, 842).handled) {
            return;
        }
        BackdoorUtils.onBackdoorTap(this);
    }

    private void openSettingUrl(View view) {
        if (EfixPatchProxy.invoke2(view, this, 843).handled) {
            return;
        }
        RouteNavigator.getInstance().navigateByUrl(this, settingUrl);
    }

    /**
     * Flips the selected state of the switch image and saves that value as the audio-tip setting.
     * The row's own selected state is set only in initViews, not here.
     */
    private void toggleElderMode(View view) {
        if (EfixPatchProxy.invoke2(view, this, 844).handled) {
            return;
        }
        elderModeSwitch.setSelected(!elderModeSwitch.isSelected());
        AudioTipSettings.getInstance().setAudioTipEnabled(elderModeSwitch.isSelected());
    }

    /**
     * Throttled. Posts the logout request. Local state is cleared only when the body's success
     * flag is true; otherwise the error code and message are logged. A transport failure shows the
     * network-error toast instead.
     */
    private void logout(View view) {
        if (EfixPatchProxy.invoke2(view, this, 845).handled) {
            return;
        }
        if (ClickThrottle.isThrottled()) {
            return;
        }
        RequestUtil.postForm("/sixers/api/user/logout", null, null, new JsonCallback<CommonBoolEntity>() {
            @Override
            public void onSuccess(int statusCode, CommonBoolEntity entity) {
                super.onSuccess(statusCode, entity);
                boolean logoutSuc = UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(entity)
                        .map(boolEntity -> boolEntity.success)
                        .map(Boolean::valueOf)
                        .get());
                if (!logoutSuc) {
                    // entity can be null here, in which case the error fields are logged as null.
                    Logger.e("SettingActivity", "logout body unSuc, errCode:" + (entity == null ? null : entity.errorCode) + ", errMsg:" + (entity == null ? null : entity.errorMsg));
                } else {
                    Logger.i("SettingActivity", "logout suc!");
                    // Home storage is cleared before LogoutHelper.logout runs, with source Setting
                    // and result success.
                    HomeStorage.store.clear();
                    LogoutHelper.logout(SettingActivity.this, "Setting", "success");
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                super.onFailure(code, reason);
                ToastUtil.showForActivity(SettingActivity.this, getResources().getString(R.string.station_net_error_toast));
            }
        });
    }


    private void goBack(View view) {
        if (EfixPatchProxy.invoke2(view, this, 846).handled) {
            return;
        }
        onBackPressed();
    }

    /**
     * Keeps its own list of items. Every position uses view type 1, so any holder can be rebound
     * to any row.
     */
    public class SettingAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private List<SettingItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            // A handled patch result replaces the count and must be a non-null Integer.
            PatchResult patchResult = EfixPatchProxy.invoke1(this, 768);
            if (patchResult.handled) {
                return (Integer) patchResult.result;
            }
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Copies the given elements into the adapter's own list, so later changes to the caller's
         * list do not reach the rows. The argument must not be null; loadSettings checks this
         * before calling.
         */
        void setItems(List<SettingItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindItemHolder(holder, position);
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            // The row layout is fixed from elder mode when the holder is created, and recycled
            // holders keep it.
            return ElderUtil.isElderMode() ? new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_setting_item_elder, parent, false)) :
                    new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_setting_item, parent, false));
        }

        public void bindItemHolder(ItemViewHolder holder, int position) {
            SettingItem item = NullSafeOps.safeListGet(items, position);
            holder.bindItem(item);
        }
    }

    /**
     * Inner, non-static class, so its click handlers can call the activity's
     * getApplicationContext().
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final View rowView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            rowView = itemView.findViewById(R.id.ll_setting_item);
        }

        void bindItem(final SettingItem item) {
            // A null item leaves the holder's previous text and click listener in place.
            if (item == null) {
                return;
            }
            NullSafeOps.safeSetText(nameText, item.getName());
            // Items with children route by code. station_setting opens the station_setting route
            // with parent_code station_setting and an empty title. account_setting opens
            // account_management. Any other code does nothing on click.
            if (item.hasChildren()) {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickThrottle.isThrottled()) {
                            return;
                        }
                        if (TextUtils.equals(item.getCode(), "station_setting")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("parent_code", "station_setting");
                            bundle.putString("title", "");

                            Router.build("station_setting")
                                    .with(bundle)
                                    .go(getApplicationContext());

                        } else if (TextUtils.equals(item.getCode(), "account_setting")) {
                            Router.build("account_management").go(getApplicationContext());
                        }
                    }
                });
            } else {
                // A recycled holder bound to an item without a link has its previous click
                // listener cleared.
                if (!TextUtils.isEmpty(item.getLinkUrl())) {
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickThrottle.isThrottled()) {
                                return;
                            }
                            RouteNavigator.getInstance().navigateByUrl(getApplicationContext(), item.getLinkUrl());
                        }
                    });
                } else {
                    rowView.setOnClickListener(null);
                }
            }
        }
    }

}
