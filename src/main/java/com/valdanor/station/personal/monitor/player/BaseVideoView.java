/*
 * Builds a video panel from an inflated layout holding a player container, a quality label, time
 * text, a progress bar, a fullscreen button and an overlay. Clicks on the player view, a quality
 * choice and the overlay go to one PlayerOpListener. Fullscreen moves the layout's top-level child
 * from this view into the activity's decor view, requests landscape and sets immersive flags, and
 * exiting undoes each step. The fullScreen flag guards both directions so repeated calls do
 * nothing, and regaining window focus reapplies the immersive flags. The chosen quality is held
 * only as the label's text, which getPlayQuality reads back.
 */
package com.valdanor.station.personal.monitor.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.personal.monitor.play.PlayQuality;
import com.valdanor.station.personal.monitor.timeselector.DateUtils2;

/**
 * 实现播放器的播放画面+控制组件（时间、进度、清晰度、全屏）的基础view
 * 子类负责控制播放行为
 *
 * @ClassName BaseVideoView
 * @Description: 包含视频播放器画面和基础的控制组件
 **/
public class BaseVideoView extends FrameLayout {
    private static final String TAG = "SPlay.BaseVideoView";
    private TextView qualityText;
    private ImageView fullScreenButton;
    private SeekBar progressBar;
    private TextView timeText;
    //播放器view的容器
    protected FrameLayout playerContainer;
    //播放器本身view
    private View playerView;
    //控制全屏
    protected boolean fullScreen;
    //组件操作的回调
    private PlayerOpListener opListener;
    //播放器状态，10：普通，11：全屏
    protected int playerState = 10;
    //遮罩层
    private View overlayView;

    /**
     * Both constructors call initViews, so an override in a subclass runs before that subclass's
     * own field initializers.
     */
    public BaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * 设置场景为沉浸式
     *
     * @param root 用于设置部分属性的view
     */
    private void enterImmersive(ViewGroup root) {
        // Returns without touching root when the context is not a BaseStationActivity, which also
        // covers the null decor view that onWindowFocusChanged can pass in that case.
        BaseStationActivity activity = getActivity();
        if(activity == null) return;
        int uiOptions = root.getSystemUiVisibility();

        //显示虚拟按键的时候隐藏
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        //在KITKAT之前，此flag无效
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        root.setSystemUiVisibility(uiOptions);


        Activity a = getActivity();
        if(a == null) return;
        Window window = a.getWindow();
        if(window == null) return;
        // Using FLAG_FULLSCREEN as both value and mask sets only that flag and leaves the other
        // window flags as they are.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    /**
     * 恢复为普通窗口，添加虚拟键
     *
     * @param root 用于设置部分属性的view
     */
    private void exitImmersive(ViewGroup root) {
        BaseStationActivity activity = getActivity();
        if(activity == null) return;
        int uiOptions = root.getSystemUiVisibility();
        // Clears only the two bits that enterImmersive set, so any other visibility flags survive
        // the exit.
        uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        root.setSystemUiVisibility(uiOptions);

        Activity a = getActivity();
        if(a == null) return;
        Window window = a.getWindow();
        if(window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Builds a new focusable popup on each tap, so a tap outside it dismisses it. Each option
     * highlights itself, writes its text into the label, notifies the listener and dismisses the
     * popup. The listener is notified even when the option that was already active is chosen
     * again.
     */
    private void showQualityPopup() {
        View popupLayout =
                LayoutInflater.from(getContext()).inflate(R.layout.popup_window_quality_select, null);
        PopupWindow popup =
                new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);
        TextView highQualityView = popupLayout.findViewById(R.id.highQualityView);
        TextView smoothView = popupLayout.findViewById(R.id.smoothView);
        // The active option is taken from the label text: only an exact "高清" counts as high
        // quality, and any other text highlights the smooth option.
        if (TextUtils.equals(qualityText.getText(), "高清")) {
            highQualityView.setTextColor(ColorParser.parseColor("#FFFFFF"));
            smoothView.setTextColor(ColorParser.parseColor("#99FFFFFF"));
        } else {
            highQualityView.setTextColor(ColorParser.parseColor("#99FFFFFF"));
            smoothView.setTextColor(ColorParser.parseColor("#FFFFFF"));
        }
        highQualityView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                highQualityView.setTextColor(ColorParser.parseColor("#FFFFFF"));
                smoothView.setTextColor(ColorParser.parseColor("#99FFFFFF"));
                NullSafeOps.safeSetText(qualityText, "高清");
                notifyQualityChanged();
                popup.dismiss();
            }
        });
        smoothView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                highQualityView.setTextColor(ColorParser.parseColor("#99FFFFFF"));
                smoothView.setTextColor(ColorParser.parseColor("#FFFFFF"));
                NullSafeOps.safeSetText(qualityText, "标清");
                notifyQualityChanged();
                popup.dismiss();
            }
        });
        // The offsets are given in dp and converted to pixels, so the popup is placed the same way
        // at any screen density.
        IntentSender.showDropDownWithOffset(
                popup, qualityText,
                -ScreenUtil.dip2px(26f),
                -ScreenUtil.dip2px(127f)
        );
    }

    private void notifyQualityChanged() {
        // Does nothing while no listener is set.
        ConsumerUtil.acceptIfNonNull(opListener, opListener -> opListener.onQualityChanged());
    }

    protected void initViews(@NonNull Context context) {
        // With attachToRoot true, the returned root is this view itself, so getChildAt(0) is the
        // layout's top-level view. That is the view moved into the decor view in fullscreen.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_base_video_view, this, true);
        playerContainer = root.findViewById(R.id.player_container);
        playerView = this.getChildAt(0);
        playerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsumerUtil.acceptIfNonNull(opListener, opListener -> opListener.onPlayerClick());
            }
        });
        qualityText = root.findViewById(R.id.qualityText);
        qualityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {showQualityPopup();
            }
        });
        timeText = root.findViewById(R.id.timeText);
        progressBar = root.findViewById(R.id.progressBar);
        fullScreenButton = root.findViewById(R.id.fullScreenButton);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles between modes, using the same flag that both fullscreen
                // methods check.
                if (!isFullScreen()) {
                    enterFullScreen();
                } else {
                    exitFullScreen();
                }
            }
        });
        overlayView = root.findViewById(R.id.overlayView);
        overlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsumerUtil.acceptIfNonNull(opListener, opListener -> opListener.onOverlayClick());
            }
        });
    }

    /**
     * 更新进度
     *
     * @param total 总时长
     * @param played 已播放
     */
    public void updateProgress(long total, long played) {
        // A total of zero or less is treated as 1 with nothing played, which avoids dividing by
        // zero and shows 0%. Played time is capped at the total. For example, total 90000 and
        // played 30000 give 33.33, which is rounded to 33.
        if(total <= 0) {
            total = 1;
            played = 0;
        }
        if(played > total) played = total;
        float p = (float)played / total *100;
        try {
            String playedStr = DateUtils2.formatDuration(played);
            String totalStr = DateUtils2.formatDuration(total);
            timeText.setText(playedStr + "/" + totalStr);
            progressBar.setProgress(Math.round(p));
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    public void showTimeText(boolean show) {
        // INVISIBLE rather than GONE keeps the space both views take, so the layout does not
        // shift.
        timeText.setVisibility(show ? VISIBLE : INVISIBLE);
        progressBar.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void enterFullScreen() {
        // The orientation is requested before the decor view check, but fullScreen becomes true
        // only once the decor view is known, so a failed attempt can be retried.
        if (this.fullScreen) {
            return;
        }
        BaseStationActivity a = getActivity();
        if(a == null) return;
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ViewGroup decorView = getDecorView();
        if(decorView == null) return;
        this.fullScreen = true;
        enterImmersive(decorView);
        // The view must leave its current parent before it is added to the decor view, because a
        // view can have only one parent.
        this.removeView(playerView);
        decorView.addView(playerView);
        //全屏
        setPlayerState(11);
    }

    @Nullable
    protected BaseStationActivity getActivity() {
        // Only a context that is itself a BaseStationActivity qualifies. A wrapping context is not
        // unwrapped and gives null, which turns off the fullscreen and immersive paths.
        if(getContext() instanceof BaseStationActivity) {
            return (BaseStationActivity) getContext();
        } else {
            return null;
        }
    }

    @Nullable
    protected ViewGroup getDecorView() {
        Activity a = getActivity();
        if(a == null) return null;
        return (ViewGroup) a.getWindow().getDecorView();
    }

    public ViewGroup getPlayerContainer() {
        return playerContainer;
    }

    public void exitFullScreen() {
        if (!this.fullScreen) {
            return;
        }
        BaseStationActivity a = getActivity();
        if(a == null) return;
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ViewGroup decorView = getDecorView();
        if(decorView == null) return;
        // Mirrors enterFullScreen: the flag is cleared only after the decor view is found, then
        // the player view is moved back into this view.
        this.fullScreen = false;
        exitImmersive(decorView);
        decorView.removeView(playerView);
        this.addView(playerView);
        //普通
        setPlayerState(10);
    }

    /**
     * 是否在全屏模式
     *
     * @return true：全屏
     */
    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setOverlayVisible(boolean show) {
        // GONE removes the overlay from layout as well as from view.
        NullSafeOps.setViewVisibility(overlayView, show?VISIBLE:GONE);
    }

    /**
     * view获得焦点的时候。重新设置为沉浸样式，防止虚拟按键样式被清除。
     *
     * @param hasWindowFocus true：页面可以接收事件
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The immersive flags are reapplied only when focus is gained in fullscreen, so the
        // navigation bar does not stay visible after a dialog or after switching apps.
        if (hasWindowFocus) {
            if (fullScreen) {
                enterImmersive(getDecorView());
            }
        }
    }

    /**
     * Holds one listener. A new call replaces the old one, and null stops all callbacks.
     */
    public void setBaseVideoOpListener(PlayerOpListener opListener) {
        this.opListener = opListener;
    }

    protected void setPlayerState(int playerState) {
        this.playerState = playerState;
    }

    public PlayQuality getPlayQuality() {
        // Reads the same label text the popup writes, so the result always matches the last option
        // chosen.
        if(TextUtils.equals(qualityText.getText(), "高清")) {
            return PlayQuality.HIGH_QUALITY;
        } else {
            return PlayQuality.SMOOTH;
        }
    }
}
