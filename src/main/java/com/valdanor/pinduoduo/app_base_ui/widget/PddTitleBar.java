/*
 * A title bar with a left icon, a title area, share and right icons and a bottom divider, all
 * inflated from one layout into this RelativeLayout. The two-argument constructor reads the enable
 * flags and title from XML attributes before initView applies them. Clicks on the four tappable
 * views go to onClick, which forwards them by view id to a single TitleBarListener. Changes that
 * can alter the side widths re-run updateTitleWidth, which after layout sizes the title container
 * so it stays centered between the side blocks.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.widget.IconSVGView;
import com.valdanor.station.R;

public class PddTitleBar extends RelativeLayout implements View.OnClickListener {
    private TextView titleView;
    private IconSVGView leftIconView;
    private IconSVGView shareIconView;
    private IconSVGView rightIconView;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;
    private LinearLayout titleContainer;
    private View titleArea;
    private LinearLayout actionContainer;
    private View divider;
    private ImageView dividerIcon;
    private TitleBarListener listener;
    private boolean leftIconEnabled;
    private boolean shareEnabled;
    private boolean titleEnabled;
    private String title;
    /**
     * Kept for the posted width calculation, which runs after initView returns.
     */
    private Context context;
    private boolean dividerEnabled;

    public PddTitleBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PddTitleBar);
        // Attribute indexes follow the PddTitleBar styleable order. They are: left icon (shown by
        // default), divider (shown), share (hidden), title container (hidden) and the title
        // string.
        leftIconEnabled = typedArray.getBoolean(0, true);
        shareEnabled = typedArray.getBoolean(2, false);
        titleEnabled = typedArray.getBoolean(3, false);
        dividerEnabled = typedArray.getBoolean(1, true);
        title = typedArray.getString(4);
        typedArray.recycle();
        initView(context);
    }

    public PddTitleBar(Context context, AttributeSet attributeSet, int someInt) {
        // Reads no attributes, so every flag stays false and title stays null. As a result the
        // title container, left icon, share icon and divider all start hidden.
        super(context, attributeSet, someInt);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.app_base_pdd_title_bar, this);
        titleView = layout.findViewById(R.id.tv_title);
        leftIconView = layout.findViewById(R.id.left_icon);
        shareIconView = layout.findViewById(R.id.share_icon);
        rightIconView = layout.findViewById(R.id.right_icon);
        leftContainer = layout.findViewById(R.id.ll_left_container);
        rightContainer = layout.findViewById(R.id.ll_right_container);
        titleContainer = layout.findViewById(R.id.ll_title_container);
        titleArea = layout.findViewById(R.id.ll_title_area);
        actionContainer = layout.findViewById(R.id.ll_action_container);
        dividerIcon = layout.findViewById(R.id.bottom_divider_icon);
        divider = layout.findViewById(R.id.bottom_divider_line);
        // The left, share and right icons and the title area all use this view as their click
        // listener; onClick tells them apart by id.
        leftIconView.setOnClickListener(this);
        titleArea.setOnClickListener(this);
        shareIconView.setOnClickListener(this);
        rightIconView.setOnClickListener(this);
        titleContainer.setVisibility(titleEnabled ? VISIBLE : GONE);
        leftIconView.setVisibility(leftIconEnabled ? VISIBLE : GONE);
        shareIconView.setVisibility(shareEnabled ? VISIBLE : GONE);
        NullSafeOps.safeSetVisibility(divider, dividerEnabled ? VISIBLE : GONE);
        NullSafeOps.safeSetText(titleView, title);
        titleArea.setContentDescription(title);
        // Width can only be computed once the side containers are measured, which is why
        // updateTitleWidth posts its work.
        updateTitleWidth();

    }

    // Gives the title the screen width minus twice the wider side block, so it stays centered
    private void updateTitleWidth() {
        // Posting delays the measurement to a later message on the UI thread, after the pending
        // layout pass, so getWidth returns real sizes instead of 0. Example: left 40 + right 40 =
        // 80 px against an action container of 100 px, with dip2px(18) = 54 px. That gives (100 +
        // 54) * 2 = 308, so a 1080 px display leaves 772 px for the title. Side margins are zeroed
        // so they do not narrow it further.
        post(new Runnable() {
            @Override
            public void run() {
                int leftRightWidth = leftContainer.getWidth() + rightContainer.getWidth();
                int shareWidth = actionContainer.getWidth();
                int margin = ScreenUtil.dip2px(18);
                int totalWidth = (Math.max(leftRightWidth, shareWidth) + margin) * 2;
                int width = ScreenUtil.getDisplayWidthV2(context) - totalWidth;
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) titleContainer.getLayoutParams();
                layoutParams.width = width;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                titleContainer.setLayoutParams(layoutParams);
            }
        });
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every click is dropped.
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.left_icon) {
            listener.onLeftIconClick(v);
        } else if (id == R.id.share_icon) {
            listener.onShareClick(v);
        } else if (id == R.id.right_icon) {
            listener.onRightIconClick(v);
        } else if (id == R.id.ll_title_area) {
            listener.onTitleClick(v);
        }
    }

    public void setDividerVisibility(boolean show) {
        NullSafeOps.safeSetVisibility(divider, show ? VISIBLE : GONE);
    }

    public void setLeftIconText(String text) {
        leftIconView.setSvgCode(text);
        // A new icon only changes the width when the icon is shown, so a hidden icon skips the
        // recalculation. The visibility setters below always recalculate.
        if (leftIconView.getVisibility() == VISIBLE) {
            updateTitleWidth();
        }
    }

    public void setLeftIconVisibility(boolean visible) {
        leftIconView.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    public void setOnTitleBarListener(TitleBarListener titleBarListener) {
        listener = titleBarListener;
    }

    /**
     * Takes an SVG code rather than a drawable resource and simply sets the right icon's text.
     */
    public void setRightBackgroundResource(String code) {
        setRightIconText(code);
    }

    public void setRightIconText(String text) {
        rightIconView.setSvgCode(text);
        if (rightIconView.getVisibility() == VISIBLE) {
            updateTitleWidth();
        }
    }

    public void setRightIconVisibility(boolean visible) {
        rightIconView.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    public void setShareText(String text) {
        shareIconView.setSvgCode(text);
        if (shareIconView.getVisibility() == VISIBLE) {
            updateTitleWidth();
        }
    }

    public void setShareVisibility(boolean visible) {
        shareIconView.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    public void setTitle(String text) {
        NullSafeOps.safeSetText(titleView, text);
        // The title text also serves as the title area's accessibility description, so the two
        // stay in step.
        titleArea.setContentDescription(text);
        updateTitleWidth();
    }

    public void setTitleVisibility(boolean visible) {
        titleContainer.setVisibility(visible ? VISIBLE : GONE);
        updateTitleWidth();
    }

    public interface TitleBarListener {
        void onLeftIconClick(View v);

        void onShareClick(View v);

        void onRightIconClick(View v);

        void onTitleClick(View v);
    }
}
