/*
 * Lays out package action tags in a row that must fit a given width and moves the overflow into a
 * More popup. fillLabels clears the layout and inflates a styled TextView for each model, placing
 * each one that fits the remaining width. If any tags are left, it adds a More button and a
 * weighted spacer, and createMorePopup builds popup rows for the leftovers. Taps go to
 * TagClickListener.onTagClick with the tag's type, and to click tracking when trackInfo exists.
 */
package com.valdanor.station.rural.foundation.label;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.amui.popupwindow.AdaptivePopupWindow;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardModel;
import com.valdanor.station.uikit.util.ViewBgUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RuralPackageLabelLayout extends LinearLayout {
    /**
     * Margin on each side of every tag, from the LabelLayoutV2 dimension at index 0; it is 0 when
     * unset.
     */
    private int itemMargin;
    /**
     * Width of the More text, measured once with the first tag's paint and cached across
     * fillLabels calls; the negative start value marks it as unmeasured.
     */
    private int  moreTextWidth = Integer.MIN_VALUE;

    public RuralPackageLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LabelLayoutV2);
        itemMargin = (int) (typedArray.getDimension(0, 0f));
        typedArray.recycle();
    }

    /**
     * flexBoxCurrentWidth is the pixel width still free and shrinks as tags are placed.
     * clickListener is called without a null check for lightFlash tags and on taps.
     */
    public <T> void fillLabels(List<PackageDetailCardModel> entityList, final T bindData, final TagClickListener<T> clickListener, int flexBoxCurrentWidth) {
        // 先清复用的View
        removeAllViews();
        if (entityList == null || NullSafeOps.safeListSize(entityList) == 0) {
            return;
        }
        // 拷贝一份list避免影响传参数据
        final List<PackageDetailCardModel> copyTagList = new ArrayList<>(entityList);
        // restTagList loses each entry that is placed, and each null skipped before the loop
        // stops; whatever is left goes to the popup.
        final List<PackageDetailCardModel> restTagList = new ArrayList<>(copyTagList);
        final Context context = getContext();
        for (int i = 0; i < NullSafeOps.safeListSize(copyTagList); i++) {
            PackageDetailCardModel tagItem = (PackageDetailCardModel) NullSafeOps.safeListGet(copyTagList, i);
            // 跳过空标签
            if (tagItem == null) {
                restTagList.remove(tagItem);
                continue;
            }
            TextView tagTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.station_btn_textview, this, false);
            ViewBgUtil.setRoundedBackgroundWithStroke(tagTextView, ColorParser.parseColor(tagItem.backgroundColor), ColorParser.parseColor(tagItem.backgroundColor), ScreenUtil.dip2px(4f), ScreenUtil.dip2px(0.5f), ColorParser.parseColor(tagItem.borderColor), ColorParser.parseColor(tagItem.borderColor));
            tagTextView.setTextColor(ColorParser.parseColor(tagItem.textColor));
            NullSafeOps.safeSetText(tagTextView, tagItem.desc);
            tagTextView.setTag(tagItem.type);
            tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            // Measured after the 14dp text size is set: the text width plus the horizontal
            // padding, with a null desc measured as empty.
            int tagW = (int) (tagTextView.getPaint().measureText(tagItem.desc == null ? "" : tagItem.desc) + tagTextView.getPaddingLeft() + tagTextView.getPaddingRight());
            LayoutParams itemLL;
            // 非pda且文字少于4个字时固定宽度58
            if (AppInfo.isPda() || tagItem.desc == null || NullSafeOps.safeStringLength(tagItem.desc) >= 4) {
                itemLL = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(30f));
            } else {
                // Reached only off PDA devices when the desc has fewer than 4 characters. The tag
                // gets a fixed 58dp width, and tagW switches to it so the fit check uses the real
                // width.
                tagW = ScreenUtil.dip2px(58f);
                itemLL = new LayoutParams(tagW, ScreenUtil.dip2px(30f));
            }


            if(moreTextWidth < 0){
                moreTextWidth = (int) (tagTextView.getPaint().measureText("更多"));
            }
            itemLL.setMargins(itemMargin, 0, itemMargin, 0);
            tagTextView.setLayoutParams(itemLL);
            final PackageDetailCardModel itemTagModel = tagItem;

            int tagSpaceW = tagW + itemMargin * 2;
            // 不是最后一个标签时需预留“更多”的宽度
            int restSpaceW = tagSpaceW;
            // Before the final entry, room for More and its margins is also reserved, so the More
            // button still fits if later tags overflow.
            if(i < NullSafeOps.safeListSize(copyTagList) - 1){
                restSpaceW += moreTextWidth + itemMargin * 2;
            }

            // Example: width 300, itemMargin 8, moreTextWidth 30 and three 100px tags. The first
            // needs 116 + 46 = 162 and fits, leaving 184. The second needs 162 and fits, leaving
            // 22. The last needs 116 and breaks the loop, so it goes to the popup. After one
            // failure, no later tag is tried.
            if(restSpaceW > flexBoxCurrentWidth){
                break;
            }
            tagTextView.setOnClickListener(view -> handleTagClick(context, clickListener, bindData, itemTagModel, view));
            // Inserted at index 0, so each newly placed tag comes before the earlier ones in child
            // order.
            addView(tagTextView, 0);
            if (TextUtils.equals(tagItem.type, "lightFlash")) {
                clickListener.onTagBound(bindData, tagTextView);
            }
            restTagList.remove(tagItem);
            flexBoxCurrentWidth -= tagSpaceW;
        }

        // Leftover tags get a More button with 4dp side margins and a popup that is built once
        // here.
        if (!restTagList.isEmpty()) {
            // 剩余标签，构造更多
            TextView moreTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.station_more_btn_textview, this, false);

            LayoutParams moreItemLL = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(30f));
            moreItemLL.setMargins(ScreenUtil.dip2px(4f), 0, ScreenUtil.dip2px(4f), 0);
            moreTextView.setLayoutParams(moreItemLL);
            final AdaptivePopupWindow adaptivePopupWindow =
                    createMorePopup(restTagList, bindData, clickListener, moreTextView, context);
            moreTextView.setOnClickListener(view -> handleMoreClick(adaptivePopupWindow, view));
            View placeView = new View(getContext());
            placeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(31f), 1f));
            // Both are inserted at index 0 after the tags, giving the child order More, spacer,
            // then tags. The spacer's weight of 1 absorbs the free width.
            addView(placeView, 0);
            addView(moreTextView, 0);
        }
    }

    /**
     * Returns a popup anchored to moreTextView and configured by the chained setters: white fill,
     * shadow, rounded corners, bottom alignment and dismissable. Its rows are built in onViewReady
     * from restTagList.
     */
    private <T> AdaptivePopupWindow createMorePopup(List<PackageDetailCardModel> restTagList,
                                                    T bindData, TagClickListener<T> clickListener, TextView moreTextView, Context context) {
        return new AdaptivePopupWindow(moreTextView, R.layout.station_more_window_layout) {

            // 点击后关闭弹窗
            private void handleItemClick(Context context, TagClickListener clickListener, Object bindData, PackageDetailCardModel itemTagModel, View view) {
                // Same handling as handleTagClick. The popup is then dismissed, but only when the
                // row's tag is a String.
                if (view.getTag() instanceof String) {
                    String tag = (String) view.getTag();
                    if (context instanceof FragmentActivity) {
                        clickListener.onTagClick(tag, bindData);
                        if (itemTagModel.trackInfo != null && context instanceof BaseStationActivity) {
                            BaseStationActivity activity = (BaseStationActivity) context;
                            EventTracker.trackClick(null, activity.getPageParams(), itemTagModel.trackInfo, true);
                        }
                    }
                    dismiss();
                }
            }

            // Adds one full-width, 64dp-high row to the content view, which must be a ViewGroup,
            // for each non-null leftover. Each row carries its type as the view tag, like the
            // inline tags.
            @Override
            protected void onViewReady(View contentView) {
                Iterator iterator = NullSafeOps.safeListIterator(restTagList);
                while (iterator.hasNext()) {
                    PackageDetailCardModel item = (PackageDetailCardModel) iterator.next();
                    if (item == null) {
                        continue;
                    }
                    ViewGroup group = (ViewGroup) contentView;
                    TextView moreItemTextView = (TextView) LayoutInflater.from(contentView.getContext())
                            .inflate(R.layout.station_more_btn_textview, group, false);
                    NullSafeOps.safeSetText(moreItemTextView, item.desc);
                    moreItemTextView.setTag(item.type);
                    moreItemTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(64f)));
                    moreItemTextView.setPadding(ScreenUtil.dip2px(24f), 0, ScreenUtil.dip2px(24f), 0);
                    moreItemTextView.setOnClickListener(tagView -> handleItemClick(context, clickListener, bindData, item, tagView));
                    group.addView(moreItemTextView);
                    if (TextUtils.equals(item.type, "lightFlash")) {
                        clickListener.onTagBound(bindData, moreItemTextView);
                    }
                }
            }
        }.setFillColor(Color.WHITE).setShadowColor(SafeCalls.parseColorSafely("#1F000000")).setCornerRadius(12)
                .setShadowRadius(10)
                .setAlignment(Gravity.BOTTOM)
                .setOffsetX(-10)
                .setOffsetY(-10)
                .setNeedUpdateWindow(false)
                .setDismissable(true);
    }

    /**
     * Shows the popup that was prepared in fillLabels.
     */
    private static void handleMoreClick(AdaptivePopupWindow adaptivePopupWindow, View v) {
        adaptivePopupWindow.show();
    }

    /**
     * Acts only when the view's tag is a String, so a null type leaves the tag inert, and only for
     * a FragmentActivity context. Tracking also needs trackInfo and a BaseStationActivity.
     */
    private static void handleTagClick(Context context, TagClickListener clickListener, Object bindData, PackageDetailCardModel itemTagModel, View view) {
        if (view.getTag() instanceof String) {
            String tag = (String) view.getTag();
            if (context instanceof FragmentActivity) {
                clickListener.onTagClick(tag, bindData);
                if (itemTagModel.trackInfo != null && context instanceof BaseStationActivity) {
                    // 标签点击埋点
                    BaseStationActivity activity = (BaseStationActivity) context;
                    EventTracker.trackClick(null, activity.getPageParams(), itemTagModel.trackInfo, true);
                }
            }
        }
    }
}
