/*
 * Builds a horizontal, centered strip by inflating a fixed layout into itself, then styles the
 * inflated picture, two tip texts, icon and arrow. The constructor first reads every dimension
 * from the picc styled attributes, falling back to dp defaults converted to pixels. Only then does
 * it call initView, which depends on those fields when it sets text sizes, texts, the icon margin
 * and the arrow size.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.widget.IconView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public class PICCView extends LinearLayout {
    /**
     * Defaults are computed per instance during field initialization, which runs before the
     * constructor body reads the attributes.
     */
    private final int defaultPictureSize = ScreenUtil.dip2px(13.0f);

    private final int defaultIconMargin = ScreenUtil.dip2px(2.0f);

    private final int defaultTipSpacing = ScreenUtil.dip2px(2.0f);

    private final int defaultTipTextSize = ScreenUtil.dip2px(12.0f);

    private final int defaultArrowWidth = ScreenUtil.dip2px(90.0f);

    private final int defaultArrowHeight = ScreenUtil.dip2px(12.0f);

    private final int defaultIconSize = ScreenUtil.dip2px(22.0f);

    private ImageView arrowView;

    private int arrowHeight;

    private int arrowWidth;

    private IconView iconView;

    private int iconMargin;

    private int iconSize;

    private ImageView pictureView;

    private int pictureSize;

    private TextView tip1View;

    private TextView tip2View;

    private int tipSpacing;

    private int tipTextSize;

    public PICCView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PICCView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Each attribute missing from the set yields its default. The array is recycled only after
        // every value has been copied into a field.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.picc);
        this.pictureSize = typedArray.getDimensionPixelSize(R.styleable.picc_piccPictureSize, this.defaultPictureSize);
        this.iconMargin = typedArray.getDimensionPixelSize(R.styleable.picc_piccIconMargin, this.defaultIconMargin);
        this.tipSpacing = typedArray.getDimensionPixelSize(R.styleable.picc_piccTipSpacing, this.defaultTipSpacing);
        this.tipTextSize = typedArray.getDimensionPixelSize(R.styleable.picc_piccTipTextSize, this.defaultTipTextSize);
        this.arrowWidth = typedArray.getDimensionPixelSize(R.styleable.picc_piccArrowWidth, this.defaultArrowWidth);
        this.arrowHeight = typedArray.getDimensionPixelSize(R.styleable.picc_piccArrowHeight, this.defaultArrowHeight);
        this.iconSize = typedArray.getDimensionPixelSize(R.styleable.picc_piccIconSize, this.defaultIconSize);
        typedArray.recycle();
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Inflating with this view as root attaches the layout's views to this LinearLayout, so
        // the lookups below search those attached views.
        LayoutInflater.from(getContext()).inflate(R.layout.app_base_layout_picc, this);
        this.pictureView = (ImageView) findViewById(2131364015);
        this.tip1View = (TextView) findViewById(2131363541);
        this.tip2View = (TextView) findViewById(2131363542);
        this.iconView = (IconView) findViewById(2131363997);
        this.arrowView = (ImageView) findViewById(2131363998);
        // The sizes are already in pixels, so they are applied unchanged.
        this.tip1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.tipTextSize);
        this.tip2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.tipTextSize);
        // The icon is drawn as text, so its size is set as a text size in pixels.
        this.iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.iconSize);
        this.iconView.setText(getContext().getString(R.string.app_base_ui_icon_picc));
        NullSafeOps.setText(this.tip1View, getContext().getString(R.string.app_base_ui_picc_tip_1));
        NullSafeOps.setText(this.tip2View, getContext().getString(R.string.app_base_ui_picc_tip_2));
        // The cast expects LinearLayout params on the icon. Only its left margin changes, and
        // setting the params back is what makes the new margin take effect.
        LayoutParams iconParams = (LayoutParams) this.iconView.getLayoutParams();
        iconParams.leftMargin = this.iconMargin;
        this.iconView.setLayoutParams(iconParams);
        LayoutParams arrowParams = (LayoutParams) this.arrowView.getLayoutParams();
        // Width and height replace whatever the inflated layout declared for the arrow, in pixels.
        arrowParams.height = this.arrowHeight;
        arrowParams.width = this.arrowWidth;
        this.arrowView.setLayoutParams(arrowParams);
        invalidate();
    }
}
