/*
 * Holds title bar settings such as header height, line hiding, title text and colour, font weight,
 * an image with its size, overlay colour, animation and corner radius. Most members are plain
 * getters and setters. isBold derives a flag from the font weight string and does not expose that
 * string.
 */
package com.valdanor.pinduoduo.meepo.core.model;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class TitleBarEntity {

    private int header_height;

    /**
     * The field is boxed, so isHide_line returns null until it is set, and a caller that unboxes
     * that null to a boolean gets a NullPointerException.
     */
    private Boolean hide_line;

    private String title;

    private String title_color;

    private String font_weight;

    private String img;

    private String overlayColor;

    private int img_width;

    private int img_height;

    private AnimationItem animation;

    private int cornerRadius;


    public int getHeader_height() {
        return header_height;
    }

    public void setHeader_height(int header_height) {
        this.header_height = header_height;
    }

    public Boolean isHide_line() {
        return hide_line;
    }

    /**
     * The setter takes a primitive, so once it is called the field is no longer null.
     */
    public void setHide_line(boolean hide_line) {
        this.hide_line = hide_line;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getImg_width() {
        return img_width;
    }

    public void setImg_width(int img_width) {
        this.img_width = img_width;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_color() {
        return title_color;
    }

    public void setTitle_color(String title_color) {
        this.title_color = title_color;
    }

    public AnimationItem getAnimation() {
        return animation;
    }

    public void setAnimation(AnimationItem animation) {
        this.animation = animation;
    }

    public int getImg_height() {
        return img_height;
    }

    public void setImg_height(int img_height) {
        this.img_height = img_height;
    }

    /**
     * True when font_weight equals "medium" or "bold", so medium weight is shown as bold too.
     * Other values, such as "normal", give false.
     */
    public boolean isBold() {
        return SafeCalls.safeEquals("medium", (Object) font_weight) || SafeCalls.safeEquals("bold", (Object) font_weight);
    }

    public String getOverlayColor() {
        return overlayColor;
    }

    public void setOverlayColor(String overlayColor) {
        this.overlayColor = overlayColor;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
