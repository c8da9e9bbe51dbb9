/*
 * Turns integer amounts in hundredths into price strings with an optional currency sign and space,
 * and turns sales counts into short strings with a ten-thousand unit from string resources. Every
 * price path ends in formatPrice through formatPriceAb, which passes on only the amount and the
 * sign and space flags. The SpannableString variants then shrink the sign or the decimals with an
 * AbsoluteSizeSpan sized through ScreenUtil.dip2px. String overloads parse with Integer.parseInt
 * and return null for text that is not an int.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.station.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class SourceReFormat {

    private static final char CHAR_VALUE_0 = '0';

    private static final int INT_VALUE_1 = 1;
    private static final int INT_VALUE_2 = 2;

    /**
     * rmb is the currency sign put before prices; dot joins the two parts of formatGroupSales.
     */
    public static final String rmb = "\u00A5";
    public static final String dot = " \u2022 ";

    /**
     * Created on first use by regularFormatPrice or regularReFormatPrice and shared between them.
     */
    private static DecimalFormat priceFormat;

    public static String formatGroupSales(long groupSales) {
        // Zero yields an empty string instead of the resource text.
        if (groupSales == 0) {
            return "";
        }
        return StringUtil.getString(R.string.rom_utils_has_shared_picecs,
                normalReFormatSales(groupSales));
    }

    public static String formatGroupSales(long surplusGroupSum, long confirmNumber) {
        StringBuilder builder = new StringBuilder(StringUtil.getString(R.string.rom_utils_people_share_bill,
                surplusGroupSum));
        // The separator and sales part are appended only for a non-zero count.
        if (confirmNumber != 0) {
            builder.append(dot)
                    .append(StringUtil.getString(R.string.rom_utils_has_shared_picecs,
                            normalReFormatSales(confirmNumber)));
        }
        return builder.toString();
    }

    /**
     * realPrice is in hundredths. isSetSign prepends the sign and isRMB a space, which is added
     * even when there is no sign.
     */
    public static String formatPrice(long realPrice, boolean isSetSign, boolean isRMB) {
        StringBuilder preStr = new StringBuilder();
        if (isSetSign) {
            preStr.append(rmb);
        }
        if (isRMB) {
            preStr.append(" ");
        }
        String selectPrice = preStr.toString();
        String isNull = String.valueOf(realPrice);
        StringBuilder finalPrice = new StringBuilder(isNull);
        // Zero returns the prefix plus a bare 0 and skips the point insertion.
        if (realPrice == 0) {
            return selectPrice + "0";
        }
        if (NullSafeOps.safeStringLength(isNull) < INT_VALUE_1) {
            finalPrice = new StringBuilder("error");
            return finalPrice.toString();
        }
        // One digit means under 10 hundredths: 5 becomes 0.05, returned before trimming because
        // its last digit is non-zero.
        if (NullSafeOps.safeStringLength(isNull) == INT_VALUE_1) {
            finalPrice.insert(0, "0.0");
            finalPrice.insert(0, selectPrice);
            return finalPrice.toString();
        } else if (NullSafeOps.safeStringLength(isNull) == INT_VALUE_2) {
            finalPrice.insert(0, "0.");
        } else {
            // Three or more digits put the point before the last two: 1250 becomes 12.50.
            finalPrice.insert(NullSafeOps.safeStringLength(isNull) - 2, ".");
        }
        finalPrice.insert(0, selectPrice);
        String result = finalPrice.toString();
        // i counts trailing characters to cut: 12.50 loses 1 to give 12.5, and 12.00 loses 3 to
        // give 12.
        int i = 0;
        int length = safeLength(result);
        if (CHAR_VALUE_0 == result.charAt(length - 1)) {
            i++;
            if (CHAR_VALUE_0 == result.charAt(length - 2)) {
                // both decimals are zero: drop them and the decimal point
                i += 2;
            }
        }
        return SafeOperations.safeSubstringRange(result, 0, length - i);
    }

    private static int safeLength(String value) {
        return NullSafeOps.safeStringLength(value);
    }

    public static String formatPriceAb(long realPrice, DecimalFormat format, long div, boolean isRMB, boolean withSpace) {
        // Only realPrice, isRMB as the sign flag and withSpace as the space flag reach
        // formatPrice; format and div do not change the result.
        return formatPrice(realPrice, isRMB, withSpace);
    }

    @Deprecated
    public static SpannableString formatPriceWithRMBSign(long realPrice) {
        // The default sign size is 10 dip.
        return formatPriceWithRMBSign(realPrice, 10);
    }

    @Deprecated
    public static SpannableString formatPriceWithRMBSign(long realPrice, long smallSize) {
        return formatPriceWithRMBSign(realPrice, smallSize, true);
    }

    @Deprecated
    public static SpannableString formatPriceWithRMBSign(long realPrice, long smallSize, boolean hasSpace) {
        DecimalFormat format = new DecimalFormat(rmb + (hasSpace ? " 0.##" : "0.##"));
        format.setRoundingMode(RoundingMode.FLOOR);
        String priceStr = formatPriceAb(realPrice, format, 100, true, hasSpace);

        // The sign is always prepended first, so index is 0 and the span covers only the sign;
        // e.g. 1250 gives ¥ 12.5 with a smaller ¥.
        int index = priceStr.indexOf(rmb);
        SpannableString container = new SpannableString(priceStr);
        if (index != -1) {
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(ScreenUtil.dip2px(smallSize));
            container.setSpan(sizeSpan, 0, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return container;
    }

    @Deprecated
    public static SpannableString formatPriceWithRMBSign(String sampel) {
        long realPrice = 0;
        try {
            // Integer.parseInt rejects null, decimals and values beyond the int range; each of
            // those prints the stack trace and returns null.
            realPrice = Integer.parseInt(sampel);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return formatPriceWithRMBSign(realPrice);
    }

    @Deprecated
    public static SpannableString formatPriceWithSmallSign(long realPrice) {
        DecimalFormat format = new DecimalFormat(rmb + " 0.##");
        format.setRoundingMode(RoundingMode.FLOOR);
        String priceStr = formatPriceAb(realPrice, format, 100, true, true);
        SpannableString container = new SpannableString(priceStr);
        int index = priceStr.indexOf(rmb);
        if (index != -1) {
            // Here the sign gets a fixed 11 dip size.
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(ScreenUtil.dip2px(11f));
            container.setSpan(sizeSpan, index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return container;
    }

    public static String normalReFormatPrice(long realPrice) {
        return normalReFormatPrice(realPrice, true);
    }

    @Deprecated
    public static String normalReFormatPrice(long realPrice, boolean hasRmbSign) {
        DecimalFormat format = new DecimalFormat((hasRmbSign ? rmb : "") + " 0.##");
        format.setRoundingMode(RoundingMode.FLOOR);
        // With hasRmbSign false the space flag is still true, so 1250 gives " 12.5" with a leading
        // space.
        return formatPriceAb(realPrice, format, 100, hasRmbSign, true);
    }

    public static String normalReFormatPrice(String realPrice) {
        return normalReFormatPrice(realPrice, true);
    }

    public static String normalReFormatPrice(String realPrice, boolean hasRmb) {
        long result = 0;
        try {
            result = Integer.parseInt(realPrice);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return normalReFormatPrice(result, hasRmb);
    }

    public static String normalReFormatSales(long realSales) {
        String salePrice = "";
        // Negative counts match no branch and return an empty string.
        if (0 <= realSales && realSales < 1 * 10000) {
            salePrice = String.valueOf(realSales);
        } else if (1 * 10000 <= realSales && realSales < 10 * 10000) {
            DecimalFormat format = new DecimalFormat("0.#");
            format.setRoundingMode(RoundingMode.FLOOR);
            // Values from 10000 to 99999 are shown as realSales / 10000, floored to one decimal.
            // For example, 12345 gives "1.2" followed by the suffix.
            salePrice = format.format(BigDecimal.valueOf(realSales, 4))
                    + StringUtil.getString(R.string.rom_utils_ten_thousand);
        } else if (10 * 10000 <= realSales) {
            // From 100000 up the count is truncated to whole ten-thousands: 123456 gives 12 plus
            // the suffix.
            salePrice = (realSales / 10000) + StringUtil.getString(R.string.rom_utils_ten_thousand);
        }
        return salePrice;
    }

    public static String normalReFormatSales(String sampel) {
        long realSales = 0;
        try {
            realSales = Integer.parseInt(sampel);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return normalReFormatSales(realSales);
    }

    public static String regularFormatPrice(long realPrice) {
        if (priceFormat == null) {
            priceFormat = new DecimalFormat("0.##");
            priceFormat.setRoundingMode(RoundingMode.FLOOR);
        }
        // No sign or space: 1250 gives 12.5, 1200 gives 12.
        return formatPriceAb(realPrice, priceFormat, 100, false, false);
    }

    @Deprecated
    public static SpannableString regularReFormatPrice(long realPrice, long smalldip) {
        DecimalFormat format = new DecimalFormat(SourceReFormat.rmb + "0.##");
        format.setRoundingMode(RoundingMode.FLOOR);
        // Sign with no space, so 1250 gives ¥12.5, and the span sized to smalldip covers the sign.
        String priceStr = formatPriceAb(realPrice, format, 100, true, false);
        int index = priceStr.indexOf(rmb);
        SpannableString container = new SpannableString(priceStr);
        if (index != -1) {
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(ScreenUtil.dip2px(smalldip));
            container.setSpan(sizeSpan, 0, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return container;
    }

    public static String regularReFormatPrice(long realPrice) {
        if (priceFormat == null) {
            priceFormat = new DecimalFormat("0.##");
            priceFormat.setRoundingMode(RoundingMode.FLOOR);
        }
        return formatPriceAb(realPrice, priceFormat, 100, false, false);
    }

    @Deprecated
    public static SpannableString spannableReFormatPrice(long realPrice) {
        DecimalFormat format = new DecimalFormat("0.##");
        format.setRoundingMode(RoundingMode.FLOOR);
        String prices = formatPriceAb(realPrice, format, 100, false, false);
        // Only the digits after the point get 12 dip: in 12.5 the 5 shrinks, while 1200 gives 12
        // with no point and no span.
        int index = prices.indexOf(".");
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(ScreenUtil.dip2px(12f));
        SpannableString container = new SpannableString(prices);
        if (index != -1) {
            container.setSpan(sizeSpan, index + 1, NullSafeOps.safeStringLength(prices), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return container;
    }

    @Deprecated
    public static SpannableString spannableReFormatPrice(String sampel) {
        long realPrice = 0;
        try {
            realPrice = Integer.parseInt(sampel);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return spannableReFormatPrice(realPrice);
    }
}
