/*
 * Extends the request activity to launch the same request again if it is destroyed without a
 * permission result while the recorded top activity was the main frame activity. onCreate keeps
 * the intent and the originating task and top-activity extras. onDestroy posts restoreRequest on
 * the main handler after 100 ms. restoreRequest retries until the tracker's top activity is alive
 * and of the recorded class, then starts the saved intent from it. onRequestPermissionsResult sets
 * the received flag before delegating.
 */
package com.valdanor.pinduoduo.permission.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.station.biztools.utils.IntentSender;

public class PermissionRequestActivityV2 extends PermissionRequestActivity {

    private Intent requestIntent;

    private boolean permissionResultReceived = false;

    /**
     * originTaskId and topActivityHash are only logged here; matching uses topActivityName alone.
     */
    private int originTaskId = -1;
    private String topActivityName = "";
    private String topActivityHash = "";
    /**
     * Counts failed restore checks for this destroyed instance.
     */
    private int restoreAttempts = 0;

    private void restoreRequest() {
        // The first check from onDestroy plus three reposts gives at most four checks: attempts go
        // 0→1→2→3, and the fourth call stops at the cap.
        if (restoreAttempts >= 3) {
            return;
        }

        Activity currentActivity = ActivityTracker.getInstance().getTopActivity();
        // The top activity is matched by class name only, so any live instance of the recorded
        // class qualifies.
        if (ActivityTracker.isActivityDead(currentActivity) ||
                !TextUtils.equals(currentActivity.getClass().getName(), topActivityName)) {
            restoreAttempts++;
            ThreadPool.getInstance().getMainHandler(ThreadBiz.CS).postDelayed(
                    "perm_activity_restore",
                    this::restoreRequest,
                    100L);
            Logger.i("PermissionRequestActivityV2", "restore not start, try cnt: " + restoreAttempts + ", current: " + currentActivity);
            return ;
        }

        // Reusing the original intent carries every extra over, so the new instance repeats the
        // same request.
        IntentSender.startActivitySafe(currentActivity, requestIntent);
        Logger.i("PermissionRequestActivityV2", "restore request");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            requestIntent = intent;
            originTaskId = intent.getIntExtra("task_id", -1);
            topActivityName = intent.getStringExtra("activity_name");
            topActivityHash = intent.getStringExtra("activity_hash");
            Logger.d("PermissionRequestActivityV2", "taskId check, origin: " + originTaskId +
                    ", new: " + getTaskId() + ", topActivityName: " + topActivityName + ", topActivityHash: " + topActivityHash);
        }

        Logger.i("PermissionRequestActivityV2", "request onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Restores only when no result arrived and the request came from the main frame activity.
        if (!permissionResultReceived
                && requestIntent != null
                && NullSafeOps.safeStringEquals("com.valdanor.pinduoduo.ui.activity.MainFrameActivity", topActivityName)) {
            ThreadPool.getInstance().getMainHandler(ThreadBiz.CS).postDelayed(
                    "perm_activity_restore",
                    this::restoreRequest,
                    100L);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set before delegating, so a later onDestroy sees that the result was delivered and does
        // not schedule a restore.
        permissionResultReceived = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
