/*
 * Binds one goods item into a card: name, optional prefix label, a price whose integer part is
 * drawn larger than its decimals, thumbnail, icon and text tags, a sales tip and a button, plus a
 * click on the whole row. bindData is the entry point and runs again on recycled holders, so each
 * field is set or hidden on every call. fitsOneLine uses Paint to estimate whether the prefix,
 * price and tip fit the card's width, using the same price text sizes as the spans, and so decides
 * whether the tip is shown. A click builds three jump URLs from the item's jump path and goods id
 * and hands them to JumpOutUtils, whose callback value is used for scene tracking.
 */
package com.valdanor.station.biztools.commodity.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.ui.widget.RatioRoundedImageView;
import com.valdanor.station.biztools.commodity.util.GoodsTracker;
import com.valdanor.station.biztools.commodity.util.JumpOutUtils;
import com.valdanor.station.biztools.commodity.ui.icon.IconTagContainer;
import com.valdanor.station.biztools.commodity.ui.text.TextTagContainer;
import com.valdanor.station.biztools.entity.GoodsListResponse.GoodsItem;
import com.valdanor.station.functional.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class GoodViewHolder extends RecyclerView.ViewHolder {
    private final boolean isCompact;
    private RatioRoundedImageView goodsImage;
    private TextView nameView;
    private TextView priceSymbolView;
    private TextView priceView;
    private TextView labelView;
    private IconTagContainer iconTagContainer;
    private TextTagContainer textTagContainer;
    private TextView subtitleView;
    private TextView buttonView;
    /**
     * Computed once when the class loads; the non-compact card applies it to two of the image's
     * four radii.
     */
    private static final int imageCornerRadius = ScreenUtil.dip2px(8f);
    private String sourcePage = "";
    /**
     * Starts as an empty map so tracking gets a non-null map; the constructor replaces it with the
     * caller's own header map, not a copy, when one is given.
     */
    private Map<String, String> extraParams = new HashMap<>();

    /**
     * isCompact is final, so a holder keeps one mode for its life: white background, square image
     * corners and a wider width deduction in fitsOneLine.
     */
    public GoodViewHolder(View itemView, String sourcePage, Map<String, String> headerMap, boolean isCompact) {
        super(itemView);
        this.isCompact = isCompact;
        this.sourcePage = sourcePage;
        if (headerMap != null) {
            this.extraParams = headerMap;
        }
        goodsImage = (RatioRoundedImageView) itemView.findViewById(R.id.goods_image);
        nameView = (TextView) itemView.findViewById(R.id.goods_name);
        labelView = (TextView) itemView.findViewById(R.id.goods_label);
        priceSymbolView = (TextView) itemView.findViewById(R.id.goods_price_symbol);
        priceView = (TextView) itemView.findViewById(R.id.goods_price);
        subtitleView = (TextView) itemView.findViewById(R.id.goods_subtitle);
        iconTagContainer = (IconTagContainer) itemView.findViewById(R.id.goods_icon_tags);
        textTagContainer = (TextTagContainer) itemView.findViewById(R.id.goods_text_tags);
        buttonView = (TextView) itemView.findViewById(R.id.goods_button);
    }

    /**
     * With an empty jump path it logs the goods id and name and returns without navigating.
     * Otherwise it builds three URLs, each carrying goods_id: the app-scheme form, the raw form,
     * and a fixed page route that holds the raw form in src with specialUrl=1. For example, path
     * "goods.html" with id 42 gives the raw form "goods.html?goods_id=42", and Uri.Builder encodes
     * it when it becomes the src value.
     */
    private void handleItemClick(Context context, GoodsItem goodsItem,String pddJumpUrl) {
        if (TextUtils.isEmpty(pddJumpUrl)) {
            PLog.e("GoodViewHolder","processItemOnclick, goodsId: " + goodsItem.goodsId + ", goodsName: " + goodsItem.goodsName + ", found null jumpUrl");
            return;
        }

        String pddAppJumpUrl = Uri.parse("pinduoduo://com.valdanor.pinduoduo/" + pddJumpUrl).buildUpon()
                .appendQueryParameter("goods_id", String.valueOf(goodsItem.goodsId))
                .toString();
        String pddJumpUrlRaw = Uri.parse(pddJumpUrl).buildUpon()
                .appendQueryParameter("goods_id", String.valueOf(goodsItem.goodsId))
                .toString();
        String pddWechatAppLetJumpUrl = Uri.parse("/pages/tea/tea").buildUpon()
                .appendQueryParameter("src", pddJumpUrlRaw)
                .appendQueryParameter("specialUrl", "1")
                .toString();

        PLog.i("GoodViewHolder","processItemOnclick, goodsId: " + goodsItem.goodsId +
                ", goodsName: " + goodsItem.goodsName + ", " +
                "\nrawJumpUrl: " + pddJumpUrlRaw +
                ", \npddAppJumpUrl: " + pddAppJumpUrl +
                ", \npddWechatAppLetJumpUrl: " + pddWechatAppLetJumpUrl
        );

        // The callback casts its value to String and passes it to scene tracking, together with
        // the goods id as text, the source page and the headers.
        JumpOutUtils.jumpToShop(context, pddAppJumpUrl,
                pddWechatAppLetJumpUrl,
                "recGoods",
                new ResultCallback() {
                    @Override
                    public void accept(Object o) {
                        onJumpUrlReady((String) o);
                    }

                    public void onJumpUrlReady(String jumpUrl) {
                        GoodsTracker.trackGoodsScene("" + goodsItem.goodsId, jumpUrl,sourcePage, extraParams);
                    }
                });
    }

    //文案是一行显示还是多行显示
    private boolean fitsOneLine(GoodsItem item) {
        // When this AB flag is on, nothing is measured and the tip always counts as fitting.
        if (AbTest.isTrue("ab_pro_sale_tip_show_30000", false)) {
            //强制显示文案
            return true;
        }
        try {
            Paint paint = new Paint();
            int totalWidth;
            // The width budget is half the screen after an outer margin, less 16dp of padding:
            // 33dp in compact mode, 3dp otherwise. For example, a 1080px screen at 3x density in
            // compact mode gives (1080 - 99) / 2 - 48 = 490 - 48 = 442px with integer division.
            if (isCompact) {
                totalWidth = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(33)) / 2
                        - ScreenUtil.dip2px(16);
            } else {
                totalWidth = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(3)) / 2
                        - ScreenUtil.dip2px(16);
            }
            int width = 0;
            if (!TextUtils.isEmpty(item.pricePrefixInfo)) {
                paint.setTextSize(ScreenUtil.dip2px(13));
                width += (int) paint.measureText(item.pricePrefixInfo);
            }
            if (!TextUtils.isEmpty(item.priceInfo)) {
                paint.setTextSize(ScreenUtil.dip2px(12));
                width += (int) paint.measureText("¥");
                // The price is measured in parts, matching the spans in bindData: the integer part
                // at 17dp and, if there is a dot, the dot and decimals at 13dp. For example,
                // "19.90" measures "19" large and ".90" small, while "25" has no dot, so dot
                // becomes the length 2 and no decimal part is measured.
                int dot = item.priceInfo.indexOf(".");
                if (dot == -1) {
                    dot = item.priceInfo.length();
                }
                paint.setTextSize(ScreenUtil.dip2px(17));
                width += (int) paint.measureText(item.priceInfo.substring(0, dot));
                if (dot != item.priceInfo.length()) {
                    paint.setTextSize(ScreenUtil.dip2px(13));
                    width += (int) paint.measureText(item.priceInfo.substring(dot, item.priceInfo.length()));
                }
            }
            if (!TextUtils.isEmpty(item.salesTip)) {
                // A 3dp gap is counted between the price and the tip.
                width += ScreenUtil.dip2px(3);
                paint.setTextSize(ScreenUtil.dip2px(13));
                width += (int) paint.measureText(item.salesTip);
            }
            // Only an overflow returns false; an exception while measuring is logged and falls
            // through to true, so the tip still shows.
            if (width > totalWidth) {
                return false;
            }
        } catch (Exception e) {
            PLog.e("GoodViewHolder", Log.getStackTraceString(e));
        }
        return true;
    }

    private void onItemClick(GoodsItem goodsItem, String pddJumpUrl, View view) {
        handleItemClick(itemView.getContext(), goodsItem, pddJumpUrl);
    }

    /**
     * Null data leaves the holder as it was. Recycled holders keep the previous item's state, so
     * every branch below sets or clears its view, and no value from an earlier item survives.
     */
    public void bindData(GoodsItem data, String pddJumpUrl) {
        if (data == null) {
            return;
        }
        if (isCompact) {
            itemView.setBackgroundColor(Color.WHITE);
        }
        if (!TextUtils.isEmpty(data.goodsName)) {
            NullSafeOps.safeSetText(nameView, data.goodsName);
        } else {
            NullSafeOps.safeSetText(nameView, "");
        }
        // The label collapses with GONE when there is no prefix, so it takes no space.
        if (!TextUtils.isEmpty(data.pricePrefixInfo)) {
            NullSafeOps.safeSetText(labelView, data.pricePrefixInfo);
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }
        //标价
        priceSymbolView.setVisibility(View.INVISIBLE);
        // The symbol was made INVISIBLE above and becomes visible only once the price spans are
        // set, so an empty or failed price keeps its space but hides the symbol.
        if (!TextUtils.isEmpty(data.priceInfo)) {
            try {
                int dot = data.priceInfo.indexOf(".");
                if (dot == -1) {
                    dot = data.priceInfo.length();
                }
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(data.priceInfo);
                // The second argument true makes both sizes dip. For example, "19.90" gets 17dp
                // over indexes 0 to 2 and 13dp over 2 to 5; with no dot, the second span covers an
                // empty range.
                spannableStringBuilder.setSpan(new AbsoluteSizeSpan(17, true), 0, dot, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new AbsoluteSizeSpan(13, true), dot, data.priceInfo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                priceView.setText(spannableStringBuilder);
                priceSymbolView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                NullSafeOps.safeSetText(priceView, "");
            }

        } else {
            NullSafeOps.safeSetText(priceView, "");
        }
        //商品图
        goodsImage.setRatio(1.0f);
        // Compact mode uses square corners; otherwise two radii get imageCornerRadius and two get
        // zero.
        if (isCompact) {
            goodsImage.setCornerRadius(0f, 0f, 0f, 0f);
        } else {
            goodsImage.setCornerRadius(imageCornerRadius, imageCornerRadius, 0f, 0f);
        }
        // A missing thumbnail uses INVISIBLE, not GONE, so the square image area keeps the card's
        // height.
        if (!TextUtils.isEmpty(data.thumbUrl)) {
            goodsImage.setVisibility(View.VISIBLE);
            GlideUtils.with(itemView.getContext()).load(data.thumbUrl).into(goodsImage);
        } else {
            goodsImage.setVisibility(View.INVISIBLE);
        }
        // Icon tags collapse with GONE when there are none, while text tags below use INVISIBLE
        // and keep their space.
        if (data.iconTagList != null && NullSafeOps.safeListSize(data.iconTagList) > 0) {
            iconTagContainer.setData(data.iconTagList);
            iconTagContainer.setVisibility(View.VISIBLE);
        } else {
            iconTagContainer.setVisibility(View.GONE);
        }
        if (data.textTagList != null && NullSafeOps.safeListSize(data.textTagList) > 0) {
            textTagContainer.setData(data.textTagList);
            textTagContainer.setVisibility(View.VISIBLE);
        } else {
            textTagContainer.setVisibility(View.INVISIBLE);
        }
        // the tip is shown only when it fits next to the price
        if (!TextUtils.isEmpty(data.salesTip) && fitsOneLine(data)) {
            NullSafeOps.safeSetText(subtitleView, data.salesTip);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        //立即下单按钮
        if (!TextUtils.isEmpty(data.shopBtnText)) {
            NullSafeOps.safeSetText(buttonView, data.shopBtnText);
        } else {
            // Falls back to a fixed button label when the item has none.
            NullSafeOps.safeSetText(buttonView, "立即下单");
        }
        // The listener is replaced on every bind and captures this item and jump path, so a
        // recycled row opens its current item.
        itemView.setOnClickListener(view -> onItemClick(data, pddJumpUrl, view));
    }

}
