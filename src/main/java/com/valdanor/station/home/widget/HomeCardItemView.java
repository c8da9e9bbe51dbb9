/*
 * Builds a row with an icon and a label, either created in code or inflated from
 * layout_home_item_card, chosen by AbUtils.getLayoutColdStartCount(). Both paths then look up the
 * children by card_image_view and card_text_view, so the inflated layout must use those ids. When
 * XML attributes are given, they set the first drawable and text. setCardImage and setCardText do
 * the same later, and each path sizes icon and text by ElderUtil.isElderMode() at the moment it
 * runs.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.g;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.uikit.util.AbUtils;

public class HomeCardItemView extends LinearLayout {

    /**
     * Both children are found by id after construction and stay null if the inflated layout lacks
     * that id, which each setter checks before use.
     */
    ImageView cardImage;
    TextView cardText;

    public HomeCardItemView(Context context) {
        super(context);
        initView(context, null);
    }

    public HomeCardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public HomeCardItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (g.e(context, attrs, this, 490).a) {
            return;
        }
        // Elder mode is read once here, while the setters read it again, so a later mode change
        // only affects calls made after it.
        boolean isElderMode = ElderUtil.isElderMode();
        // A count above zero builds the children in code. The default horizontal orientation of
        // LinearLayout puts the icon left of the text, each 16dp from what comes before it.
        if (AbUtils.getLayoutColdStartCount() > 0) {
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(0xFFFFFFFF);
            cardImage = new ImageView(context);
            cardImage.setId(R.id.card_image_view);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = ScreenUtil.dip2px(16f);
            cardImage.setLayoutParams(params);
            addView(cardImage);

            cardText = new TextView(context);
            cardText.setId(R.id.card_text_view);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = ScreenUtil.dip2px(16f);
            cardText.setLayoutParams(textParams);
            cardText.setTextColor(0xFF151516);
            cardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            cardText.setTypeface(Typeface.DEFAULT_BOLD);
            addView(cardText);
        } else {
            LayoutInflater.from(context).inflate(R.layout.layout_home_item_card, this, true);
        }
        // In the code branch this returns the views just added. For the inflated branch it is the
        // only place the fields are set.
        cardImage = findViewById(R.id.card_image_view);
        cardText = findViewById(R.id.card_text_view);
        // With no attributes (code construction) the children are kept as is; sizing and text
        // then come only from setCardImage and setCardText.
        if (attrs == null) {
            return;
        }

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HomeCardItemView);
        // Indexes 0 and 3 are positions in the R.styleable.HomeCardItemView array. getDrawable
        // returns null for an absent attribute, and setImageDrawable then shows no image.
        Drawable drawable = ta.getDrawable(0);
        String text = ta.getString(3);

        if (cardImage != null) {
            cardImage.setImageDrawable(drawable);
            ViewGroup.LayoutParams layoutParams = cardImage.getLayoutParams();
            // The icon is square: 40dp in elder mode and 36dp otherwise, turned into pixels by
            // ScreenUtil.dip2px.
            layoutParams.height = ScreenUtil.dip2px(isElderMode ? 40f : 36f);
            layoutParams.width = ScreenUtil.dip2px(isElderMode ? 40f : 36f);
            cardImage.setLayoutParams(layoutParams);
        }
        if (cardText != null) {
            SafeCalls.setText(cardText, text);
            cardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isElderMode ? 20 : 16);
        }
        // Recycled only after both reads, because the array may not be used after recycle.
        ta.recycle();
    }

    public void setCardImage(int resourceId) {
        if (g.d(resourceId, this, 496).a) {
            return;
        }
        if (cardImage == null) {
            return;
        }
        cardImage.setImageResource(resourceId);
        ViewGroup.LayoutParams layoutParams = cardImage.getLayoutParams();
        // Same square size rule as initView, worked out again on each call.
        layoutParams.height = layoutParams.width = ScreenUtil.dip2px(ElderUtil.isElderMode() ? 40f : 36f);
        cardImage.setLayoutParams(layoutParams);
    }

    public void setCardText(CharSequence text) {
        if (g.d(text, this, 501).a) {
            return;
        }
        if (cardText == null) {
            return;
        }
        SafeCalls.setText(cardText, text);
        // 20dp text in elder mode and 16dp otherwise, the same values initView uses.
        cardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ElderUtil.isElderMode() ? 20 : 16);
    }
}
