/*
 * Lays out a rural home menu cell in code: a 44dp icon centered horizontally 10dp below the top,
 * with a 16dp centered label under it.
 */
package com.valdanor.station.preload.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;

/**
** Rural home menu item view built programmatically.
**/
public class RuralHomeMenuItemView extends ConstraintLayout {
    /**
     * All three constructors run the same init. init never reads attrs or defStyleAttr, which go
     * only to the superclass, so the built children are the same either way.
     */
    public RuralHomeMenuItemView(Context context) {
        super(context);
        init(context);
    }

    public RuralHomeMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RuralHomeMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.iv_rural_menu_icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams imageLp = new LayoutParams(ScreenUtil.dip2px(44), ScreenUtil.dip2px(44));
        imageLp.topMargin = ScreenUtil.dip2px(10);
        imageLp.startToStart = LayoutParams.PARENT_ID;
        imageLp.endToEnd = LayoutParams.PARENT_ID;
        imageLp.topToTop = LayoutParams.PARENT_ID;
        addView(imageView, imageLp);

        TextView textView = new TextView(context);
        textView.setId(R.id.tv_rural_menu_text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ColorParser.parseColor("#99000000"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The label is 22dp tall and centered horizontally by its start and end constraints. Its
        // top is tied to the icon's bottom and its bottom to the parent's. With both set, it sits
        // centered in that span after its 8dp top and 10dp bottom margins.
        LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(22));
        textLp.bottomMargin = ScreenUtil.dip2px(10);
        textLp.topMargin = ScreenUtil.dip2px(8);
        textLp.endToEnd = LayoutParams.PARENT_ID;
        textLp.startToStart = LayoutParams.PARENT_ID;
        textLp.topToBottom = R.id.iv_rural_menu_icon;
        textLp.bottomToBottom = LayoutParams.PARENT_ID;
        addView(textView, textLp);
    }
}
