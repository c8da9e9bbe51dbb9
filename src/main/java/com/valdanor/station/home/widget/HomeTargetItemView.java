/*
 * Builds one grid cell in code: a bold count above a name, in a vertical LinearLayout centred
 * horizontally, with font sizes and the count's top margin chosen by elder mode. bindData sets
 * both texts and colours the count, passing each change to the views through
 * ConsumerUtil.acceptOnUiThread. A static block reads the display width once per class load and
 * stores a quarter of it in itemWidth, which the card's adapter uses as the width limit for
 * titles.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;

public class HomeTargetItemView extends LinearLayout {
    /**
     * A quarter of the display width in pixels, computed once. A 1080-pixel display gives 270;
     * integer division drops any remainder.
     */
    public static int itemWidth;

    private static int screenWidth;
    TextView countView;
    public TextView nameView;
    /**
     * Field initializers run before the constructor body continues, so init already sees this
     * value.
     */
    public boolean isLargeStyle = ElderUtil.isElderMode();
    static {
        screenWidth = ScreenUtil.getDisplayWidth();
        itemWidth = screenWidth / 4;
    }

    public HomeTargetItemView(Context context) {
        super(context);
        init(context, null);
    }

    public HomeTargetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HomeTargetItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(VERTICAL);

        TextView countTextView = new TextView(context);
        countTextView.setId(R.id.tv_home_target_count);
        countTextView.setTextColor(ColorParser.parseColor("#2C1F20"));
        countTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeStyle ? 22f : 18f);
        countTextView.setIncludeFontPadding(false);
        NullSafeOps.safeSetText(countTextView, String.valueOf(0));
        countTextView.setTypeface(null, Typeface.BOLD);
        LayoutParams countLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countLp.topMargin = ScreenUtil.dip2px(isLargeStyle ? 12f : 10f);
        addView(countTextView, countLp);

        TextView nameTextView = new TextView(context);
        nameTextView.setId(R.id.tv_home_target_name);
        nameTextView.setTextColor(ColorParser.parseColor("#58595B"));
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeStyle ? 18f : 14f);
        nameTextView.setIncludeFontPadding(false);
        LayoutParams nameLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = ScreenUtil.dip2px(4f);
        addView(nameTextView, nameLp);

        // Looked up by id right after being added, so these fields point at the two views just
        // created.
        countView = findViewById(R.id.tv_home_target_count);
        nameView = findViewById(R.id.tv_home_target_name);
        // With null attrs, as from the one-argument constructor, getString returns null and no
        // name text comes from attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeCardItemView);
        String nameText = typedArray.getString(3);
        NullSafeOps.safeSetText(nameView, nameText);
        typedArray.recycle();
    }

    private static void applyDarkTextColor(TextView view) {
        view.setTextColor(SafeCalls.parseColorSafely("#151516"));
    }

    private static void applyGrayTextColor(TextView view) {
        view.setTextColor(SafeCalls.parseColorSafely("#9C9C9C"));
    }

    /**
     * fallbackColor is passed as the default that ColorParser uses in place of the colour string.
     */
    private static void applyTextColor(String color, int fallbackColor, TextView view) {
        view.setTextColor(ColorParser.parseColorOrDefault(color, fallbackColor));
    }

    private static void setNameText(String name, TextView view) {
        NullSafeOps.safeSetText(view, name);
    }

    private static void setCountText(String count, TextView view) {
        NullSafeOps.safeSetText(view, count);
    }

    /**
     * 绑定任务标题、数量
     * @param title 标题
     * @param countStr 数值
     * @param color 数字颜色
     */
    public void bindData(String title, String countStr, String color) {
        // A supplied colour wins, with a fallback of gray for count "0" and dark for anything
        // else. Without a colour, the same gray or dark is applied directly. The zero test
        // compares exact text, so "00" or " 0" count as non-zero and get the dark colour.
        ConsumerUtil.acceptOnUiThread(countView, view -> setCountText(countStr, view));
        ConsumerUtil.acceptOnUiThread(nameView, view -> setNameText(title, view));

        if (!TextUtils.isEmpty(color)) {
            // 提供了颜色则使用该颜色，并按数值给出备用颜色
            int fallbackColor = SafeCalls.parseColorSafely(TextUtils.equals(countStr, "0") ? "#9C9C9C" : "#151516");
            ConsumerUtil.acceptOnUiThread(countView, view -> applyTextColor(color, fallbackColor, view));
        } else {

            // 未提供颜色则根据数值判断：数量为0显示灰色，否则显示深色
            if (TextUtils.equals(countStr, "0")) {
                ConsumerUtil.acceptOnUiThread(countView, view -> applyGrayTextColor(view));
            } else {
                ConsumerUtil.acceptOnUiThread(countView, view -> applyDarkTextColor(view));
            }
        }
    }

    /**
     * The size is in pixels, unlike the dp sizes set in init; the card's adapter passes a pixel
     * value from its fitting loop.
     */
    public void setTitleViewTextSize(float textSize) {
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
