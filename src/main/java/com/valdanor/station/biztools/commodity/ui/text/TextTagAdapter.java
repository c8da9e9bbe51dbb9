/*
 * Shows a horizontal row of text tags, each an optional icon and an optional coloured label. When
 * setData receives a list, filterFittingItems first estimates the width of each tag with a Paint
 * measured at 12dp text. It keeps only the leading tags whose running total fits in about half the
 * screen width. RecyclerView then binds the kept tags through createHolder, bindHolder and the
 * holder's bind, which shows or hides the icon and label per tag.
 */
package com.valdanor.station.biztools.commodity.ui.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.GoodsListResponse;
import com.valdanor.station.functional.ColorParser;

import java.util.ArrayList;
import java.util.List;

public class TextTagAdapter extends RecyclerView.Adapter {
    List<GoodsListResponse.TextTag> items;

    // 标签图标统一高度
    private static final int tagHeight = ScreenUtil.dip2px(12f);
    /**
     * 计算文字宽度，预估一行最多能容纳几个标签
     *
     */
    private List<GoodsListResponse.TextTag> filterFittingItems(Context context, List<GoodsListResponse.TextTag> items) {
        // When this switch is on (it defaults to off), the whole list is kept with no width check.
        if (AbTest.isTrue("ab_shop_text_tag_filter_abort", false)) {
            // 长度过滤避让方案终止掉
            return items;
        }

        try {
            List<GoodsListResponse.TextTag> filteredList = new ArrayList<>();
            // 一行最大可用宽度
            int itemHoriPadding = ScreenUtil.dip2px(16f);
            int imageWidth = 0;
            int verticalSpacing = ScreenUtil.dip2px(33f);
            // Example: a 1080px display at 3× density gives (1080 − 99) / 2 − 48 = 490 − 48 =
            // 442px available.
            int maxLength = (ScreenUtil.getDisplayWidth() - verticalSpacing) / 2 - itemHoriPadding;

            Paint paint = new Paint();
            paint.setTextSize(ScreenUtil.dip2px(12));

            int curTotal = 0;
            // 6dp, which matches the right offset that TextTagItemDecoration adds after each item.
            int gap = ScreenUtil.dip2px(6);

            // Stays at the full size when no tag overflows, so then the whole list is returned.
            int validTagCount = items.size();
            for (int i = 0; i < items.size(); i++) {
                GoodsListResponse.TextTag textTag = items.get(i);
                // The icon counts only under the same condition that makes bind show it. Example:
                // a 40×20 tag at a 36px height adds 72px.
                if (!TextUtils.isEmpty(textTag.linkUrl) && textTag.height > 0 && textTag.width > 0) {
                    // 根据tag图标高度设定值，调整相应的宽度，以保证不变形
                    imageWidth = (int) (tagHeight * (textTag.width * 1.0) / textTag.height);
                    curTotal = curTotal + imageWidth;
                }
                if (!TextUtils.isEmpty(textTag.text)) {
                    float textWidth = paint.measureText(textTag.text);
                    curTotal = curTotal + (int) textWidth;
                }
                // The gap is added after every tag, including the one being tested, so a tag must
                // fit together with its trailing gap.
                curTotal = curTotal + gap;
                if (curTotal > maxLength) {
                    // The tag that overflows is dropped along with every tag after it, even a
                    // shorter one that would fit.
                    validTagCount = i;
                    break;
                }

            }
            // subList gives a view backed by the caller's list, not a copy.
            return items.subList(0, validTagCount);
        } catch (Exception e) {
            PLog.e("TextTagAdapter", Log.getStackTraceString(e));
            // Any failure during measuring falls back to showing every tag.
            return items;
        }

    }


    public TextTagAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    public TextTagViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_tag_item, parent, false);
        return new TextTagViewHolder(view);
    }

    public void bindHolder(TextTagViewHolder holder, int position) {
        if (NullSafeOps.safeListSize(items) > position) {
            holder.bind(position, NullSafeOps.safeListGet(items, position));
        }
    }

    /**
     * The context is passed on to filterFittingItems, which does not read it.
     */
    public void setData(Context context, List<GoodsListResponse.TextTag> items) {
        if (items == null) {
            return;
        }
        // A null list is ignored, and otherwise only the filtered prefix is stored and shown.
        this.items = filterFittingItems(context, items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TextTagViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class TextTagViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView labelView;

        public TextTagViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.iv_text_tag_icon);
            labelView = view.findViewById(R.id.tv_label);
        }

        public void bind(int position, GoodsListResponse.TextTag item) {
            // Because holders are recycled, both branches set visibility, so a tag without an icon
            // hides any icon left from an earlier bind.
            if (!TextUtils.isEmpty(item.linkUrl) && item.height > 0 && item.width > 0) {
                NullSafeOps.safeSetImageVisibility(iconView, View.VISIBLE);
                // 根据高度设定值，调整相应的宽度，以保证不变形
                int adjustedWidth = (int) (tagHeight * (item.width * 1.0) / item.height);
                GlideUtils.with(itemView.getContext()).load(item.linkUrl).decodeDesiredSize(adjustedWidth,tagHeight).into(iconView);
            } else {
                NullSafeOps.safeSetImageVisibility(iconView, View.GONE);
            }

            if (!TextUtils.isEmpty(item.text)) {
                labelView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(labelView, item.text);
                // A missing or unparsable colour falls back to black.
                labelView.setTextColor(ColorParser.parseColor(item.textColor, Color.BLACK));
            } else {
                labelView.setVisibility(View.GONE);
            }

        }
    }

}
