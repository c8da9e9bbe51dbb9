/*
 * A slide-to-confirm control. Dragging the SeekBar to its end disables the bar and calls
 * ProgressEndListener; if no listener is set, the bar resets instead. While the bar is idle, an
 * arrow animation loops by restarting itself each time it ends, until touching becomes true.
 * Releasing short of the end snaps progress back to 0. After a completion, the host calls
 * showFinished to show the done state, or restart to bring back the start state and re-enable the
 * bar.
 */
package com.valdanor.station.rural_scan_component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public final class RuralSeekBar extends FrameLayout {

    /**
     * Time of the last accepted completion in epoch milliseconds; because it starts at 0, the
     * first completion always passes the 1000 ms gap check.
     */
    private long lastEndTime;

    public interface ProgressEndListener {
        void onProgressEnd();
    }

    private TextView tipText;
    private SeekBar seekBar;
    private Animation anim;
    private ImageView arrowView;
    private ImageView endIcon;
    /**
     * True while a finger is on the bar or after showFinished; it stops the arrow loop.
     */
    private boolean touching = false;

    private ProgressEndListener listener;

    /**
     * Hint stored by setText; restart shows it in place of the default hint when it is non-empty.
     */
    private String text;

    public RuralSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RuralSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RuralCameraPreView);
            attributes.recycle();
        }
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.batch_seek_bar, this, true);
        tipText = findViewById(R.id.tv_seek_tips);
        NullSafeOps.safeSetText(tipText, "右滑确认上传"); // the start state restart() brings back; setText gives a page's own
        arrowView = findViewById(R.id.iv_seek_arrow);
        endIcon = findViewById(R.id.iv_seek_arrow_hint);
        NullSafeOps.safeSetImageVisibility(endIcon, GONE);

        anim = AnimationUtils.loadAnimation(context, R.anim.batch_seek_anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting from the end callback makes the one-shot animation loop; once
                // touching is true, the current cycle finishes and the loop stops.
                if (!touching) {
                    arrowView.startAnimation(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        arrowView.startAnimation(anim);

        seekBar = findViewById(R.id.sb_seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With this A/B switch on (default true), a completion needs progress at max and
                // more than 1000 ms since the last accepted one, so repeated callbacks at max
                // within a second fire once.
                if (AbTest.isTrue("ab_station_seekbar_opt_2290", true)) {
                    if (seekBar.isEnabled() && seekBar.getProgress() >= seekBar.getMax()) {
                        PLog.i("RuralSeekBar", "onProgressChanged");
                        if (System.currentTimeMillis() - lastEndTime > 1000) {
                            lastEndTime = System.currentTimeMillis();
                            if (listener != null) {
                                // Disabling the bar before the callback stops later progress
                                // changes from firing again until restart re-enables it.
                                seekBar.setEnabled(false);
                                listener.onProgressEnd();
                            } else {
                                restart();
                            }
                        }
                    }
                } else {
                    // With the switch off, the threshold is 98% of max and there is no time gap:
                    // with max 100, progress 99 or 100 fires, but 98 does not, since 98 > 98.0 is
                    // false.
                    if (seekBar.isEnabled() && seekBar.getProgress() > seekBar.getMax() * 0.98) {
                        PLog.i("RuralSeekBar", "onProgressChanged");
                        if (listener != null) {
                            seekBar.setEnabled(false);
                            listener.onProgressEnd();
                        } else {
                            restart();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                PLog.i("RuralSeekBar", "onStartTrackingTouch");
                touching = true;
                NullSafeOps.safeSetImageVisibility(arrowView, GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PLog.i("RuralSeekBar", "onStopTrackingTouch:" + seekBar.getProgress() + ", " + seekBar.getMax());
                // A release exactly at max leaves progress there for the completion path; anything
                // short snaps to 0 and restarts the arrow loop.
                if (seekBar.getProgress() != seekBar.getMax()) {
                    seekBar.setProgress(0);
                    touching = false;
                    NullSafeOps.safeSetImageVisibility(arrowView, VISIBLE);
                    arrowView.startAnimation(anim);
                }
            }
        });
        seekBar.setPadding(0, 0, 0, 0);
    }

    /**
     * Swaps in the end thumb with a 63 dp offset and sets touching so the arrow loop does not
     * resume; progress and the enabled state are left as they are.
     */
    public void showFinished(String tip) {
        NullSafeOps.safeSetText(tipText, tip);
        seekBar.setThumb(getContext().getResources().getDrawable(R.drawable.thumb_end_bg));
        seekBar.setThumbOffset(ScreenUtil.dip2px(63));
        NullSafeOps.safeSetImageVisibility(arrowView, GONE);
        touching = true;
    }

    /**
     * Undoes showFinished and a completion: progress 0, the normal thumb at -3 dp, the stored hint
     * or the default, a running arrow, touching cleared and the bar enabled.
     */
    public void restart() {
        PLog.i("RuralSeekBar", "onRestart");
        seekBar.setProgress(0);
        seekBar.setThumb(getContext().getResources().getDrawable(R.drawable.thumb_bg));
        seekBar.setThumbOffset(-ScreenUtil.dip2px(3));
        if (!TextUtils.isEmpty(text)) {
            NullSafeOps.safeSetText(tipText, text);
        } else {
            NullSafeOps.safeSetText(tipText, "右滑确认上传");
        }
        NullSafeOps.safeSetImageVisibility(arrowView, VISIBLE);
        arrowView.startAnimation(anim);
        touching = false;
        seekBar.setEnabled(true);
    }

    public void setSeekBarListener(ProgressEndListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the text now and keeps it for later restart calls; null or empty text makes restart
     * fall back to the default hint.
     */
    public void setText(String text) {
        this.text = text;
        NullSafeOps.safeSetText(tipText, text);
    }
}
