/*
 * Bottom-anchored dialog listing tappable text rows added through addItem, plus a cancel view.
 * Each row carries its text, data and listener in an ItemTag. show pops the content view up with
 * an animation, and dismiss pushes it down before the dialog really closes. The showing and
 * dismissing flags make repeated calls to either method no-ops until the other side's animation
 * has finished. Tapping a row calls its listener and then dismisses; tapping cancel or pressing
 * down outside the sheet also dismisses.
 */
package com.valdanor.station.uikit.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetor.android.common.lifecycle.anim.AnimationListener;
import com.melvetor.android.common.util.BarUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_base_ui.anim.AnimationHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.ui.widget.BorderTextView;
import com.valdanor.station.R;

/**
 * Acts as its own click listener for the cancel view and every row, and as its own touch listener
 * for the sheet and outside layouts.
 */
public class ActionSheetDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

    private View contentView;

    LinearLayout sheetLayout;
    RelativeLayout outsideLayout;
    TextView cancelView;
    LinearLayout itemContainer;

    /**
     * Counts the rows added so far, so addItem can put a divider before every row except the
     * first.
     */
    private int itemCount = 0;

    /**
     * Set by show and cleared only when the push-down animation in dismiss ends, so a second show
     * before then does nothing.
     */
    private boolean showing = false;
    /**
     * Set by dismiss and cleared only when the pop-up animation in show ends, so a second dismiss
     * in between does nothing.
     */
    private boolean dismissing = false;
    private boolean elderMode = false;

    public interface OptionSelectListener {
        void onOptionSelected(String text, Object data);
    }

    public ActionSheetDialog(Context context) {
        super(context, R.style.Translucent);
        initView(context);
    }

    public ActionSheetDialog(Context context, boolean elderMode) {
        super(context, R.style.Translucent);
        // Must be assigned before initView, which picks the layout from it.
        this.elderMode = elderMode;
        initView(context);
    }

    /**
     * With a null context or inflater nothing is inflated, and every view field stays null.
     */
    private void initView(Context context) {
        if (context == null) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (layoutInflater == null) {
            return;
        }
        // Both layouts must contain the cancel, layout_outside, sheet_layout and
        // action_items_container ids looked up below.
        contentView = layoutInflater.inflate(elderMode ? R.layout.dialog_action_sheet_elder : R.layout.dialog_action_sheet, null);
        setContentView(contentView);

        cancelView = contentView.findViewById(R.id.cancel);
        outsideLayout = contentView.findViewById(R.id.layout_outside);
        sheetLayout = contentView.findViewById(R.id.sheet_layout);
        itemContainer = contentView.findViewById(R.id.action_items_container);
        outsideLayout.setOnTouchListener(this);
        sheetLayout.setOnTouchListener(this);
        cancelView.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            // Pins the dialog window to the bottom of the screen.
            window.setGravity(Gravity.BOTTOM);
        }
    }

    private View getContentView() {
        return contentView;
    }

    @Override
    public void dismiss() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        AnimationHelper.startPushDownAnimation(getContentView(), new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only closes the dialog once the push-down animation has finished, so the
                // slide-out stays visible.
                ActionSheetDialog.super.dismiss();
                showing = false;
            }
        });
    }

    /**
     * Returns this so calls can be chained. Elder mode makes rows 62dp high with 20dp text,
     * instead of 48dp and 17dp. With alwaysBackgroundColor the grey is always shown; otherwise it
     * appears only while the row is pressed.
     */
    public ActionSheetDialog addItem(String text, Object data, boolean alwaysBackgroundColor, OptionSelectListener optionSelectListener) {
        BorderTextView borderTextView = new BorderTextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtil.dip2px(elderMode ? 62 : 48));
        borderTextView.setLayoutParams(layoutParams);
        borderTextView.setGravity(Gravity.CENTER);
        borderTextView.setText(text);
        borderTextView.setTextColor(getContext().getResources().getColor(R.color.pdd_text_black));
        borderTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, elderMode ? 20 : 17);
        if (alwaysBackgroundColor) {
            borderTextView.setBackgroundColor(0xffebebeb);
        } else {
            borderTextView.setPressedBackgroundColor(0xffebebeb);
        }
        borderTextView.setOnClickListener(this);
        ItemTag itemTag = new ItemTag(text, data, optionSelectListener);
        borderTextView.setTag(itemTag);

        // Three calls give the container item, line, item, line, item: five children in all, with
        // 0.5dp dividers.
        if (itemCount != 0) {
            View splitLine = new View(getContext());
            splitLine.setBackgroundColor(SafeCalls.parseColorSafely("#f2f2f2"));
            splitLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(0.5f)));

            itemContainer.addView(splitLine);
        }

        itemContainer.addView(borderTextView);
        itemCount++;

        return this;
    }

    @Override
    public void onClick(View v) {
        // Cancel has no ItemTag, so the tag check below skips it and dismiss runs once.
        if (v.getId() == R.id.cancel) {
            dismiss();
        }
        // Rows call their listener, which may be null, before dismissing, so the callback runs
        // while the dialog is still showing.
        Object tag = v.getTag();
        if (tag != null && tag instanceof ItemTag) {
            ItemTag itemTag = (ItemTag) tag;
            if (itemTag.listener != null) {
                itemTag.listener.onOptionSelected(itemTag.text, itemTag.data);
            }
            dismiss();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the sheet itself.
        if (sheetLayout == v) {
            return true;
        }
        // Only a press-down on the outside layout dismisses. Returning false leaves the event to
        // other handling.
        if (v == outsideLayout && event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        return false;
    }

    @Override
    public void show() {
        // Ignores calls until a previous dismiss animation has completed.
        if (showing) {
            return;
        }
        showing = true;
        super.show();
        AnimationHelper.startPopUpAnimation(getContentView(), new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                dismissing = false;
            }
        });
        // Applied after super.show(), once the dialog window is visible.
        BarUtils.setStatusBarColor(getWindow(), Color.TRANSPARENT);
    }

    /**
     * Per-row payload kept in the view's tag and handed back to the row's listener on click.
     */
    private static class ItemTag {
        private String text;
        private Object data;
        private OptionSelectListener listener;

        ItemTag(String text, Object data, OptionSelectListener optionSelectListener) {
            this.text = text;
            this.data = data;
            this.listener = optionSelectListener;
        }
    }
}
