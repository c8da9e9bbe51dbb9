/*
 * Slide-to-confirm control: a FrameLayout that inflates a SeekBar, a tip label and an animated
 * arrow. Dragging the thumb to max disables the bar and shows the completed look. 800 ms later, on
 * the UI thread, it calls the CompleteListener, at most once per second. Releasing before max
 * snaps back to 0 and restarts the arrow animation. The bar stays disabled until resetSeekBar
 * restores the idle look from the count last passed to setTextTips.
 */
package com.valdanor.station.push_repo.batch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;

public final class BatchSeekBar extends FrameLayout {
    private int count;
    private SeekBar seekBar;
    private TextView tipsText;
    private ImageView arrowView;
    private ImageView hintView;
    private Animation slideAnimation;
    /**
     * True while dragging and after completion. In both states it keeps the arrow animation from
     * restarting itself at its end.
     */
    private boolean interacting;
    private CompleteListener completeListener;
    // debounces the completion callback to at most once per second
    private long lastCallbackTime;

    public BatchSeekBar(Context context, AttributeSet attr) {
        this(context, attr, -1);
    }

    public BatchSeekBar(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.batch_seek_bar, this, true);
        tipsText = (TextView) findViewById(R.id.tv_seek_tips);
        arrowView = (ImageView) findViewById(R.id.iv_seek_arrow);
        hintView = (ImageView) findViewById(R.id.iv_seek_arrow_hint);
        // The extra hint image is hidden at creation, and nothing in this class shows it again.
        if (hintView != null) {
            NullSafeOps.safeSetImageVisibility(hintView, View.GONE);
        }
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.batch_seek_anim);
        // The arrow loops because the same animation is started again from onAnimationEnd. Once
        // the loop stops, only a release before max or resetSeekBar starts it again.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // start only user not dragging
                if (!interacting)
                    arrowView.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        arrowView.startAnimation(slideAnimation);
        seekBar = (SeekBar) findViewById(R.id.sb_seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // maybe triggered multiple time, need a guard clause
                if (!sb.isEnabled())
                    return;
                // The check reads the bar's own progress and ignores fromUser, so any change that
                // reaches max, including one set in code, completes the slide.
                if (sb.getProgress() == sb.getMax()) {
                    // disable until next reset to prevent triggered multiple times
                    sb.setEnabled(false);
                    showCompleteState("操作完成");
                    // After the 800 ms delay, onComplete runs only if a listener is set and more
                    // than 1000 ms have passed since the last delivered call.
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "BatchSeekBar#initView", new Runnable() {
                        @Override
                        public void run() {
                            if (completeListener != null && System.currentTimeMillis() - lastCallbackTime > 1000L) {
                                lastCallbackTime = System.currentTimeMillis();
                                completeListener.onComplete();
                            }
                        }
                    }, 800L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Hiding the arrow and setting interacting stops the looping animation while the
                // thumb is held.
                interacting = true;
                NullSafeOps.safeSetImageVisibility(arrowView, View.GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Released short of max, the thumb returns to 0 and the arrow comes back. At max,
                // the completed state set in onProgressChanged stays.
                if (sb.getProgress() != sb.getMax()) {
                    sb.setProgress(0);
                    interacting = false;
                    NullSafeOps.safeSetImageVisibility(arrowView, View.VISIBLE);
                    arrowView.startAnimation(slideAnimation);
                }
            }
        });
        seekBar.setPadding(0, 0, 0, 0);
    }

    /**
     * Swaps in the end thumb with a 63 dp offset, hides the arrow and stops its loop. It does not
     * disable the bar, so an outside call leaves the bar enabled.
     */
    public void showCompleteState(String msg) {
        NullSafeOps.safeSetText(tipsText, msg);
        seekBar.setThumb(getContext().getResources().getDrawable(R.drawable.thumb_end_bg));
        seekBar.setThumbOffset(ScreenUtil.dip2px(63f));
        NullSafeOps.safeSetImageVisibility(arrowView, View.GONE);
        interacting = true;
    }

    public void resetSeekBar() {
        setTextTips(count);
        // Progress goes to 0 while the bar is still disabled, so the guard in onProgressChanged
        // ignores this change. The bar is re-enabled only at the end.
        seekBar.setProgress(0);
        seekBar.setThumb(getContext().getResources().getDrawable(R.drawable.thumb_bg));
        seekBar.setThumbOffset(-ScreenUtil.dip2px(3f));
        NullSafeOps.safeSetImageVisibility(arrowView, View.VISIBLE);
        arrowView.startAnimation(slideAnimation);
        interacting = false;
        seekBar.setEnabled(true);
    }

    public int getCount() {
        return count;
    }

    public void setSeekBarListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * The count is stored for resetSeekBar. A positive count is appended in full-width parentheses
     * (5 gives "（5）"); zero or a negative count shows the plain prompt.
     */
    public void setTextTips(int count) {
        this.count = count;
        if (count > 0) {
            NullSafeOps.safeSetText(tipsText, "右滑确认入库（" + count + "）");
        }else {
            NullSafeOps.safeSetText(tipsText, "右滑确认入库");
        }
    }

    public interface CompleteListener {
        void onComplete();
    }
}
