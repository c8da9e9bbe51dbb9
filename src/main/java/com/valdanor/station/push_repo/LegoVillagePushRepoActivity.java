/*
 * Sets up a village variant of the push-repo screen from its intent: a title, a subtitle and a
 * v-code value. While the screen is started, the v-code is attached as a request header for a set
 * of request paths read from configuration, and the header cache is cleared on stop. That path set
 * is static, built lazily, and reloaded whenever its configuration key changes. Basic settings are
 * first overridden with an empty entity in onPostInit, then replaced by the fetched result, and
 * the override is cleared on destroy.
 */
package com.valdanor.station.push_repo;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.network.RequestHeaderCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LegoVillagePushRepoActivity extends PushRepoActivity {
    private static final String TAG = "LegoVillagePushRepoActivity";
    private static final String LEGO_VILLAGE_CONFIG_PATH = "station_basekit.village_vcode_url_list";
    /**
     * A JSON array of request paths, used when the configured value is missing or parses to
     * nothing.
     */
    private static final String DEFAULT_V_CODE_URLS = "[\"/api/orion/op/cabinet/in/prepare\",\"/api/orion/op/cabinet/in/prepare/modify\",\"/api/orion/op/communicated/create/new\",\"/api/orion/op/cabinet/in/new\",\"/api/orion/basic/ship\",\"/api/orion/op/pickup/v2\",\"/api/orion/rigel/ocr/save\",\"/api/orion/op/image/save/aio\",\"/api/orion/op/file/upload/config\",\"/api/orion/op/customer/mobile\",\"/api/orion/basic/setting/agg\"]";
    /**
     * Volatile so that a set swapped in by syncVCodeUrlConfig is seen whole by other threads; it
     * is only ever replaced, never edited.
     */
    private static volatile Set<String> vCodeUrlSet;
    private String title;
    private String subTitle;
    private String vCode;


    /**
     * Builds the set once with double-checked locking: the first caller registers the change
     * listener and loads the config inside the lock, and later callers just read the field. If
     * loading fails, the field stays null and null is returned, which onStart treats as no paths.
     */
    private static Set<String> getVCodeUrls() {
        PatchResult patchResult = EfixPatchProxy.dispatchStatic(1244);
        if (patchResult.patched) {
            return (Set) patchResult.result;
        } else if (vCodeUrlSet == null) {
            synchronized (LegoVillagePushRepoActivity.class) {
                if (vCodeUrlSet == null) {
                    try {
                        PLog.i(TAG, "init sVCodeUrlSet and registerListener");

                        Configuration.getInstance().registerListener(LEGO_VILLAGE_CONFIG_PATH, new ConfigChangeListener() {
                            @Override
                            public void onConfigChanged(String key, String previousValue, String currentValue) {
                                if (EfixPatchProxy.dispatchThreeArgs(key, previousValue, currentValue, this, 1170).patched) {
                                    return;
                                }
                                PLog.i(TAG, "v-code url list onConfigChanged: " + currentValue);

                                // Each change re-reads the key instead of parsing currentValue, so
                                // the same fallback rules apply.
                                LegoVillagePushRepoActivity.syncVCodeUrlConfig();
                            }
                        });
                        syncVCodeUrlConfig();
                    } catch (Throwable e) {
                        PLog.e(TAG, "getVCodeUrls occur exception: " + Log.getStackTraceString(e));
                    }

                }
            }
        }
        return vCodeUrlSet;
    }

    /**
     * Parses the configured list and falls back to the default when the result is null or empty.
     * If even the default gives nothing, or parsing throws, the previous set is kept. For example,
     * a configured empty array falls back to the default paths.
     */
    private static void syncVCodeUrlConfig() {
        if (EfixPatchProxy.dispatchStatic(1250).patched) {
            return;
        }
        try {
            List<String> urls = JSONFormatUtils.fromJson2List(Configuration.getInstance().getConfiguration(LEGO_VILLAGE_CONFIG_PATH, DEFAULT_V_CODE_URLS), String.class);
            if (urls == null || urls.isEmpty()) {
                PLog.e(TAG, "syncVCodeUrlConfig config invalid, fallback to default");

                urls = JSONFormatUtils.fromJson2List(DEFAULT_V_CODE_URLS, String.class);
            }
            if (urls == null || urls.isEmpty()) {
                PLog.e(TAG, "syncVCodeUrlConfig parse default failed, keep previous");
            } else {
                // Assigns a new set instead of clearing the old one, so readers never see a
                // half-filled set.
                vCodeUrlSet = new HashSet(urls);
                PLog.i(TAG, "syncVCodeUrlConfig, urls: " + vCodeUrlSet.size());

            }
        } catch (Throwable e) {
            PLog.e(TAG, "syncVCodeUrlConfig occur exception: " + Log.getStackTraceString(e));

        }

    }

    /**
     * Applies the fetched setting only when the activity is still alive and the response reports
     * success with a result. Otherwise the empty override from onPostInit stays in place.
     */
    private void fetchBasicSetting() {
        if (EfixPatchProxy.dispatch(this, 1256).patched) {
            return;
        }
        BasicSettingManager.fetchSetting(new JsonCallback<BasicSettingEntity>() {
            @Override
            public void onSuccess(int i, BasicSettingEntity basicSettingEntity) {
                if (!EfixPatchProxy.dispatchTwoArgs(i, basicSettingEntity, this, 1175).patched) {
                    super.onSuccess(i, basicSettingEntity);
                    if (!LegoVillagePushRepoActivity.this.isDestroyed() && !LegoVillagePushRepoActivity.this.isFinishing() && basicSettingEntity != null && basicSettingEntity.success && basicSettingEntity.result != null) {
                        BasicSettingManager.setOverrideSetting(basicSettingEntity);
                        LegoVillagePushRepoActivity.this.refreshSettings();
                    }
                }
            }

            @Override
            public void onFailure(int i, String errMsg) {
                if (!EfixPatchProxy.dispatchTwoArgs(i, errMsg, this, 1177).patched) {
                    super.onFailure(i, errMsg);
                }
            }
        });
    }



    /**
     * An empty subtitle hides the view and leaves the title container where it is. Otherwise the
     * container is re-anchored from the parent's top to its bottom, with a bottom margin from
     * dip2px(2.0f).
     */
    private void updateSubTitle() {
        if (EfixPatchProxy.dispatch(this, 1290).patched) {
            return;
        }
        TextView subTitleView = findViewById(R.id.tv_scene_subtitle);
        if (subTitleView == null) {
            return;
        }
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
            return;
        }
        NullSafeOps.safeSetText(subTitleView, subTitle);
        subTitleView.setVisibility(View.VISIBLE);

        ViewGroup topLayout = findViewById(R.id.fl_page_title_scene);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
        lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomMargin = ScreenUtil.dip2px(2.0f);
        topLayout.setLayoutParams(lp);
    }

    @Override
    public boolean shouldClearOnStart() {
        return false;
    }

    @Override
    public boolean isSubPage() {
        return true;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public void onPostInit() {
        if (EfixPatchProxy.dispatch(this, 1281).patched) {
            return;
        }
        try {
            ConstraintLayout rl_page_title_push = findViewById(R.id.fl_page_title_push);
            if (rl_page_title_push != null) {
                ((TextView) rl_page_title_push.findViewById(R.id.scene_title)).setText(!TextUtils.isEmpty(title) ? title : "村点代入库");
            }
            updateSubTitle();
            findViewById(R.id.ibtn_more_scene).setVisibility(View.GONE);
            findViewById(R.id.ibtn_more).setVisibility(View.GONE);
            findViewById(R.id.tv_add_from_camera).setVisibility(View.GONE);
            scanSheetLayout.hide();
            findViewById(R.id.tv_request_camera).setVisibility(View.GONE);
            BasicSettingManager.setOverrideSetting(new BasicSettingEntity());
        } catch (Exception e2) {
            PLog.e(TAG, "onSceneUiReady error :" + NullSafeOps.safeExceptionMessage(e2));
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.dispatchOneArg(intent, this, 1196).patched) {
            return;
        }
        // Super runs first; a null intent keeps the previous title, subtitle and v-code.
        super.handleIntent(intent);
        if (intent == null) {
            return;
        }
        title = intent.getStringExtra("title");
        subTitle = intent.getStringExtra("sub_title");
        vCode = intent.getStringExtra("v-code");
        PLog.i(TAG, "parseIntent title: " + title + ", subTitle: " + subTitle + ", vCode: " + vCode);

    }

    @Override
    public boolean isPluginEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_scan_in_fragment_village;
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.dispatch(this, 1259).patched) {
            return;
        }
        super.onDestroy();
        // Removes the override installed by onPostInit and fetchBasicSetting.
        BasicSettingManager.clearOverrideSetting();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (EfixPatchProxy.dispatchOneArg(intent, this, 1201).patched) {
            return;
        }
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        onPostInit();
        fetchBasicSetting();
    }

    @Override
    public void onStart() {
        if (EfixPatchProxy.dispatch(this, 1234).patched) {
            return;
        }
        super.onStart();
        // 仅对配置中的接口附加 v-code 请求头
        if (!TextUtils.isEmpty(vCode)) {
            // Without a v-code no header is set at all; with a v-code but no paths, the header is
            // skipped and the skip is logged.
            Set<String> vCodeUrls = getVCodeUrls();
            if (vCodeUrls == null || vCodeUrls.isEmpty()) {
                PLog.e(TAG, "bind scene header skip, v-code urls empty");
            } else {
                // The header is cached for exactly the configured paths and cleared in onStop, so
                // it applies only between start and stop.
                HashMap<String, String> header = new HashMap(1);
                NullSafeOps.safeMapPut(header, "v-code", vCode);
                RequestHeaderCache.setHeaderCache(header, vCodeUrls);
                PLog.i(TAG, "bind scene header v-code, urls: " + vCodeUrls.size());
            }
        }
        // Settings are fetched again on every start, whether or not a v-code is present.
        fetchBasicSetting();
    }

    @Override
    public void onStop() {
        if (EfixPatchProxy.dispatch(this, 1261).patched) {
            return;
        }
        super.onStop();
        RequestHeaderCache.clearCache();
    }
}
