/*
 * Holds the style of one styled text run: text or image, font size and weight, size, colors,
 * corner radius, vertical offset and margins, all set and read through plain accessors. renewRp
 * scales the size-related fields in place by the screen ratio, and Node.renewRp calls it for each
 * text entity of a node's style. Int fields are multiplied and truncated back to int, so results
 * are not rounded and repeated calls compound.
 */
package com.valdanor.pinduoduo.lego.v8.utils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;

import java.io.Serializable;
import java.util.List;

public class StyleTextEntityV8 implements Serializable {

    /**
     * -1 until setFont is called; renewRp scales it like the other sizes, e.g. -1 at ratio 2.88
     * becomes -2.
     */
    private int font = -1;
    private int width;
    private int height;
    private Integer color;
    private int textDecorationLine;
    private String pointType;
    private String txt;
    private Integer txtBackgroudColor; //背景色填充
    private int txtCornerRadius; //背景圆角
    private FontStyle textStyle;
    /**
     * Read by position: index 0 is the left margin and index 2 the right; entries may be null.
     */
    private List<Integer> margin;
    private int y_offset;
    public int fontWeight;
    private String img;

    public Integer getColor() {
        return color;
    }

    public int getFont() {
        return font;
    }

    public int getFontWeight() {
        return fontWeight;
    }

    public int getHeight() {
        return height;
    }

    public String getImg() {
        return img;
    }

    public List<Integer> getMargin() {
        return margin;
    }

    /**
     * Returns 0 when margin is null or empty, or when its first entry is null.
     */
    public int getMarginLeft() {
        List<Integer> m = getMargin();
        if (m != null && NullSafeOps.safeListSize(m) > 0 && NullSafeOps.safeListGet(m, 0) != null) {
            return UnboxGuard.unboxInteger(NullSafeOps.safeListGet(m, 0));
        }
        return 0;
    }

    /**
     * Needs at least three entries; a list with only one or two entries gives 0 even if it holds
     * values.
     */
    public int getMarginRight() {
        List<Integer> m = getMargin();
        if (m != null && NullSafeOps.safeListSize(m) >= 3 && NullSafeOps.safeListGet(m, 2) != null) {
            return UnboxGuard.unboxInteger(NullSafeOps.safeListGet(m, 2));
        }
        return 0;
    }

    public String getPointType() {
        return pointType;
    }

    public int getTextDecorationLine() {
        return textDecorationLine;
    }

    public FontStyle getTextStyle() {
        return textStyle;
    }

    public String getTxt() {
        return txt;
    }

    public Integer getTxtBackgroudColor() {
        return txtBackgroudColor;
    }

    /**
     * Stored as int and only widened to float on return, so any fraction lost in scaling is not
     * recovered.
     */
    public float getTxtCornerRadius() {
        return txtCornerRadius;
    }

    public int getWidth() {
        return width;
    }

    public float getY_offset() {
        return y_offset;
    }

    /**
     * Compound assignment casts each product back to int, truncating, e.g. height 10 at ratio 2.88
     * becomes 28. Margins are rewritten in the same list object, so a list shared elsewhere
     * changes there too, and the list must support set. Colors, text, weight and decoration are
     * left unchanged.
     */
    public void renewRp(float dynamicRatio) {
        // 预先将border-radius适应屏幕。
        txtCornerRadius *= dynamicRatio;
        y_offset *= dynamicRatio;
        font *= dynamicRatio;
        width *= dynamicRatio;
        height *= dynamicRatio;
        if (margin != null) {
            for (int i = 0; i < NullSafeOps.safeListSize(margin); i++) {
                margin.set(i, (int) (UnboxGuard.unboxInteger(NullSafeOps.safeListGet(margin, i)) * dynamicRatio));
            }
        }
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public void setFontWeight(int fontWeight) {
        this.fontWeight = fontWeight;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setMargin(List<Integer> margin) {
        this.margin = margin;
    }

    public void setPointType(String pointType) {
        this.pointType = pointType;
    }

    public void setTextDecorationLine(int textDecorationLine) {
        this.textDecorationLine = textDecorationLine;
    }

    public void setTextStyle(FontStyle textStyle) {
        this.textStyle = textStyle;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public void setTxtBackgroudColor(Integer txtBackgroudColor) {
        this.txtBackgroudColor = txtBackgroudColor;
    }

    public void setTxtCornerRadius(int txtCornerRadius) {
        this.txtCornerRadius = txtCornerRadius;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setY_offset(int y_offset) {
        this.y_offset = y_offset;
    }


}
