/*
 * Plain holder of one shadow's values; the int setters widen to float, while inset and spread are
 * written directly.
 */
package com.valdanor.pinduoduo.lego.v8.view;

public class ShadowItem {

    public boolean inset;
    public float offsetX;
    public float offsetY;
    public float blur;
    public float spread;
    public int color;

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setBlur(int blur) {
        this.blur = blur;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
