/*
 * Holds rich title bar settings: a header height, a flag for hiding the line, a list of styled
 * text entries and an animation item, each with a plain getter and setter.
 */
package com.valdanor.pinduoduo.meepo.core.model;

import java.util.List;

public class RichTitleBarEntity {

    private int header_height;

    /**
     * This field is a primitive, so it reads false when never set, unlike the boxed Boolean in
     * TitleBarEntity.
     */
    private boolean hide_line;

    private List<StyleTextEntity> desc;


    private AnimationItem animation;


    public int getHeader_height() {
        return header_height;
    }

    public void setHeader_height(int header_height) {
        this.header_height = header_height;
    }

    public boolean isHide_line() {
        return hide_line;
    }

    public void setHide_line(boolean hide_line) {
        this.hide_line = hide_line;
    }

    public List<StyleTextEntity> getDesc() {
        return desc;
    }

    public void setDesc(List<StyleTextEntity> desc) {
        this.desc = desc;
    }

    public AnimationItem getAnimation() {
        return animation;
    }

    public void setAnimation(AnimationItem animation) {
        this.animation = animation;
    }
}
