package com.valdanor.pinduoduo.amui.flexibleview.squire;

/**
 * One piece of a SquireTextView's text: plain styled text or an image placeholder, chosen by
 * {@link SquireType}. Colours and sizes of 0 mean "not set"; sizes are in pixels.
 */
public class SquireEntity {
    public int type;
    public String text;
    public int fontColor;
    public int bgColor;
    public int fontSize;
    public int pressColor;
    public String url;
    public int width;
    public int height;
    public int marginLeft;
    public int marginRight;
    public SquireListener listener;

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getPressColor() {
        return pressColor;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public SquireListener getListener() {
        return listener;
    }
}
