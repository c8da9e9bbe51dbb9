/*
 * Runs one runtime permission request described by extras in its launch intent, and passes the
 * system result on to ScenePermissionRequester. onCreate reads the extras and may show a banner
 * built from ScenePermissionConfig before calling ActivityCompat.requestPermissions. If that
 * throws, the activity finishes and reports the request code. The resultReceived flag is shared by
 * onCreate, onRequestPermissionsResult and onDestroy. If the activity is destroyed before a result
 * while the activity_name extra names MainFrameActivity, restoreRequest relaunches the same intent
 * once that activity is on top, checking at most 3 times, 100 ms apart.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.Arrays;
import java.util.List;

public class ScenePermissionRequestActivity extends Activity {

    /**
     * Pixel sizes are computed once at class load from dp: an 8 dp banner side margin, and a 20 by
     * 24 dp decode size for the banner image.
     */
    public static final int MARGIN_SMALL = ScreenUtil.dip2px(8);

    public static final int IMAGE_WIDTH = ScreenUtil.dip2px(20);
    public static final int IMAGE_HEIGHT = ScreenUtil.dip2px(24);
    /**
     * Kept so restoreRequest can relaunch the identical intent; it stays null only when getIntent
     * returned null.
     */
    private Intent requestIntent;

    private String activityName = "";


    /**
     * Counts failed top-activity checks in restoreRequest; once it reaches 3, retries stop.
     */
    private int restoreAttempts = 0;

    /**
     * Becomes true when the system delivers a result or the request throws; while it is false,
     * onDestroy may schedule a relaunch.
     */
    private boolean resultReceived = false;

    @Override
    public void finish() {
        super.finish();
        // Passing 0 and 0 removes the exit animation of this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutInflater.from(this).inflate(R.layout.permission_scene, null));
        Intent intent = getIntent();
        if (intent != null) {
            int requestCode = 0;
            try {
                this.requestIntent = intent;
                // A missing request_code extra yields 0, and the failure path below reports only
                // codes above 0.
                requestCode = intent.getIntExtra("request_code", 0);
                String[] permissions = intent.getStringArrayExtra("permissions");
                activityName = intent.getStringExtra("activity_name");

                String permissionId = intent.getStringExtra("permission_id");
                String scene_name = intent.getStringExtra("permission_scene");
                String subScene = intent.getStringExtra("permission_sub_scene");
                showBannerFromIntent(permissionId, scene_name, permissions, subScene);

                ActivityCompat.requestPermissions(this, permissions, requestCode);
                Logger.i("Pdd.ScenePermissionRequestActivity", "onCreate.PermissionRequestBuilder@%s, permissions:%s", requestCode, Arrays.toString(permissions));
            } catch (Exception e) {
                Logger.e("Pdd.ScenePermissionRequestActivity", e);
                // Marked as received so onDestroy does not schedule a relaunch of a request that
                // never started.
                resultReceived = true;
                finish();
                // The requester is notified only for a positive code; a 0 from a missing extra is
                // not reported.
                if (requestCode > 0) {
                    ScenePermissionRequester.onRequestPermissionException(requestCode);
                }
            }
        } else {
            Logger.i("Pdd.ScenePermissionRequestActivity", "onCreate.intent is null");
        }
    }

    /**
     * There are two lookup paths. With a permission id, the popup info must have exactly 2
     * non-empty entries (image URL, title) and the scene description supplies the subtitle.
     * Without one, the group info resolved from the permissions and sub-scene must have exactly 3
     * non-empty entries. Any other shape leaves the banner hidden.
     */
    private void showBannerFromIntent(String permissionId, String scene_name, String[] name, String subScene) {
        if (!TextUtils.isEmpty(permissionId)) {
            // An id without a scene name shows nothing, since the subtitle lookup needs both.
            if (TextUtils.isEmpty(scene_name)) {
                return;
            }
            List<String> bannerConfig = ScenePermissionConfig.getInstance().getPopupInfo(permissionId);
            String subTitle = ScenePermissionConfig.getInstance().getDescription(permissionId, scene_name);
            if (NullSafeOps.safeListSize(bannerConfig) == 2 &&
                    !TextUtils.isEmpty(NullSafeOps.safeListGet(bannerConfig, 0))
                    && !TextUtils.isEmpty(NullSafeOps.safeListGet(bannerConfig, 1)) && !TextUtils.isEmpty(subTitle)) {
                showBanner(NullSafeOps.safeListGet(bannerConfig, 0), NullSafeOps.safeListGet(bannerConfig, 1), subTitle);
            }
        } else {
            if (name == null || name.length == 0) {
                return;
            }
            List<String> bannerConfig = ScenePermissionConfig.getInstance().resolveGroupInfo(name, subScene);
            if (NullSafeOps.safeListSize(bannerConfig) == 3 &&
                    !TextUtils.isEmpty(NullSafeOps.safeListGet(bannerConfig, 0))
                    && !TextUtils.isEmpty(NullSafeOps.safeListGet(bannerConfig, 1)) && !TextUtils.isEmpty(NullSafeOps.safeListGet(bannerConfig, 2))) {
                showBanner(NullSafeOps.safeListGet(bannerConfig, 0), NullSafeOps.safeListGet(bannerConfig, 1), NullSafeOps.safeListGet(bannerConfig, 2));
            }
        }
    }

    /**
     * 图片弹层
     *
     * @param img_url 图片地址
     * @param tit 标题
     * @param sub_tit 子标题
     */
    private void showBanner(String img_url, String tit, String sub_tit) {
        // The transparent status bar, together with a top margin equal to the status bar height,
        // places the banner directly below the status bar with 8 dp side margins.
        BarUtils.setTransparentStatusBar(getWindow());
        View bannerRoot = findViewById(R.id.layout_root);
        NullSafeOps.safeSetVisibility(bannerRoot, View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ScreenUtil.getStatusBarHeight(this);
        params.leftMargin = params.rightMargin = MARGIN_SMALL;
        bannerRoot.setLayoutParams(params);

        ImageView img = findViewById(R.id.img);
        // Decodes the image at the 20 by 24 dp pixel size and fits it centered into the ImageView.
        GlideUtils.with(this).load(img_url).asBitmap().fitCenter().decodeDesiredSize(IMAGE_WIDTH, IMAGE_HEIGHT).into(img);
        TextView title = findViewById(R.id.title);
        NullSafeOps.safeSetText(title, tit);
        TextView subTit = findViewById(R.id.sub_title);
        NullSafeOps.safeSetText(subTit, sub_tit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relaunch needs three things: no result yet, a stored intent, and activity_name equal to
        // MainFrameActivity; any other launcher gets no retry.
        if (!resultReceived && requestIntent != null && NullSafeOps.safeStringEquals("com.valdanor.pinduoduo.ui.activity.MainFrameActivity", activityName)) {
            // The 100 ms delay gives the launching page time to return to the top, which
            // restoreRequest checks before starting anything.
            HandlerBuilder.getMainHandler(ThreadBiz.HX).postDelayed("perm_activity_restore", this::restoreRequest, 100);
        }
    }

    /**
     * 发起请求的页面回到前台后，重新用原 intent 发起请求
     */
    private void restoreRequest() {
        // For example, checks with counts 0, 1 and 2 each fail and repost; the call that sees 3
        // returns, ending the loop.
        if (restoreAttempts >= 3) { // 避免无效死循环
            return;
        }
        Activity currentActivity = ActivityTracker.getInstance().getTopActivity();
        // Relaunches only from the activity named in the intent, using the unchanged intent, so
        // the permissions and request code repeat.
        if (!ActivityTracker.isActivityDead(currentActivity) && TextUtils.equals(currentActivity.getClass().getName(), activityName)) {
            IntentSender.startActivitySafe(currentActivity, requestIntent);
            Logger.i("Pdd.ScenePermissionRequestActivity", "restoreRequest");
        } else {
            restoreAttempts++;
            HandlerBuilder.getMainHandler(ThreadBiz.HX).postDelayed("perm_activity_restore", this::restoreRequest, 100);
            Logger.i("Pdd.ScenePermissionRequestActivity",
                    "restoreRequest not start, try cnt: " + restoreAttempts + ", current: " + currentActivity);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set before anything else so that an onDestroy following this result never schedules a
        // relaunch.
        resultReceived = true;
        Logger.i("Pdd.ScenePermissionRequestActivity",
                "onRequestPermissionsResult.PermissionRequestBuilder@%s,permissions:%s,result:%s",
                requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        // The activity does not finish itself here; it passes itself along with the raw result and
        // request code.
        ScenePermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
