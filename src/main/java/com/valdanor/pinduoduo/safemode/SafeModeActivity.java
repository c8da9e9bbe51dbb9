/*
 * Runs a startup repair screen. It reads the repair mode, app name and auto-start flag from the
 * launching intent, then starts a repair on a button press, or at once when automatic update is
 * set. Starting goes through a network check, then a shrink animation of the icon, then an
 * io-thread task that prepares and starts FixManager while a handler-driven tick loop advances the
 * ring percent on FixImageView. When the ticks reach duration the screen switches to a finished
 * state, whose button completes the repair; the cancel button reports, closes the screen and calls
 * NetworkUtils.exitSafeMode.
 */
package com.valdanor.pinduoduo.safemode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 启动修复页面
 */
public class SafeModeActivity extends Activity implements View.OnClickListener {
    /**
     * Screen width in pixels at or below which onCreate hides the two spacer views; it is
     * converted once from 502 dp when the class loads.
     */
    private static final int widthThreshold = ScreenUtil.dip2px(502f);

    // In fix mode.
    private int safeMode = 1;

    private final FixManager fixManager = FixManager.getInstance();

    /**
     * Tick counter for the progress loop; starts at 1 and is reset to 1 by startProgress.
     */
    private int progress = 1;
    /**
     * Number of progress units that ends the run; with step 3 and one tick per 20 ms this is about
     * 500 ticks, roughly 10 seconds.
     */
    private int duration = 1500;
    /**
     * Units added per tick; startProgress recomputes it as duration * 20 / 10000, which is 3 for a
     * duration of 1500.
     */
    private int step = 1;

    private boolean autoUpdate;
    private String appName;

    // Shows the percent of progress.
    private TextView progressText;
    // Custom view with circle progress bar. Also capable of loading image.
    private FixImageView fixImageView;
    // Big icon for:"fix", "finish".
    private ImageView safeIcon;
    // The RelativeLayout contains safeIcon.
    private RelativeLayout fixImageLayout;
    // 正在修复提示文案区块
    private View progressLayout;
    // 顶部标题
    private TextView topHint;
    // 首次进入时，底部提示文案
    private TextView bottomHint;
    // 修复中的提示文案
    private TextView fixHint;
    // 立即修复按钮
    private TextView fixButton;
    // 取消按钮
    private TextView ignoreButton;

    // Scale loading imageView.
    private AnimatorSet animatorSet;
    // Handler created by the thread pool.
    private final Handler handler = ThreadPool.getInstance().newMainHandler2(ThreadBiz.HX, "safe_mode_activity");

    /**
     * The tick loop continues only while both flags are false; once either is true, the next tick
     * neither advances nor reposts itself.
     */
    private boolean cancelled = false;
    private boolean paused = false;

    /**
     * Assigned in onCreate before any path can reach startProgress, so the tick runnable uses it
     * without a null check.
     */
    private ProgressListener progressListener;

    /**
     * Each run adds step to progress. Below duration it reports progress and reposts itself after
     * 20 ms; at or above duration it calls onFinish and stops reposting, which ends the loop. For
     * example, starting from 1 with step 3, progress passes 1498 and then reaches 1501, which
     * triggers onFinish.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!cancelled && !paused) {
                progress += step;
                if (progress >= duration) {
                    progressListener.onFinish();
                } else {
                    progressListener.onProgress(progress, duration);
                    handler.postDelayed(progressRunnable, 20);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extra parsing is guarded so a bad intent only logs; fields keep their defaults, or
        // whatever was read before the failure.
        try {
            Intent intent = getIntent();
            safeMode = intent.getIntExtra("pdd_safe_mode_", 1);
            appName = intent.getStringExtra("app_name");
            autoUpdate = intent.getBooleanExtra("automatic_update", false);
        } catch (Exception e) {
            Logger.i("PDD.SafeModeActivity", "onCreate parse intent exception:" + Log.getStackTraceString(e));
        }
        // Falls back to the default app name when the extra is missing or empty, because the title
        // and finish texts format it in.
        if (appName == null || appName.isEmpty()) {
            appName = getString(R.string.lib_safe_mode_default_app_name);
        }
        Logger.i("PDD.SafeModeActivity", "onCreate mode " + safeMode);
        // The mode is handed to FixManager before init and before any repair can start.
        FixManager.getInstance().setMode(safeMode);
        FixManager.getInstance().init();
        setContentView(R.layout.lib_activity_safe_mode);
        // progressText 展示进度百分比
        progressText = (TextView) findViewById(R.id.tv_fix_step);
        // 圆形进度条
        fixImageView = (FixImageView) findViewById(R.id.iv_fix);
        // 安全图标
        safeIcon = (ImageView) findViewById(R.id.iv_safe);
        fixImageLayout = (RelativeLayout) findViewById(R.id.rl_fix_png);
        // 正在修复提示文案区块
        progressLayout = findViewById(R.id.ll_fix_progress);
        // 顶部标题
        topHint = (TextView) findViewById(R.id.tv_hint_top);
        // 首次进入时，底部提示文案
        bottomHint = (TextView) findViewById(R.id.tv_hint_bottom);
        // 华为机型显示提示文案
        if (RomOsUtil.isHuawei()) {
            // This extra hint is made visible only when RomOsUtil reports a Huawei ROM; otherwise
            // it keeps its layout visibility.
            TextView hwHint = (TextView) findViewById(R.id.tv_hint_hw);
            hwHint.setVisibility(View.VISIBLE);
        }
        // 立即修复按钮
        fixButton = (TextView) findViewById(R.id.btn_fix);
        fixButton.setOnClickListener(this);
        // 顶部标题
        SafeCalls.setText(topHint, SafeCalls.formatSafely(getString(R.string.lib_safe_mode_fix_start_top), appName));
        // 首次进入时，底部提示文案
        SafeCalls.setText(bottomHint, getString(R.string.lib_safe_mode_fix_start_bottom));
        fixHint = (TextView) findViewById(R.id.tv_fix_hint);

        ignoreButton = (TextView) findViewById(R.id.btn_ignore);
        ignoreButton.setOnClickListener(this);

        // The ring view stays hidden until onStart swaps it in for the icon layout.
        fixImageView.setVisibility(View.GONE);

        // On screens no wider than the threshold, the two spacer views are set to GONE so they
        // take no space.
        if (ScreenUtil.getDisplayWidth(this) <= widthThreshold) {
            View v1 = findViewById(R.id.v_hide_space);
            SafeCalls.setVisibility(v1, View.GONE);
            View v2 = findViewById(R.id.v_hide_space2);
            SafeCalls.setVisibility(v2, View.GONE);
        }
        this.progressListener = new ProgressListener() {
            private long startTime;

            @Override
            public void onProgress(final int currentProgress, final int total) {
                // The integer percent is divided by total + 1 so it stays below 100 until
                // onFinish. Progress 750 of 1500 gives 75000 / 1501 = 49, and the last tick, 1498,
                // gives 99.
                final int percentProgress = currentProgress * 100 / (total + 1);
                // UI changes are posted because the first call comes from startProgress on the io
                // thread; later calls come from the tick runnable.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fixImageView.setPercent(percentProgress);
                        SafeCalls.setText(progressText, SafeCalls.formatSafely("%d%%", percentProgress));
                        fixButton.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onStart() {
                // Holds the start time here; onFinish overwrites it with the elapsed milliseconds.
                startTime = System.currentTimeMillis();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // INVISIBLE keeps the icon layout's space while the ring shows, and
                        // setFixMode(1) below makes FixImageView draw the ring instead of its
                        // image.
                        fixImageLayout.setVisibility(View.INVISIBLE);
                        fixImageView.setVisibility(View.VISIBLE);
                        // Mode 2 uses the _3 text set and hides the cancel button; any other mode
                        // uses the default texts and keeps cancel visible.
                        if (2 == safeMode) {
                            // 顶部标题
                            SafeCalls.setText(topHint, getString(R.string.lib_safe_mode_fix_fixing_top_3));
                            // 底部提示文案
                            SafeCalls.setText(bottomHint, getString(R.string.lib_safe_mode_fix_fixing_bottom_3));
                            // 修复中的提示文案
                            SafeCalls.setText(fixHint, getString(R.string.lib_safe_mode_fixing_3));
                            ignoreButton.setVisibility(View.GONE);
                        } else {
                            // 顶部标题
                            SafeCalls.setText(topHint, getString(R.string.lib_safe_mode_fix_fixing_top));
                            // 底部提示文案
                            SafeCalls.setText(bottomHint, getString(R.string.lib_safe_mode_fix_fixing_bottom));
                            // 修复中的提示文案
                            SafeCalls.setText(fixHint, getString(R.string.lib_safe_mode_fixing));
                        }
                        fixImageView.setFixMode(1);
                        SafeCalls.setVisibility(progressLayout, View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFinish() {
                // Reuses startTime to hold the elapsed run time for the log.
                startTime = System.currentTimeMillis() - startTime;
                Logger.i("PDD.SafeModeActivity", "total " + startTime);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (2 == safeMode) {
                            // 顶部标题
                            SafeCalls.setText(topHint, getString(R.string.lib_safe_mode_fix_finished_top_3));
                            // 底部提示文案
                            SafeCalls.setText(bottomHint, SafeCalls.formatSafely(getString(R.string.lib_safe_mode_fix_finished_bottom_3), appName));
                        } else {
                            // Modes other than 2 format the app name into both the title and the
                            // bottom text.
                            SafeCalls.setText(topHint, SafeCalls.formatSafely(getString(R.string.lib_safe_mode_fix_finished_top), appName));
                            SafeCalls.setText(bottomHint, SafeCalls.formatSafely(getString(R.string.lib_safe_mode_fix_finished_bottom),appName));
                        }
                        // Restores the icon with the OK image, turns the button into the finish
                        // button and zooms the icon back in; setFixMode(2) makes later clicks take
                        // the finish branch in onClick.
                        SafeCalls.setVisibility(progressLayout, View.GONE);
                        fixImageView.setFixMode(2);
                        safeIcon.setImageResource(R.drawable.lib_safe_mode_ok);
                        fixButton.setVisibility(View.VISIBLE);
                        fixButton.setEnabled(true);
                        fixButton.setText(R.string.lib_safe_mode_btn_finish);
                        fixImageView.setVisibility(View.GONE);
                        fixImageLayout.setVisibility(View.VISIBLE);
                        animateImage(true);
                    }
                });
            }
        };

        // With automatic update, the repair begins right away through the same network check as a
        // button press.
        if (autoUpdate) {
            checkNetworkAndStart();
        }

        // Reporting runs on an io thread so it does not delay onCreate.
        ThreadPool.getInstance().ioTask(ThreadBiz.HX, "SafeModeActivity#onCreate", new Runnable() {
            @Override
            public void run() {
                reportStartMode();
            }
        });
    }

    private void reportStartMode() {
        // Mode 1 is reported as cache cleaning, and every other mode as apk upgrade.
        SafeModeReporter.reportStartMode(safeMode == 1 ? "clean cache mode" : "upgrade apk mode");
    }

    /**
     * Scales the icon layout on both axes together over 250 ms: zoom true grows it from 0 to 1
     * with deceleration, and zoom false shrinks it from 1 to 0 with acceleration. Only the shrink
     * attaches a listener, which removes itself at the end and starts the repair, so a repair
     * begins after the icon has vanished. The interpolator is set only on API 22 and above; older
     * versions keep the default.
     */
    private void animateImage(boolean zoom) {
        float min = zoom ? 0.0f : 1.0f;
        float max = zoom ? 1.0f : 0.0f;
        animatorSet = new AnimatorSet();
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(fixImageLayout, "scaleX", min, max);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(fixImageLayout, "scaleY", min, max);
        animatorSet.playTogether(animatorScaleX, animatorScaleY);
        if (!zoom) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Logger.d("PDD.SafeModeActivity", "On Animation End");
                    SafeModeActivity.this.animatorSet.removeListener(this);
                    startFixAfterAnimation();
                }
            });
        }
        animatorSet.setDuration(250);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            animatorSet.setInterpolator(zoom ? new DecelerateInterpolator() : new AccelerateInterpolator());
        }
        Logger.d("PDD.SafeModeActivity", "Execute Image Scale Animation Zoom:%s", zoom);
        animatorSet.start();
    }

    /**
     * Moves startFix off the main thread onto the io pool.
     */
    private void startFixAfterAnimation() {
        ThreadPool.getInstance().ioTask(ThreadBiz.HX, "SafeModeActivity#startFix", new Runnable() {
            @Override
            public void run() {
                startFix();
            }
        });
    }

    /**
     * Prepares FixManager, starts the timer-driven progress, then starts the actual repair. The
     * shown percent comes only from the tick loop, not from FixManager, so the finished state
     * appears once the ticks reach duration.
     */
    private void startFix() {
        fixManager.prepareFix();
        // Passes an anonymous FixOptions that overrides nothing.
        FixOptions fixOptions = new FixOptions() {
        };
        startProgress();
        // Start fixing.
        FixManager.getInstance().startFix(getApplicationContext(), safeMode, fixOptions);
        SafeModeReporter.reportStartFix(safeMode == 1 ? "clean cache mode" : "upgrade apk mode");
    }

    /**
     * Resets progress to 1 and derives step so that duration units take about 10000 ms at one tick
     * per 20 ms (1500 * 20 / 10000 = 3). It then shows the running state, reports the first value
     * and schedules the first tick.
     */
    private void startProgress() {
        progress = 1;
        step = duration * 20 / 10000;
        progressListener.onStart();
        progressListener.onProgress(progress, duration);
        handler.postDelayed(progressRunnable, 20);
    }

    /**
     * Only logs the mode of the new intent; safeMode and the screen keep what onCreate read, and
     * since setIntent is not called, getIntent still returns the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Logger.i("PDD.SafeModeActivity",
                    "onNewIntent mode " + intent.getIntExtra("pdd_safe_mode_", 1));
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fix) {
            // Mode 0 means no repair has started, so the click begins one; after onFinish the mode
            // is 2 and the click completes the repair. During mode 1 the button is hidden by
            // onProgress.
            if (fixImageView.getFixMode() == 0) {
                // Goto fixing.
                checkNetworkAndStart();
            } else {
                // Finish the fix.
                v.setEnabled(false);
                // The button was just disabled so further taps cannot enter this branch again;
                // reporting runs on an io thread before FixManager finishes the repair.
                reportFinishAndExit();
                FixManager.getInstance().finishFix(getApplicationContext(), safeMode);
            }
        } else if (id == R.id.btn_ignore) {
            // Cancel reports, closes the screen and calls NetworkUtils.exitSafeMode with the
            // application context, which stays valid after finish.
            reportDownloadFailedAndExit();
            // 取消按钮
            finish();
            NetworkUtils.exitSafeMode(getApplicationContext());
        }
    }

    /**
     * Without a network it only shows a centered toast and reports; with a network it disables the
     * button and runs the shrink animation that leads into the repair.
     */
    private void checkNetworkAndStart() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            fixButton.setEnabled(false);
            animateImage(false);
        } else {
            // No network available
            Toast toast = Toast.makeText(getApplicationContext(), R.string.lib_safe_mode_check_network, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            reportBadNetwork();
        }
    }

    private void reportBadNetwork() {
        ThreadPool.getInstance().ioTask(ThreadBiz.HX, "SafeModeActivity#reportBadNetwork", new Runnable() {
            @Override
            public void run() {
                SafeModeReporter.reportBadNetwork();
            }
        });
    }

    private void reportFinishAndExit() {
        ThreadPool.getInstance().ioTask(ThreadBiz.HX, "SafeModeActivity#reportFinishAndExit", new Runnable() {
            @Override
            public void run() {
                SafeModeReporter.reportFinishAndExit();
            }
        });
    }

    private void reportDownloadFailedAndExit() {
        ThreadPool.getInstance().ioTask(ThreadBiz.HX, "SafeModeActivity#reportDownloadApkFailedAndExit", new Runnable() {
            @Override
            public void run() {
                SafeModeReporter.reportDownloadApkFailedAndExit();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * super is not called, so the back key only logs and cannot close the screen.
     */
    @Override
    public void onBackPressed() {
        Logger.i("PDD.SafeModeActivity", "onBackPressed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending tick so the loop stops once the activity is destroyed.
        handler.removeCallbacks(progressRunnable);
    }
}
