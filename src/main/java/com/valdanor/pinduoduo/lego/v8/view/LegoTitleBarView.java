/*
 * Builds a title bar entirely in code: a RelativeLayout root holds a left back area, a leading
 * area after it, a centered icon-and-title row, a right area with share and report icons, and a
 * bottom divider. The constructor creates and wires every child, so the public setters only
 * restyle views that already exist. Left-area clicks call onBackPressed on an Activity context,
 * and right-area clicks reach the TitleBarListener through onClick. Background, divider and icon
 * colors are kept in fields so the getters and the divider rule in setBackgroundColor can read
 * them.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_base_ui.widget.IconView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public class LegoTitleBarView extends FrameLayout implements View.OnClickListener {
    private boolean darkMode = true;
    private TitleBarListener titleBarListener;
    private RelativeLayout rootLayout;
    private LinearLayout leftLayout;
    private LinearLayout leadingLayout;
    private LinearLayout rightLayout;
    /**
     * Starts as white although the constructor paints the root with R.color.new_page_title_bar, so
     * getBackgroundColor returns white until setBackgroundColor runs.
     */
    private int backgroundColor = Color.WHITE;
    private int titleBarIconColor = SafeCalls.parseColorSafely("#333333");
    /**
     * The starting gray also serves as a marker: setBackgroundColor recolors the divider only
     * while this still equals the parsed #D2D2D2, so a setDividerColor call with another color
     * ends that.
     */
    private int dividerColor = SafeCalls.parseColorSafely("#D2D2D2");
    private TextView titleView;
    private ImageView titleIcon;
    private ImageView backIcon;
    private IconView shareIcon;
    private View dividerView;

    public LegoTitleBarView(Context context) {
        this(context, null);
    }

    public LegoTitleBarView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public LegoTitleBarView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        // Ids are set on the children because the RelativeLayout rules below and onClick refer to
        // views by them.
        rootLayout = new RelativeLayout(getContext());
        rootLayout.setId(R.id.tv_root);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.new_page_title_bar));

        leftLayout = new LinearLayout(getContext());
        leftLayout.setId(R.id.ll_left);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The left area keeps at least the icon minimum width even while the back icon is gone,
        // and it is padded on its left edge only.
        leftLayout.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.app_base_title_bar_icon_min_width));
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.app_base_screen_margin), 0, 0, 0);

        backIcon = new ImageView(getContext());
        backIcon.setId(R.id.back_icon);
        backIcon.setImageResource(R.drawable.head_ic_back);
        // Hidden while the bar is assembled; the end of the constructor shows it again.
        NullSafeOps.safeSetImageVisibility(backIcon, View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        leftLayout.addView(backIcon, lp);
        rootLayout.addView(leftLayout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        leadingLayout = new LinearLayout(getContext());
        leadingLayout.setId(R.id.ll_leading);
        leadingLayout.setGravity(Gravity.CENTER_VERTICAL);
        leadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams llLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // END_OF exists only from API 17, so it is added only there; RIGHT_OF is always added so
        // older versions still place the leading area right after the left area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            llLp.addRule(RelativeLayout.END_OF, R.id.ll_left);
        llLp.addRule(RelativeLayout.RIGHT_OF, R.id.ll_left);
        rootLayout.addView(leadingLayout, llLp);

        LinearLayout titleLayout = new LinearLayout(getContext());
        titleLayout.setGravity(Gravity.CENTER);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleIcon = new ImageView(getContext());
        titleIcon.setId(R.id.title_icon);
        titleIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        NullSafeOps.safeSetImageVisibility(titleIcon, View.GONE);
        LinearLayout.LayoutParams titleIconLp = new LinearLayout.LayoutParams(ScreenUtil.dip2px(21), ScreenUtil.dip2px(21));
        titleIconLp.rightMargin = ScreenUtil.dip2px(8);
        titleIconLp.topMargin = ScreenUtil.dip2px(0.5f);
        titleLayout.addView(titleIcon, titleIconLp);

        titleView = new TextView(getContext());
        titleView.setId(R.id.tv_title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setTextColor(getResources().getColor(R.color.pdd_title_bar_title_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleView.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(titleView, "");
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleLayout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The title row fills the root but keeps 60dp clear on each side, and within that span a
        // long single-line title is cut with an ellipsis at its end.
        RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlLp.leftMargin = rlLp.rightMargin = ScreenUtil.dip2px(60);
        rootLayout.addView(titleLayout, rlLp);

        rightLayout = new LinearLayout(getContext());
        rightLayout.setId(R.id.ll_right);
        // Children line up from the right edge, vertically centered, with 5dp of padding on the
        // right side only.
        rightLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        rightLayout.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.app_base_title_bar_icon_min_width));
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.setPadding(0, 0, ScreenUtil.dip2px(5), 0);

        shareIcon = new IconView(getContext());
        shareIcon.setId(R.id.icon_share);
        shareIcon.setText(getResources().getText(R.string.app_base_share_icon));
        shareIcon.setTextColor(getResources().getColorStateList(R.drawable.app_base_ui_title_icon_selector));
        shareIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.app_base_title_bar_icon_size));
        shareIcon.setVisibility(View.GONE);
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shareLp.gravity = Gravity.CENTER_VERTICAL;
        rightLayout.addView(shareIcon, shareLp);

        // Gets no text and stays gone, unlike the share icon, which is shown at the end of the
        // constructor.
        IconView reportIcon = new IconView(getContext());
        reportIcon.setId(R.id.icon_report);
        reportIcon.setTextColor(getResources().getColorStateList(R.drawable.app_base_ui_title_icon_selector));
        reportIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.app_base_title_bar_icon_size));
        reportIcon.setVisibility(View.GONE);
        LinearLayout.LayoutParams reportLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightLayout.addView(reportIcon, reportLp);
        RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Same pattern as the leading area: ALIGN_PARENT_END from API 17, with ALIGN_PARENT_RIGHT
        // always added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            rightLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayout.addView(rightLayout, rightLp);

        dividerView = new View(getContext());
        dividerView.setId(R.id.tv_divider);
        dividerView.setBackgroundColor(getResources().getColor(R.color.pdd_divider));
        // The divider is 1 pixel high, not 1dp, pinned to the root's bottom and added last so it
        // draws over the others.
        RelativeLayout.LayoutParams dividerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(dividerView, dividerLp);

        addView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Right-area clicks go through onClick to the listener; left-area clicks skip onClick and
        // go straight to handleBackClick.
        rightLayout.setOnClickListener(this);
        leftLayout.setOnClickListener((View view) -> handleBackClick(view));

        // A new bar therefore shows the back icon, the title and the share icon;
        // setShareVisibility(false) hides the share action.
        NullSafeOps.safeSetImageVisibility(backIcon, View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        shareIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Only the low 24 bits are compared, so alpha is ignored: 0x80FFFFFF and 0xFFFFFFFF both mask
     * to 0xFFFFFF and match.
     */
    public static boolean isSameRgb(int color1, int color2) {
        return (color1 & 0xFFFFFF) == (color2 & 0xFFFFFF);
    }

    private void onBackgroundColorChanged(int color, boolean darkMode) {
    }

    private void handleBackClick(View view) {
        // Back works only with an Activity context; with any other context the click does nothing,
        // and titleBarListener is not told either.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        }
    }

    public void showDivider() {
        if (dividerView != null) {
            NullSafeOps.safeSetViewVisibility(dividerView, VISIBLE);
        }
    }

    public void hideDivider() {
        if (dividerView != null) {
            NullSafeOps.safeSetViewVisibility(dividerView, GONE);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return titleView != null ? titleView.getText().toString() : "";
    }

    public int getTitleBarIconColor() {
        return titleBarIconColor;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by id to the TitleBarListener; this class attaches onClick to the right area
        // only, and both branches do nothing when no listener is set.
        if (view.getId() == R.id.ll_left) {
            if (titleBarListener != null) titleBarListener.onBackClick(view);
        }
        if (view.getId() == R.id.ll_right) {
            if (titleBarListener != null) titleBarListener.onActionClick(view);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Does nothing until rootLayout exists; the color goes on the root rather than on this
        // frame and is recorded for getBackgroundColor.
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(color);
            onBackgroundColorChanged(color, darkMode);
            this.backgroundColor = color;
            if (dividerView != null) {
                // Example: with the default divider, setBackgroundColor(0xFFFF0000) turns the
                // divider red and stores red in dividerColor, so later background changes leave
                // the divider alone; a white background, at any alpha, never recolors it.
                if (dividerColor == SafeCalls.parseColorSafely("#D2D2D2") && !isSameRgb(color, Color.WHITE)) {
                    setDividerColor(color);
                }
            }
        }
    }

    public void setDividerColor(int color) {
        if (dividerView != null) {
            dividerView.setBackgroundColor(color);
            this.dividerColor = color;
        }
    }

    public void setIconColor(int color) {
        // TextView children are checked first and get the text color, ImageView children get a
        // color filter, and other views are skipped; the back icon and the title are not touched.
        if (leadingLayout != null) {
            for (int i = 0; i < leadingLayout.getChildCount(); i++) {
                View child = leadingLayout.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(color);
                } else if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(color);
                }
            }
        }
        if (rightLayout != null) {
            for (int i = 0; i < rightLayout.getChildCount(); i++) {
                View child = rightLayout.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(color);
                } else if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(color);
                }
            }
        }
        // Stored even when no child was tinted, so getTitleBarIconColor reports the last requested
        // color.
        titleBarIconColor = color;
    }

    public void setOnTitleBarListener(TitleBarListener listener) {
        this.titleBarListener = listener;
    }

    public void setShareVisibility(boolean visibility) {
        if (shareIcon != null) {
            shareIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
            // The whole right area is shown or hidden, so the report icon and the right-area click
            // target go with the share icon.
            rightLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        // The root's context is cast to Activity, so the bar must be built with an Activity
        // context or this throws ClassCastException.
        BarUtils.setStatusBarLightMode((Activity) rootLayout.getContext(), darkMode);
    }

    public void setTitle(String title) {
        // Null or empty titles are ignored, so this cannot clear the title; the previous text
        // stays.
        if (!TextUtils.isEmpty(title)) if (titleView != null)
            NullSafeOps.safeSetText(titleView, title);
    }

    public void setTitleAlpha(float alpha) {
        if (titleView != null) {
            // The title text and the title icon fade together.
            titleView.setAlpha(alpha);
        }
        if (titleIcon != null) {
            titleIcon.setAlpha(alpha);
        }
    }

    public void setTitleColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setTitleTextColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setTitleTextSize(int size) {
        if (titleView != null) {
            // The size is in dp, like the 17dp default set in the constructor.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    public interface TitleBarListener {
        void onActionClick(View view);

        void onBackClick(View view);
    }
}
