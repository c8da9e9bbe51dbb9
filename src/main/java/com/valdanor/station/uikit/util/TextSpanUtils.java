/*
 * Builds styled text with clickable LinkSpans. One builder uses a fixed agreement sentence with
 * two links to H5 protocol pages; the other joins grey leading text with one or two blue links. A
 * LinkSpan runs its listener when one is set, otherwise navigating to its URL through
 * RouteNavigator, and draws without underline in its own colours.
 */
package com.valdanor.station.uikit.util;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ServiceEnv;

public class TextSpanUtils {
    public static SpannableStringBuilder buildAgreementText(Activity activity) {

        String checkUserAgreementStr = "请阅读并确认《末端系统使用协议》《末端系统隐私政策》，我们将按照政策内容使用和保护您的信息";

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(checkUserAgreementStr);

        String agreementUrl = ServiceEnv.getH5ProtocolHost();
        String serviceAgreement1 = ResourceStrings.getFormattedString(R.string.open_service_agreement_url, agreementUrl);
        // Spans 6 to 16 and 16 to 26 are hard-coded character offsets covering the two bracketed
        // titles in the sentence above, so any change to that text needs new offsets.
        spannableStringBuilder.setSpan(new LinkSpan(activity, serviceAgreement1), 6, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String serviceAgreement2 = ResourceStrings.getFormattedString(R.string.open_privacy_service_agreement_url, agreementUrl);
        spannableStringBuilder.setSpan(new LinkSpan(activity, serviceAgreement2), 16, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableStringBuilder;
    }

    public static SpannableStringBuilder buildClickableText(Context context, String text1, String link1, String linkUrl1, String link2, String linkUrl2) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text1);
        // The grey colour is applied before the links are appended. With exclusive bounds, the
        // appended link text does not inherit it.
        ssb.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#99000000")), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A null link1 appends an empty string; the span start is derived from the end minus
        // link1's length.
        ssb.append(link1 == null ? "" : link1);
        ssb.setSpan(new LinkSpan(context, linkUrl1, "#0076FF"), ssb.length() - NullSafeOps.safeStringLength(link1), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The second link is added only when non-empty, separated from the first by an enumeration
        // comma.
        if (!TextUtils.isEmpty(link2)) {
            ssb.append("、").append(link2);
            ssb.setSpan(new LinkSpan(context, linkUrl2, "#0076FF"), ssb.length() - NullSafeOps.safeStringLength(link2), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * 链接文字
     */
    public static class LinkSpan extends ClickableSpan {
        private String linkStr;
        private Context context;
        private String textColor; // 字体颜色
        private String bgColor; // 背景色
        private View.OnClickListener onClickListener;

        /**
         * This constructor alone sets default text and background colours; the others leave
         * bgColor null, and the listener constructor also leaves linkStr null.
         */
        public LinkSpan(Context context, String linkStr) {
            this.linkStr = linkStr;
            this.context = context;
            this.textColor = "#FFE53B43";
            this.bgColor = "#ffffff";
        }

        public LinkSpan(Context context, String textColor, View.OnClickListener listener) {
            this.context = context;
            this.textColor = textColor;
            this.onClickListener = listener;
        }

        public LinkSpan(Context context, String linkStr, String textColor) {
            this.linkStr = linkStr;
            this.context = context;
            this.textColor = textColor;
        }

        @Override
        public void onClick(View view) {
            // A listener, when given, takes precedence over navigation to linkStr.
            if (null != onClickListener) {
                onClickListener.onClick(view);
            } else {
                RouteNavigator.getInstance().navigateByUrl(context, linkStr);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            // Both colours are parsed with fallback values, so a null or unparsable colour string
            // still yields a colour.
            ds.setColor(ColorUtil.parseColorOrDefault(textColor, -1754301));
            ds.bgColor = ColorUtil.parseColorOrDefault(bgColor, -1);
        }
    }
}
